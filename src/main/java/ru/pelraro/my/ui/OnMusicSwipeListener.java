package ru.pelraro.my.ui;

import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.remote.model.MusicTrack;

/**
 * Swipe listener of a music list. The back view of a track row adds the track to the user's
 * music or removes it; the subclasses decide how the row shows that and report the action to the
 * OnTrackActionListener.
 */
public abstract class OnMusicSwipeListener implements OnSwipeListener {

    /**
     * Told when the user asks to add or remove a track from a swiped row.
     */
    public interface OnTrackActionListener {
        /**
         * @return true if the track is being added, so the row may show it as added
         */
        boolean onAddTrack(MusicTrack track);

        /**
         * @return true if the track is being removed
         */
        boolean onRemoveTrack(MusicTrack track);
    }

    protected final MusicAdapter mAdapter;
    protected OnTrackActionListener mTrackActionListener;

    public OnMusicSwipeListener(MusicAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnTrackActionListener(OnTrackActionListener listener) {
        mTrackActionListener = listener;
    }
}
