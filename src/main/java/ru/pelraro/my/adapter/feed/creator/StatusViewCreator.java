/*
 * Builds and fills feed rows for status posts, picking a plain or detailed layout from the
 * options. Binding first runs the shared title, comment and click-listener setup in the base
 * class, then puts the status text and the like and comment controls on the row. For like and
 * comment events these use the nested status rather than the wrapper event. Status text is always
 * resized to the size measured for the event.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;

public class StatusViewCreator extends TitledViewCreator {

    /**
     * Nine title strings in three groups of three, for a male author, a female author and the
     * current user, each group indexed by subtype.
     */
    private static final int[] ACTIONS = new int[] { R.string.action_post_status_male,
            R.string.action_like, R.string.action_comment_male, R.string.action_post_status_female,
            R.string.action_like, R.string.action_comment_female, R.string.action_post_status_me,
            R.string.action_like_me, R.string.action_comment_me };

    public StatusViewCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
    }

    @Override
    public View buildView(FeedEvent feedEvent) {
        View resultView = mOptions.isDetailed ? View.inflate(mContext,
                R.layout.event_status_detailed, null) :
                View.inflate(mContext, R.layout.event_status, null);
        StatusViewHolder holder = new StatusViewHolder(resultView);
        resultView.setTag(holder);
        return resultView;
    }

    @Override
    public void bindData(View target, FeedEvent event) {
        // The base binding must run first because it creates or retargets
        // holder.eventClickListener, which the text and button bindings below attach to views.
        super.bindData(target, event);
        StatusViewHolder holder = (StatusViewHolder)target.getTag();
        // For like and comment subtypes the status itself is the subevent
        FeedEvent subEvent = event;
        if (event.subtype == FeedEvent.SUBTYPE_LIKE || event.subtype == FeedEvent.SUBTYPE_COMMENT) {
            subEvent = event.subevent;
        }
        // Passing true marks this as status text, so with autoresize on it takes
        // event.measuredTextSize instead of the minimum size.
        bindText(subEvent, holder.eventContainer, holder.status, holder.eventClickListener, true);
        bindCommentsAndLikes(holder, subEvent);
    }

    private static class StatusViewHolder extends BaseFeedViewHolder {
        public TextView status;

        public StatusViewHolder(View target) {
            super(target);
            status = (TextView)target.findViewById(R.id.status);
        }
    }

    @Override
    public int[] getActionTextsIds(FeedEvent feedEvent) {
        return ACTIONS;
    }

    @Override
    protected boolean needTextAutoresize(FeedEvent event) {
        return true;
    }

}
