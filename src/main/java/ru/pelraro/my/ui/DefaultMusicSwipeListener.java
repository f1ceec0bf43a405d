/*
 * Handles swipe actions on music list rows by toggling a track between added and not added. When a
 * row opens, its back view shows the icon of the action now available. A click flips the track's
 * isAdded flag, swaps the icon and notifies the track action listener, then copies the flag onto
 * MusicManager's current track when the mid values match.
 */
package ru.pelraro.my.ui;

import android.view.View;
import android.widget.ImageView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.MusicTrack;

public class DefaultMusicSwipeListener extends OnMusicSwipeListener {

	public DefaultMusicSwipeListener(MusicAdapter adapter) {
		super(adapter);
	}

	@Override
	public void onSwipeOpen(View linkedView, int position) {
		MusicTrack track = mAdapter.getItem(position);

		if (track != null) {
			if (track.isAdded) {
				((ImageView) linkedView).setImageResource(R.drawable.btn_music_remove);
			} else {
				((ImageView) linkedView).setImageResource(R.drawable.btn_music_add);
			}
		}
	}

	@Override
	public void onBackViewClick(View linkedView, int position) {
		if (!(linkedView instanceof ImageView)) {
			return;
		}

		ImageView view = (ImageView) linkedView;
		MusicTrack track = mAdapter.getItem(position);

		// Removal updates the row even with no listener set, while an add only takes effect when
		// onAddTrack returns true.
		if (track.isAdded) {
			view.setImageResource(R.drawable.btn_music_add);
			track.isAdded = false;

			if (mTrackActionListener != null) {
				mTrackActionListener.onRemoveTrack(track);
			}

		} else {
			if (mTrackActionListener != null && mTrackActionListener.onAddTrack(track)) {
				view.setImageResource(R.drawable.btn_music_remove);
				track.isAdded = true;
			}
		}

		MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
		if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
			currentTrack.isAdded = track.isAdded;
		}
	}

	@Override
	public void onSwipeClose(int position) {
		// nop
	}
}
