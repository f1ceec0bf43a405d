/*
 * Swipe listener for a music list whose back-view button toggles whether a track is added,
 * swapping the button icon and calling the inherited track action listener. onSwipeOpen sets the
 * icon to match the track's state.
 */
package ru.pelraro.my.ui;

import android.view.View;
import android.widget.ImageView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.MusicTrack;

/**
 * Wrapper class calling click methods of mTrackActionListener depending on action
 */
public class DefaultSwipeListener extends OnSwipeListener {

    public DefaultSwipeListener(MusicAdapter adapter) {
        super(adapter);
    }

    @Override
    public void onBackViewClick(View v, int position){
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            MusicTrack track = mAdapter.getItem(position);
            // Removal updates the icon and flag at once, whether or not a listener is set, and the
            // listener is only informed afterwards.
            if (track.isAdded) {
                iv.setImageResource(R.drawable.btn_music_add);
                track.isAdded = false;
                if (mTrackActionListener != null) {
                    mTrackActionListener.onRemoveTrack(track);
                }
            } else {
                // Adding takes effect only when a listener exists and onAddTrack reports success;
                // otherwise the icon and flag stay unchanged.
                if (mTrackActionListener != null && mTrackActionListener.onAddTrack(track)) {
                    iv.setImageResource(R.drawable.btn_music_remove);
                    track.isAdded = true;
                }
            }
            // The player's current track can be a different object with the same mid, so its flag
            // is copied across to keep the player and the list in step.
            MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
            if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
                currentTrack.isAdded = track.isAdded;
            }
        }
    }

    @Override
    public void onSwipeOpen(View v, int position) {
        MusicTrack track = mAdapter.getItem(position);
        if (track != null) {
            if (track.isAdded) {
                ((ImageView)v).setImageResource(R.drawable.btn_music_remove);
            } else {
                ((ImageView)v).setImageResource(R.drawable.btn_music_add);
            }
        }
    }

    @Override
    public void onSwipeClose(int position) {

    }
}
