/*
 * Holds the views of a feed item's like-and-comment area, its sub-event header and its two side
 * spacers, looked up once per item view. Both like icons are loaded here so binding code can
 * switch likeBtn between them. findViewById returns null for any id that the inflated layout
 * lacks, so callers should only use the fields that match their layout.
 */
package ru.pelraro.my.adapter.feed.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.AvatarImageView;

public class LikeAndCommentViewHolder extends BaseFeedViewHolder {
    public Button likeBtn;
    public Button commentBtn;
    public View likeAndCommentsBlock;
    public TextView comment;
    public AvatarImageView subeventAvatar;
    public TextView subeventName;
    public TextView subeventTitle;
    public TextView subeventTime;
    public View subeventTitlePanel;
    public View subeventSettingsBtn;

    /**
     * Spacer views on both sides of the item; the right one is stored under the name rigtSpace.
     */
    public View leftSpace;
    public View rigtSpace;

    public Drawable likeDrawable;
    public Drawable likedDrawable;

    public LikeAndCommentViewHolder(View v) {
        super(v);
        likeBtn = (Button) v.findViewById(R.id.like_btn);
        commentBtn = (Button) v.findViewById(R.id.comment_btn);
        likeAndCommentsBlock = v.findViewById(R.id.like_and_comments);
        comment = (TextView) v.findViewById(R.id.comment);
        subeventAvatar = (AvatarImageView) v.findViewById(R.id.subevent_author_avatar);
        subeventName = (TextView) v.findViewById(R.id.subevent_name);
        subeventTitle = (TextView) v.findViewById(R.id.subevent_title);
        subeventTime = (TextView) v.findViewById(R.id.subevent_time);
        subeventTitlePanel = v.findViewById(R.id.subevent_title_panel);
        subeventSettingsBtn = v.findViewById(R.id.subevent_settings);
        leftSpace = v.findViewById(R.id.left_space);
        rigtSpace = v.findViewById(R.id.right_space);

        // The icons are loaded once per holder, so rebinding a recycled row switches the like icon
        // without another resource lookup.
        likeDrawable = v.getResources().getDrawable(R.drawable.ic_feed_like);
        likedDrawable = v.getResources().getDrawable(R.drawable.ic_feed_liked);
    }
}
