/*
 * Renders audio feed events in a compact or detailed layout on top of the multipost row behaviour.
 * getActionTextsIds returns one of two nine-entry tables, for community authors or for ordinary
 * users. bindData runs the parent binding and then makes the event container non-clickable, and
 * comments and likes are never bound.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.User;

public class AudioCreator extends MultipostCreator {
    /**
     * Grouped in threes of post, like and comment for male, female, then the current user;
     * COMMUNITY_ACTIONS keeps this layout but puts the community event text in every post slot.
     */
    private static final int ACTIONS[] = {R.string.action_post_audio_male, R.string.action_like, R.string.action_comment_male, R.string.action_post_audio_female, R.string.action_like, R.string.action_comment_female, R.string.action_post_audio_me, R.string.action_like_me, R.string.action_comment_me};

    private static final int COMMUNITY_ACTIONS[] = {R.string.action_community_event, R.string.action_like, R.string.action_comment_male, R.string.action_community_event, R.string.action_like, R.string.action_comment_female, R.string.action_community_event, R.string.action_like_me, R.string.action_comment_me};

    public AudioCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
    }

    @Override
    public View buildView(FeedEvent e) {
        View v;

        if (mOptions.isDetailed)
            v = View.inflate(mContext, R.layout.event_audio_detailed, null);
        else
            v = View.inflate(mContext, R.layout.event_audio, null);

        v.setTag(new MultipostViewHolder(v));
        return v;
    }

    @Override
    public int[] getActionTextsIds(FeedEvent e) {
        User u = e.authors.get(0);
        // Only the first author decides which table is used, and the list must not be empty.
        if (u instanceof Community)
            return COMMUNITY_ACTIONS;
        return ACTIONS;
    }

    @Override
    public void bindData(View convertView, FeedEvent e) {
        super.bindData(convertView, e);
        MultipostViewHolder vh = (MultipostViewHolder) convertView.getTag();
        // Runs after the parent bind, so it overrides whatever clickability that bind left on the
        // container.
        vh.eventContainer.setClickable(false);
    }

    /**
     * Left empty so that no comment or like content is bound for audio rows.
     */
    @Override
    public void bindCommentsAndLikes(BaseFeedViewHolder viewHolder, FeedEvent event) {
    }
}
