/*
 * Shows either one user's tracks or one album's tracks, chosen by a Mode parcelled into the
 * arguments along with the matching user id or album. readExtras runs in onCreateView, which sets
 * the mode and its data before the view exists and before any task is built. Refresh requests
 * TRACKS_LIMIT tracks from offset 0, and append requests them from mOffset. Album requests use a
 * separate server call when the user is not authorized.
 */
package ru.pelraro.my.fragment.music;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.ui.DefaultMusicSwipeListener;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.util.PrefUtils;

/**
 * {@link android.support.v4.app.Fragment} which displays user's or album's music list {@link
 * ru.pelraro.my.remote.model.MusicTrack}
 */
public class MusicFixedListFragment extends BaseMusicFragment {
	/**
	 * The default is overwritten by readExtras; getTitle and the task builders read it afterwards.
	 */
	private Mode mMode = Mode.MODE_UID;
	private String mUid;
	private MusicAlbum mAlbum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fr_music_list, container, false);
		readExtras();
		return result;
	}

	private void readExtras() {
		// "music_mode" must be present: a null enum in the switch throws NullPointerException.
		// Album mode then reads "music_album" and user mode reads "user_id".
		mMode = getArguments().getParcelable("music_mode");
		switch (mMode) {
			case MODE_ALBUM:
				mAlbum = getArguments().getParcelable("music_album");
				break;
			case MODE_UID:
				mUid = getArguments().getString("user_id");
				break;
			default:
				throw new IllegalStateException("incorrent music fragment argument");
		}
	}

	@Override
	protected void initAdapter() {
		//adapter might be created before data is received,
		//so its empty state is based on the data it actually holds.
		mMusicAdapter = new MusicAdapter(getActivity(), null) {
			@Override
			public boolean isEmpty() {
				return mTracks == null ? super.isEmpty() : !hasData();
			}
		};
		setListAdapter(mMusicAdapter);
		addSwipeTouchListener();
	}

	@Override
	public CharSequence getTitle() {
		String result;
		switch (mMode) {
			case MODE_ALBUM:
				result = mAlbum.getName();
				break;
			case MODE_UID:
				result = getArguments().getString("username");
				break;
			default:
				throw new IllegalStateException("incorrent music fragment argument");
		}
		return result;
	}

	@Override
	protected AsyncRequestTask createRefreshTask() {
		switch (mMode) {
			case MODE_ALBUM:
				// Authorized users load the album through audioGet with a null user id; others use
				// the free album call. Both start at offset 0.
				if (PrefUtils.isAuthorized()) {
					mTask = MyWorldServerManager.getInstance()
							.audioGet(this, null, TRACKS_LIMIT, 0, mAlbum.getAid());
				} else {
					mTask = MyWorldServerManager.getInstance()
							.audioGetByAlbumFree(this, TRACKS_LIMIT, 0, mAlbum.getAid());
				}
				break;
			case MODE_UID:
				mTask = MyWorldServerManager.getInstance().audioGet(this, mUid, TRACKS_LIMIT, 0, null);
				break;
		}
		// The task is also stored in mTask here; the caller assigns the same value again.
		return mTask;
	}

	@Override
	protected AsyncRequestTask createAppendTask() {
		switch (mMode) {
			case MODE_ALBUM:
				if (PrefUtils.isAuthorized()) {
					mTask = MyWorldServerManager.getInstance()
							.audioGet(this, null, TRACKS_LIMIT, mOffset, mAlbum.getAid());
				} else {
					mTask = MyWorldServerManager.getInstance()
							.audioGetByAlbumFree(this, TRACKS_LIMIT, mOffset, mAlbum.getAid());
				}
				break;
			case MODE_UID:
				mTask = MyWorldServerManager.getInstance().audioGet(this, mUid, TRACKS_LIMIT, mOffset, null);
				break;
		}
		return mTask;
	}

	/**
	 * Parcelled as its ordinal, and CREATOR indexes values() by that int, so the order of the
	 * constants defines the encoding.
	 */
	public enum Mode implements Parcelable {
		//show user's tracks
		@SuppressWarnings("UnusedDeclaration")
		MODE_UID,
		//show tracks of album
		@SuppressWarnings("UnusedDeclaration")
		MODE_ALBUM;

		public static final Creator<Mode> CREATOR = new Creator<Mode>() {
			@Override
			public Mode createFromParcel(Parcel source) {
				return Mode.values()[source.readInt()];
			}

			@Override
			public Mode[] newArray(int size) {
				return new Mode[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	}

	@Override
	protected OnMusicSwipeListener getSwipeListener() {
		// Built around the current adapter; addSwipeTouchListener calls it only after
		// mMusicAdapter is assigned.
		return new DefaultMusicSwipeListener(mMusicAdapter);
	}
}
