/*
 * Holds references to the views of one feed event row: the author header, an optional comment, a
 * nested subevent header and the like/comment/share bar. The constructor resolves every field by
 * id from the given row view. A field whose id is missing from that layout stays null, so binding
 * code must check it before use. eventClickListener is not set here and has to be assigned by
 * whoever creates the holder.
 */
package ru.pelraro.my.adapter.feed.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.EventClickListener;
import ru.pelraro.my.remote.volley.AvatarImageView;

public class BaseFeedViewHolder {
	
	public AvatarImageView avatar;
	public TextView name;
	public TextView title;
	public TextView subtitle;
	public View titlePanel;
	public View settingsBtn;
	public View eventContainer;
	
	public TextView comment;
	public View commentDivider;
	
	public AvatarImageView subeventAvatar;
	public TextView subeventName;
	public TextView subeventTime;
	public TextView subeventTitle;
	public View subeventTitlePanel;
	public View subeventSettingsBtn;
	
	public Button likeBtn;
	public Button commentBtn;
	public View shareBtn;
	public View likeAndCommentsBlock;

    public EventClickListener eventClickListener;

	
	public BaseFeedViewHolder(View v) {
		avatar = (AvatarImageView) v.findViewById(R.id.author_avatar);
		name = (TextView) v.findViewById(R.id.name);
		title = (TextView) v.findViewById(R.id.title);
		subtitle = (TextView) v.findViewById(R.id.subtitle);
		titlePanel = v.findViewById(R.id.title_panel);
		settingsBtn = v.findViewById(R.id.event_settings);
		eventContainer = v.findViewById(R.id.event_container);
		
		comment = (TextView) v.findViewById(R.id.comment);
		commentDivider = v.findViewById(R.id.comment_divider);
		
		subeventAvatar = (AvatarImageView) v.findViewById(R.id.subevent_author_avatar);
		subeventName = (TextView) v.findViewById(R.id.subevent_name);
		// subeventTime is read from the subevent_subtitle id, so it mirrors subtitle in the main
		// header.
		subeventTime = (TextView) v.findViewById(R.id.subevent_subtitle);
		subeventTitle = (TextView) v.findViewById(R.id.subevent_title);
		subeventTitlePanel = v.findViewById(R.id.subevent_title_panel);
		subeventSettingsBtn = v.findViewById(R.id.subevent_settings);
		
		likeBtn = (Button) v.findViewById(R.id.like_btn);
		commentBtn = (Button) v.findViewById(R.id.comment_btn);
		shareBtn = v.findViewById(R.id.share_btn);
		likeAndCommentsBlock = v.findViewById(R.id.like_and_comments);
    }
	
}
