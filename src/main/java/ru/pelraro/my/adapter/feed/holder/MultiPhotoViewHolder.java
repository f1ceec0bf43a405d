/*
 * Caches the photo view and the like/comment info bar of one cell in a multi-photo feed item,
 * resolved by id from the cell view when the holder is built.
 */
package ru.pelraro.my.adapter.feed.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.MultiResImageView;

public class MultiPhotoViewHolder {
    /**
     * -1 marks a holder not yet bound to any item; callers set the real index when binding.
     */
    public int position = -1;
    public MultiResImageView photo;
    public View infoBar;
    public View commentBtn;
    public View likeBtn;
    public ImageView commentIcon;
    public ImageView likeIcon;
    public TextView commentTitle;
    public TextView likeTitle;

    public MultiPhotoViewHolder(View v) {
        photo = (MultiResImageView) v.findViewById(R.id.photo);

        infoBar = v.findViewById(R.id.likes_and_comments);

        commentBtn = v.findViewById(R.id.album_comment_btn);
        likeBtn = v.findViewById(R.id.album_like_btn);

        commentIcon = (ImageView) v.findViewById(R.id.album_comment_icon);
        likeIcon = (ImageView) v.findViewById(R.id.album_like_icon);

        commentTitle = (TextView) v.findViewById(R.id.album_comment_text);
        likeTitle = (TextView) v.findViewById(R.id.album_like_text);
    }
}
