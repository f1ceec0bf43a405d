/*
 * Builds and fills feed rows for video-album events from a plain or detailed layout, sharing the
 * multi-post holder. It replaces the like and comment binding by hiding that block for good and
 * adding bottom padding instead. For album-event subtypes the title is formatted with the number
 * of attached videos. Other subtypes fall back to the table lookup in the base class.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.User;

public class VideoAlbumViewCreator extends MultipostCreator {

    private static final int[] ACTIONS = new int[] { R.string.action_video_album_event_male,
            R.string.action_like, R.string.action_comment_male,
            R.string.action_video_album_event_female, R.string.action_like,
            R.string.action_comment_female, R.string.action_video_album_event_me,
            R.string.action_like_me, R.string.action_comment_me };

    public VideoAlbumViewCreator(Context context, FeedOptions params, FeedListener feedListener) {
        super(context, params, feedListener);
    }

    @Override
    public View buildView(FeedEvent feedEvent) {
        View resultView = mOptions.isDetailed ? View.inflate(mContext,
                R.layout.event_video_album_detailed, null) :
                View
                        .inflate(mContext, R.layout.event_video_album,
                                null);
        MultipostViewHolder holder = new MultipostViewHolder(resultView);
        resultView.setTag(holder);
        return resultView;
    }

    @Override
    public void bindCommentsAndLikes(BaseFeedViewHolder holder, FeedEvent event) {
        // The visibility check makes this run only once per row, so a reused view does not gain
        // extra bottom padding on each bind. For example, a 10px bottom padding plus a 16px
        // margin_x2 gives 26px, and a later bind leaves it at 26px.
        if(holder.likeAndCommentsBlock.getVisibility() != View.GONE) {
            holder.likeAndCommentsBlock.setVisibility(View.GONE);

            int lp = holder.eventContainer.getPaddingLeft();
            int rp = holder.eventContainer.getPaddingRight();
            int tp = holder.eventContainer.getPaddingTop();
            int bp = holder.eventContainer.getPaddingBottom() + mContext.getResources().getDimensionPixelOffset(R.dimen.margin_x2);
            holder.eventContainer.setPadding(lp, tp, rp, bp);
        }
    }

    @Override
    public int[] getActionTextsIds(FeedEvent feedEvent) {
        return ACTIONS;
    }

    @Override
    protected String getActionText(FeedEvent event) {

        // Only the album-event subtype needs the count argument. Like and comment titles use the
        // base table.
        if (event.subtype != FeedEvent.SUBTYPE_EVENT) {
            return super.getActionText(event);
        }

        int actionTextId;

        User user = event.authors.get(0);

        if (mCurrentUID.equals(user.uid)) {
            actionTextId = R.string.action_video_album_event_me;
        } else {
            actionTextId = user.isMale ? R.string.action_video_album_event_male
                    : R.string.action_video_album_event_female;
        }

        // The chosen string is used as a format pattern that takes attachedVideosCount, such as a
        // count of 3 for three videos.
        return String.format(mContext.getString(actionTextId), event.attachedVideosCount);
    }

}
