/*
 * Fills a community album feed item, keeping view lookups in a holder stored in the view's tag.
 * The outer event drives the title and the comment line. Its subevent, when present, supplies the
 * likes, click target, text, audio rows and album. Audio rows are reused across binds and only
 * added or removed to match the track count.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.holder.AudioViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.MusicTrack;

public class CommunityAlbumCreator extends AlbumViewCreator {
    /**
     * Six string ids in two groups of three that differ only in the last entry, the male and
     * female comment text; getActionTextsIds returns the array unchanged.
     */
    private static final int[] ACTIONS = {
            R.string.action_community_event,
            R.string.action_like_community_event,
            R.string.action_comment_community_male,
            R.string.action_community_event,
            R.string.action_like_community_event,
            R.string.action_comment_community_female
    };

    private static class CommunityAlbumHolder extends AlbumViewHolder {
        private TextView text;
        private ViewGroup audioContainer;
        private TextView comment;
        public View eventContainer;

        public CommunityAlbumHolder(View view) {
            super(view);
            audioContainer = (ViewGroup) view.findViewById(R.id.audio_container);
            text = (TextView) view.findViewById(R.id.text);
            comment = (TextView) view.findViewById(R.id.comment);
            this.eventContainer = view.findViewById(R.id.event_container);
        }
    }

    public CommunityAlbumCreator(Fragment f, Context context, FeedListener listener, boolean isDetailView) {
        super(f, context, listener, isDetailView);
    }

    @Override
    public View buildView(FeedEvent event) {
        View view = View.inflate(mContext, R.layout.event_community_album, null);
        return view;
    }

    @Override
    public int[] getActionTextsIds() {
        return ACTIONS;
    }

    @Override
    public void bindView(View view, FeedEvent event, boolean scrollingFling) {
        CommunityAlbumHolder holder = getHolder(view);
        bindTitleView(holder, event, scrollingFling);

        bindComment(holder, event);

        // From here on the subevent, when present, replaces the outer event; the title and comment
        // above stay on the outer event.
        FeedEvent innerEvent = event;
        if (event.subevent != null) {
            innerEvent = event.subevent;
        }

        // The container, like and comment buttons read holder.eventClickListener only after
        // setEventClickListener has run for innerEvent, so they act on this bind's event.
        setEventClickListener(holder, innerEvent);
        holder.eventContainer.setOnClickListener(holder.eventClickListener);
        holder.likeBtn.setOnClickListener(holder.eventClickListener);
        holder.commentBtn.setOnClickListener(holder.eventClickListener);

        bindCommentsAndLikes(holder, innerEvent);

        bindText(holder, innerEvent);
        bindAudio(holder, innerEvent);
        bindAlbum(holder, innerEvent);
    }

    /**
     * Null or empty userText hides the view; in the detail view the line limit is lifted so the
     * whole text shows.
     */
    private void bindText(CommunityAlbumHolder holder, FeedEvent event) {
        if (!TextUtils.isEmpty(event.userText)) {
            holder.text.setText(event.userText);
            holder.text.setVisibility(View.VISIBLE);
            if (mIsDetailView) {
                holder.text.setMaxLines(Integer.MAX_VALUE);
            }
        } else {
            holder.text.setVisibility(View.GONE);
        }
    }

    /**
     * Only comment subtypes show the outer event's own userText, above the inner event's content.
     */
    private void bindComment(CommunityAlbumHolder holder, FeedEvent event) {
        if (event.subtype == FeedEvent.SUBTYPE_COMMENT) {
            holder.comment.setText(event.userText);
            holder.comment.setVisibility(View.VISIBLE);
        } else {
            holder.comment.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are reused: surplus rows are removed from the end and missing ones inflated, e.g. 4
     * rows and 2 tracks removes 2, 1 row and 3 tracks inflates 2. No tracks just hides the
     * container and keeps its rows.
     */
    private void bindAudio(CommunityAlbumHolder holder, FeedEvent event) {
        ViewGroup audioContainer = holder.audioContainer;
        if (!event.attachedMusic.isEmpty()) {
            audioContainer.setVisibility(View.VISIBLE);
            int curCount = audioContainer.getChildCount();
            int needed = event.attachedMusic.size();
            if (curCount > needed) {
                for (int i = curCount - needed; i > 0; i--) {
                    audioContainer.removeViewAt(audioContainer.getChildCount() - 1);
                }
            } else if (curCount < needed) {
                for (int i = needed - curCount; i > 0; i--) {
                    View view = View.inflate(mContext, R.layout.event_community_music_row, null);
                    audioContainer.addView(view);
                }
            }

            // Each row gets the event listener and its index; only the last row hides its divider,
            // as INVISIBLE so the divider's space stays.
            for (int i = 0, count = audioContainer.getChildCount(); i < needed; i++) {
                View child = audioContainer.getChildAt(i);
                child.setOnClickListener(holder.eventClickListener);
                AudioViewHolder audioHolder = getAudioHolder(child);
                audioHolder.position = i;
                MusicTrack model = event.attachedMusic.get(i);
                audioHolder.title.setText(model.title);
                audioHolder.artist.setText(model.artist);
                audioHolder.duration.setText(model.durationStr);
                if (i == needed - 1) {
                    audioHolder.divider.setVisibility(View.INVISIBLE);
                } else {
                    audioHolder.divider.setVisibility(View.VISIBLE);
                }
            }
        } else {
            audioContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The holder is built on the first bind and kept in the tag; the gallery listener and fling
     * setting are attached only then, so later binds reuse them.
     */
    private CommunityAlbumHolder getHolder(View view) {
        CommunityAlbumHolder holder = (CommunityAlbumHolder) view.getTag();
        if (holder == null) {
            holder = new CommunityAlbumHolder(view);
            holder.gallery.setOnItemSelectedListener(new GalleryItemSelectListener(holder));
            // With false, only the item where a fling stops fires the selection listener.
            holder.gallery.setCallbackDuringFling(false);
            view.setTag(holder);
        }
        return holder;
    }

    private AudioViewHolder getAudioHolder(View view) {
        AudioViewHolder holder = (AudioViewHolder) view.getTag();
        if (holder == null) {
            holder = new AudioViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
