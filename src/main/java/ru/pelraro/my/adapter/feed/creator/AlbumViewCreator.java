/*
 * Builds and captions feed rows for photo events that newCreator sends here when they carry two or
 * more photos, reusing the multipost row behaviour of its parent. buildView picks a compact or
 * detailed layout and stores a MultipostViewHolder as the view tag. getActionText then writes the
 * caption: a like or comment wrapper gets a fixed action string, and any other event gets a plural
 * string chosen by author (current user, male, female) and by whether the first photo is in the
 * cover album. The like-and-comment block is hidden on these rows, and the bottom padding grows to
 * make up for it.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.PluralsHelper;

public class AlbumViewCreator extends MultipostCreator {
    protected static final String TAG = "AlbumViewCreator";

    /**
     * Both tables are ordered male, female, current user, and getActionText depends on that order
     * when it picks index 0, 1 or 2.
     */
    private static final int[] PHOTO_PLURALS = {R.plurals.post_photos_male, R.plurals.post_photos_female, R.plurals.post_photos_me};
    private static final int[] COVER_PLURALS = {R.plurals.covers_male, R.plurals.covers_female, R.plurals.covers_me};

    public AlbumViewCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
    }

    @Override
    public View buildView(FeedEvent e) {
        View v;
        if (mOptions.isDetailed)
            v = View.inflate(mContext, R.layout.event_album_detailed, null);
        else
            v = View.inflate(mContext, R.layout.event_album, null);

        // Later binding reads this holder back with getTag, so the tag must be set before the view
        // is returned.
        v.setTag(new MultipostViewHolder(v));
        return v;
    }

    /**
     * True only when the first attached photo has album id "_cover"; a null or empty photo list
     * counts as not a cover event rather than throwing.
     */
    public boolean isCoverEvent(FeedEvent e) {
        List<PhotoInfo> photos = e.attachedPhotos;
        return photos != null && photos.size() > 0 && photos.get(0).aid.equals("_cover");
    }

    @Override
    public void bindCommentsAndLikes(BaseFeedViewHolder viewHolder, FeedEvent event) {
        // hide comments and likes for albums
        if (viewHolder.likeAndCommentsBlock.getVisibility() != View.GONE) {
            // Reaching here means the block was still visible, so the bottom padding grows by
            // margin_x2 only once per view; a recycled view that is already hidden skips the block
            // and keeps its padding.
            viewHolder.likeAndCommentsBlock.setVisibility(View.GONE);
            int l = viewHolder.eventContainer.getPaddingLeft();
            int r = viewHolder.eventContainer.getPaddingRight();
            int t = viewHolder.eventContainer.getPaddingTop();
            int b = viewHolder.eventContainer.getPaddingBottom();
            b += mContext.getResources().getDimensionPixelOffset(R.dimen.margin_x2);
            // setPadding takes left, top, right, bottom in that order, which is why all four are
            // read first and only the bottom one is changed.
            viewHolder.eventContainer.setPadding(l, t, r, b);
        }
    }

    /**
     * Cover events use the cover wording and all others use the photo wording; both tables keep
     * the same male, female, me order.
     */
    public int[] getPlurals(FeedEvent e) {
        if (isCoverEvent(e))
            return COVER_PLURALS;
        return PHOTO_PLURALS;
    }

    @Override
    protected String getActionText(FeedEvent e) {
        String action = null;
        // The authors list must not be empty, since only its first entry decides gender and the
        // "me" wording.
        User u = e.authors.get(0);
        int id = 0;
        if (e.subevent != null) {
            if (e.subtype == FeedEvent.SUBTYPE_LIKE) {
                if (mCurrentUID.equals(u.uid)) {
                    id = R.string.action_like_me;
                } else {
                    id = R.string.action_like;
                }
            } else if (e.subtype == FeedEvent.SUBTYPE_COMMENT) {
                if (mCurrentUID.equals(u.uid)) {
                    id = R.string.action_comment_me;
                } else {
                    if (u.isMale) {
                        id = R.string.action_comment_male;
                    } else {
                        id = R.string.action_comment_female;
                    }
                }
            }
            // id stays 0 for any subtype other than like or comment, so the caption stays null.
            if (id > 0) {
                action = mContext.getString(id);
            }
        } else {
            int[] plurals = getPlurals(e);
            int pid = 0;
            if (mCurrentUID.equals(u.uid))
                pid = plurals[2];
            else if (u.isMale)
                pid = plurals[0];
            else
                pid = plurals[1];
            // The count is passed twice, once to choose the plural form and once as the format
            // argument; for example, a male author with attachedPhotosCount 3 gets the form of
            // plurals[0] for 3, with 3 filled in.
            action = PluralsHelper.getInstance().getPluralResources().getQuantityString(pid, e.attachedPhotosCount, e.attachedPhotosCount);
        }
        return action;
    }

    /**
     * Returns null instead of a nine-entry table like the other creators, because captions here
     * come from getActionText's own choice.
     */
    @Override
    public int[] getActionTextsIds(FeedEvent e) {
        return null;
    }
}
