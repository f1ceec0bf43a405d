/*
 * Renders shared-link feed events: user text with smiles and mentions, the link title, description
 * and URL, and a preview image over a blurred backdrop. The constructor reads the dimensions once.
 * buildView attaches a BlurImageLoadListener that puts a blurred copy of the loaded image into the
 * background view. bindData picks the content event and then hands it to bindLink, bindImage and
 * the likes-and-comments binding.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Link;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.ui.BlurImageLoadListener;
import ru.pelraro.my.util.UserInfoHelper;

public class LinkViewCreator extends TitledViewCreator {
    private static final int[] ACTIONS = {R.string.action_post_link_male, R.string.action_like, R.string.action_comment_male, R.string.action_post_link_female, R.string.action_like, R.string.action_comment_female, R.string.action_post_link_me, R.string.action_like_me, R.string.action_comment_me};

    /**
     * Pixel sizes are cached from resources in the constructor, so each bind skips the lookup.
     */
    private int mMaxImageHeight;
    private int mLinkImagePadding;
    private int mImageContainerPadding;

    public LinkViewCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
        Resources res = context.getResources();
        mMaxImageHeight = res.getDimensionPixelSize(R.dimen.feed_shared_link_image_height);
        mLinkImagePadding = res.getDimensionPixelOffset(R.dimen.link_image_padding);
        mImageContainerPadding = res.getDimensionPixelOffset(R.dimen.margin);
    }

    @Override
    public View buildView(FeedEvent e) {
        View v;
        if (mOptions.isDetailed)
            v = View.inflate(mContext, R.layout.event_link_detailed, null);
        else
            v = View.inflate(mContext, R.layout.event_link, null);

        LinkViewHolder vh = new LinkViewHolder(v);
        // Registered once per built view, so a later bind only needs to change the URL and the
        // listener redraws linkImageBg.
        vh.linkImage.setLoadListener(new BlurImageLoadListener(vh.linkImageBg, 5));
        v.setTag(vh);

        return v;
    }

    @Override
    public int[] getActionTextsIds(FeedEvent e) {
        return ACTIONS;
    }

    @Override
    public void bindData(View convertView, FeedEvent e) {
        super.bindData(convertView, e);
        LinkViewHolder vh = (LinkViewHolder) convertView.getTag();
        FeedEvent ev = e;
        // Like and comment wrappers show their inner event's content and must have a non-null
        // subevent; for any other subtype ev stays the event itself.
        if (e.subtype == FeedEvent.SUBTYPE_LIKE || e.subtype == FeedEvent.SUBTYPE_COMMENT)
            ev = ev.subevent;
        if (TextUtils.isEmpty(ev.userText)) {
            vh.userText.setVisibility(View.GONE);
        } else {
            // Smiles are turned into images first; findUserMentions then marks mentions in the
            // text already on the view, and LinkMovementMethod makes those spans tappable.
            vh.userText.setText(Smile.findSmiles(mContext, ev.userText));
            vh.userText.setVisibility(View.VISIBLE);
            // Taps on the text outside a mention still reach the shared event click listener.
            vh.userText.setOnClickListener(vh.eventClickListener);
            UserInfoHelper.findUserMentions(vh.userText, ev.attachedUsers);
            vh.userText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        bindLink(ev.attachedLink, ev, vh);
        bindImage(vh, ev);
        bindCommentsAndLikes(vh, ev);
    }

    private void bindLink(Link l, FeedEvent e, LinkViewHolder vh) {
        // With no link, the title, description and URL views are hidden.
        if (l != null) {
            // Title and description come from the event, and only the URL comes from the Link
            // object; each empty value is hidden on its own.
            if (!TextUtils.isEmpty(e.title)) {
                vh.linkTitle.setText(e.title);
                vh.linkTitle.setVisibility(View.VISIBLE);
            } else
                vh.linkTitle.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(e.description)) {
                vh.linkDesc.setText(e.description);
                vh.linkDesc.setVisibility(View.VISIBLE);
            } else
                vh.linkDesc.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(l.url)) {
                vh.linkUrl.setText(l.url);
                vh.linkUrl.setVisibility(View.VISIBLE);
            } else
                vh.linkUrl.setVisibility(View.GONE);
        } else {
            vh.linkTitle.setVisibility(View.GONE);
            vh.linkDesc.setVisibility(View.GONE);
            vh.linkUrl.setVisibility(View.GONE);
        }
    }

    private void bindImage(LinkViewHolder vh, FeedEvent e) {
        showLinkImage(vh, e);
    }

    private void showLinkImage(LinkViewHolder vh, FeedEvent e) {
        // attachedPhotos must be non-null; an empty list hides the whole image container.
        if (e.attachedPhotos.size() > 0) {
            String url = e.attachedPhotos.get(0).url;
            vh.imageContainer.setVisibility(View.VISIBLE);
            // A recycled view already showing this URL keeps its image and blurred background and
            // skips the reload; the container was still made visible above, because an earlier
            // bind may have hidden it.
            if (url.equals(vh.linkImage.getImageUrl()))
                return; // already set
            // The container gets the fixed link image height, and the image gets
            // link_image_padding inside and a margin-sized margin on each side.
            vh.imageContainer.getLayoutParams().height = mMaxImageHeight;
            vh.linkImage.setPadding(mLinkImagePadding, mLinkImagePadding, mLinkImagePadding, mLinkImagePadding);
            int padding = mImageContainerPadding;
            // clear the background until the blurred image is ready
            vh.linkImageBg.setImageBitmap(null);
            vh.linkImage.setImageUrl(url);
            // The cast requires linkImage's parent in both link layouts to be a RelativeLayout;
            // setLayoutParams then applies the changed margins.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.linkImage.getLayoutParams();
            lp.setMargins(padding, padding, padding, padding);
            vh.linkImage.setLayoutParams(lp);
            vh.linkImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else
            vh.imageContainer.setVisibility(View.GONE);
    }

    /**
     * Both the compact and detailed link layouts must define every id looked up here, since
     * bindData uses each field without a null check.
     */
    private static class LinkViewHolder extends BaseFeedViewHolder {
        public TextView userText;
        public TextView linkTitle;
        public TextView linkDesc;
        public TextView linkUrl;
        public NetworkImageView linkImage;
        public ImageView linkImageBg;
        public View imageContainer;

        public LinkViewHolder(View v) {
            super(v);
            userText = (TextView) v.findViewById(R.id.user_text);
            linkTitle = (TextView) v.findViewById(R.id.link_title);
            linkDesc = (TextView) v.findViewById(R.id.link_desc);
            linkUrl = (TextView) v.findViewById(R.id.link_url);
            linkImage = (NetworkImageView) v.findViewById(R.id.link_image);
            linkImageBg = ((ImageView) v.findViewById(R.id.link_image_bg));
            imageContainer = v.findViewById(R.id.image_container);
        }
    }
}
