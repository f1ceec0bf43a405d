/*
 * Builds and fills feed rows for single-video events from a plain or detailed layout, using the
 * multi-post holder. Title strings come from one of two nine-entry tables, one for shared videos
 * and one for added videos. The base class indexes both the same way, by author group and subtype.
 * Text is never resized, so it stays at the minimum text size.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;

public class VideoViewCreator extends MultipostCreator {

    private static final int[] ADD_ACTIONS = new int[] { R.string.action_video_event_male,
            R.string.action_like, R.string.action_comment_male, R.string.action_video_event_female,
            R.string.action_like, R.string.action_comment_female, R.string.action_video_event_me,
            R.string.action_like_me, R.string.action_comment_me };

    private static final int[] SHARE_ACTIONS = new int[] { R.string.action_video_share_male,
            R.string.action_like, R.string.action_comment_male, R.string.action_video_share_female,
            R.string.action_like, R.string.action_comment_female, R.string.action_video_share_me,
            R.string.action_like_me, R.string.action_comment_me };

    public VideoViewCreator(Context context, FeedOptions params, FeedListener feedListener) {
        super(context, params, feedListener);
    }

    @Override
    public int[] getActionTextsIds(FeedEvent feedEvent) {
        // Type of a shared video event
        if(feedEvent.type == FeedEvent.TYPE_VIDEO_SHARE) {
            return SHARE_ACTIONS;
        } else {
            return ADD_ACTIONS;
        }
    }

    @Override
    public View buildView(FeedEvent feedEvent) {
        View resultView = mOptions.isDetailed ? View.inflate(mContext,
                R.layout.event_video_detailed, null) :
                View
                        .inflate(mContext, R.layout.event_video,
                                null);
        MultipostViewHolder holder = new MultipostViewHolder(resultView);
        resultView.setTag(holder);
        return resultView;
    }

    @Override
    protected boolean needTextAutoresize(FeedEvent event) {
        return false;
    }
}
