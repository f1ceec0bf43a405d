/*
 * Shows the music attached to a feed event as rows with play and pause buttons, plus an optional
 * show-all row. bindMusic picks the event or its subevent, then reuses or inflates row views to
 * match the track count. It fills the rows and records each row holder by track mid. The view is
 * registered with MusicManager while bound and attached, and onStateChanged uses the mid map to
 * switch the matching row's buttons when this event is the current playlist.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.EventClickListener;
import ru.pelraro.my.adapter.feed.holder.AudioRowViewHolder;
import ru.pelraro.my.audio.MusicListener;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.service.MusicService;

public class FeedMusicBlock extends LinearLayout implements MusicListener {

	private MusicManager mMusicManager;

	private FeedEvent mEvent;
	private boolean mIsMusicListenerRegistered;
	private Map<String, AudioRowViewHolder> mMusicRows = new HashMap<String, AudioRowViewHolder>();

	public FeedMusicBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FeedMusicBlock(Context context) {
		super(context);
		init();
	}

	private void init() {
		mMusicManager = MusicManager.getInstance();
	}

	/**
	 * Attaches music to view
	 * 
	 * @param event event with music info
	 * @param clickListener click listener
	 */
	public void bindMusic(FeedEvent event, EventClickListener clickListener) {
		// A null event unbinds: the music listener is dropped and the existing rows are left as
		// they are.
		mEvent = event;
		if (event == null) {
			if (mIsMusicListenerRegistered) {
				mMusicManager.unregisterMusicListener(this);
				mIsMusicListenerRegistered = false;
			}
			return;
		}

		// When a subevent exists, its tracks and id are used for everything below, including the
		// playlist match.
		if (mEvent.subevent != null) {
			mEvent = mEvent.subevent;
		}

		if (!mIsMusicListenerRegistered) {
			mIsMusicListenerRegistered = true;
			mMusicManager.registerMusicListener(this);
		}

		configViewCount();
		bind(clickListener);
	}

	private void configViewCount() {
		int viewCount = getChildCount();
		int needCount = mEvent.attachedMusic.size();
		// Track rows get a holder tag in getAudioHolder and the show-all row never does, so an
		// untagged last child is taken as that row.
		if (viewCount > 0 && getChildAt(viewCount - 1).getTag() == null) {
			// remove "show all audio" button if present
			removeViewAt(viewCount - 1);
			viewCount -= 1;
		}

		// Rows are trimmed from the bottom or appended to match the track count; for example, 3
		// rows plus show-all with 5 tracks drops the show-all row and inflates 2 more.
		if (viewCount > needCount) {
			for (int n = viewCount - needCount; n > 0; --n) {
				removeViewAt(getChildCount() - 1); // removing from bottom
			}

		} else if (viewCount < needCount) {
			for (int n = needCount - viewCount; n > 0; --n) {
				addView(View.inflate(getContext(), R.layout.event_community_music_row, null));
			}
		}
	}

	private void bind(EventClickListener clickListener) {
		int size = mEvent.attachedMusic.size();
		String playlistId = mMusicManager.getCurrentPlaylistId();
		MusicTrack track = mMusicManager.getCurrentTrack();
		MusicService.State state = mMusicManager.getCurrentState();
		// Row state is restored only when this event is the playlist being played.
		boolean isEventInPlaylist = playlistId != null && playlistId.equals(mEvent.id);

		// The map is rebuilt on each bind; tracks sharing a mid keep only the last row.
		mMusicRows.clear();
		for (int p = 0; p < size; ++p) {
			View music = getChildAt(p);
			music.setOnClickListener(clickListener);

			AudioRowViewHolder holder = getAudioHolder(music);
			holder.playBtn.setOnClickListener(clickListener);
			holder.pauseBtn.setOnClickListener(clickListener);
			holder.position = p;

			MusicTrack attached = mEvent.attachedMusic.get(p);

			holder.title.setText(attached.title);
			holder.artist.setText(attached.artist);
			holder.duration.setText(attached.durationStr);

			mMusicRows.put(attached.mid, holder);

			// Playing and Preparing both show pause, Paused shows play, and every other case falls
			// to the branch that shows play.
			if (isEventInPlaylist && track != null && attached.mid.equals(track.mid) && state != MusicService.State.Stopped) {
				// just restore state
				if (state == MusicService.State.Paused) {
					holder.playBtn.setVisibility(View.VISIBLE);
					holder.pauseBtn.setVisibility(View.GONE);
				} else {
					holder.playBtn.setVisibility(View.GONE);
					holder.pauseBtn.setVisibility(View.VISIBLE);
				}
			} else {
				holder.playBtn.setVisibility(View.VISIBLE);
				holder.pauseBtn.setVisibility(View.GONE);
			}

			holder.divider.setVisibility(p == size - 1 ? GONE : VISIBLE);
		}

		// The show-all row is appended after the track rows, so configViewCount finds it at the
		// end on the next bind.
		if (mEvent.hasPendingAttachedMusic()) {
			TextView allAudio = (TextView) View.inflate(getContext(), R.layout.event_community_show_all_row, null);
			allAudio.setOnClickListener(clickListener);
			addView(allAudio);
		}
	}

	private AudioRowViewHolder getAudioHolder(View music) {
		AudioRowViewHolder holder = (AudioRowViewHolder) music.getTag();
		if (holder == null) {
			holder = new AudioRowViewHolder(music);
			music.setTag(holder);
			holder.playBtn.setTag(holder);
			holder.pauseBtn.setTag(holder);
		}

		return holder;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-registers after a detach only if an event is still bound.
		if (mEvent != null && !mIsMusicListenerRegistered) {
			mIsMusicListenerRegistered = true;
			mMusicManager.registerMusicListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mIsMusicListenerRegistered) {
			mMusicManager.unregisterMusicListener(this);
			mIsMusicListenerRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	// MusicListener
	@Override
	public void onStateChanged(String playlistId, MusicTrack track, MusicService.State state) {
		// Events for other playlists are ignored, and a null track needs no change because bind
		// already set every row.
		if (mEvent == null || !mEvent.id.equals(playlistId)) {
			return;
		}

		if (track == null) {
			// rows already set up in bind()
			return;
		}

		// Tracks that are not in this block have no holder and are skipped.
		AudioRowViewHolder holder = mMusicRows.get(track.mid);
		if (holder != null) {
			switch (state) {
			case Stopped:
				holder.playBtn.setVisibility(View.VISIBLE);
				holder.pauseBtn.setVisibility(View.GONE);
				break;
			case Playing:
			case Preparing:
				holder.playBtn.setVisibility(View.GONE);
				holder.pauseBtn.setVisibility(View.VISIBLE);
				break;
			case Paused:
				holder.playBtn.setVisibility(View.VISIBLE);
				holder.pauseBtn.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

}
