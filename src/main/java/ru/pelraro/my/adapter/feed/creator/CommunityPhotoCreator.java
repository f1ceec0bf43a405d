/*
 * Fills a community photo feed item, keeping view lookups in a holder stored in the view's tag.
 * The title and comment line come from the outer event; photos, text, likes, the click target and
 * audio rows come from its subevent when there is one, else from the event itself. Views are
 * recycled, so each part either binds fresh data or is hidden, and audio rows are added or removed
 * to match the track list.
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

public class CommunityPhotoCreator extends PhotoViewCreator {
    /**
     * Two groups of three string ids that differ only in the male and female comment text;
     * getActionTextsIds returns the array unchanged.
     */
    private static final int[] ACTIONS = {R.string.action_community_event, R.string.action_like_community_event,
            R.string.action_comment_community_male, R.string.action_community_event,
            R.string.action_like_community_event, R.string.action_comment_community_female};

    private static class CommunityPhotoHolder extends PhotoViewHolder {
        private ViewGroup audioContainer;
        private ViewGroup photoContainer;
        private TextView text;

        public CommunityPhotoHolder(View view) {
            super(view);
            audioContainer = (ViewGroup) view.findViewById(R.id.audio_container);
            photoContainer = (ViewGroup) view.findViewById(R.id.photo_container);
            text = (TextView) view.findViewById(R.id.text);
        }
    }

    public CommunityPhotoCreator(Fragment f, Context context, FeedListener listener, boolean isDetailView) {
        super(f, context, listener, isDetailView);
    }

    @Override
    public int[] getActionTextsIds() {
        return ACTIONS;
    }

    @Override
    public View buildView(FeedEvent event) {
        View view = View.inflate(mContext, R.layout.event_community_photo, null);
        return view;
    }

    @Override
    public void bindView(View view, FeedEvent event, boolean scrollingFling) {
        CommunityPhotoHolder holder = getHolder(view);
        bindTitleView(holder, event, scrollingFling);

        bindComment(holder, event);

        // Everything below reads the subevent when present, while the title and comment above stay
        // on the outer event.
        FeedEvent innerEvent = event;
        if (event.subevent != null) {
            innerEvent = event.subevent;
        }

        // With no photos the image is cleared as well as hidden, so a recycled view keeps no
        // bitmap from an earlier event.
        if (innerEvent.attachedPhotos.isEmpty()) {
            holder.photoContainer.setVisibility(View.GONE);
            holder.photo.setImageBitmap(null);
        } else {
            bindPhoto(holder, innerEvent);
            holder.photoContainer.setVisibility(View.VISIBLE);
        }

        bindText(holder, innerEvent);
        bindCommentsAndLikes(holder, innerEvent);
        // The photo container and audio rows read holder.eventClickListener, so they are wired
        // only after setEventClickListener has run for innerEvent.
        setEventClickListener(holder, innerEvent);
        holder.photoContainer.setOnClickListener(holder.eventClickListener);
        bindAudio(holder, innerEvent);
    }

    /**
     * Null or empty userText hides the view; the detail view lifts the line limit to show all of
     * it.
     */
    private void bindText(CommunityPhotoHolder holder, FeedEvent event) {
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
     * Matches the row count to the tracks by trimming rows from the end or inflating new ones,
     * e.g. 1 row and 3 tracks inflates 2. No tracks just hides the container and leaves its rows
     * for reuse.
     */
    private void bindAudio(CommunityPhotoHolder holder, FeedEvent event) {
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

            // Only the last row's divider is hidden, as INVISIBLE so its space stays; each row
            // also records its index.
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
     * The holder is created once per inflated view and reused from the tag on later binds.
     */
    private CommunityPhotoHolder getHolder(View view) {
        CommunityPhotoHolder holder = (CommunityPhotoHolder) view.getTag();
        if (holder == null) {
            holder = new CommunityPhotoHolder(view);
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
