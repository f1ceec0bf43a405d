/*
 * Track search list. The query held by BaseSearchFragment is sent to the server's audio search,
 * results collect in mFoundItems, and later pages are appended from mSearchOffset. A response is
 * applied only if its "query" parameter matches the current query, so results of an outdated
 * search are dropped. mSearchTask marks a search in progress, which blocks appends, and it is
 * cleared when a search response or failure arrives. A receiver registered from onStart forwards
 * service events to the adapter, and swipe actions link or unlink tracks.
 */
package ru.pelraro.my.fragment.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.fragment.BaseSearchFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.ui.DefaultMusicSwipeListener;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.ui.SwipeTouchListener;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/** {@link android.support.v4.app.ListFragment} which displays song search list.
 */
public class MusicSearchFragment extends BaseSearchFragment<ListView, MusicTrack> implements AsyncRequestListener,
		OnMusicSwipeListener.OnTrackActionListener {

	/** Reference to {@link Playlist} object, which holds data to be played in background. */
	protected Playlist mPlaylist;

	/** The manager that communicates with {@link ru.pelraro.my.service.MusicService}. */
	protected MusicManager mMusicManager;

	/** The {@link android.content.BroadcastReceiver} object used to receive events from {@link ru.pelraro.my.service.MusicService}. */
	protected MusicReceiver mReceiver;
	/**
	 * Adapter over mFoundItems; it stays null until the first search response or failure, and each
	 * first page rebuilds it.
	 */
	private MusicAdapter mMusicAdapter;

	protected SwipeTouchListener mSwipeTouchListener;

	public MusicSearchFragment() {
		mReceiver = new MusicReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPlaylist = Playlist.getInstance(getActivity());
		mMusicManager = MusicManager.getInstance();
	}

	@Override
	public void onStart() {
		// The receiver is registered on every start and unregistered in onStop.
		MusicManager.registerMusicReceiver(getActivity(), mReceiver);
		super.onStart();
	}

	@Override
	public void onStop() {
		MusicManager.unregisterMusicReceiver(getActivity(), mReceiver);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only done once a search has built the adapter; the playing track may have changed while
		// the fragment was paused.
		if (mMusicAdapter != null) {
			mMusicAdapter.setPlayingTrack(MusicManager.getInstance().getCurrentTrack());
			mMusicAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_music_search_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setSearchHint(R.string.music_search_hint);
		setEmptyText(R.string.music_empty_text);
		initPlaybackState();
	}

	@Override
	public void onDestroyView() {
		MusicManager.unregisterMusicReceiver(getActivity(), mReceiver);
		super.onDestroyView();
	}

	@Override
	public void onRefresh(boolean fromUser) {
		// Any earlier search is cancelled. A new search always starts at offset 0, and an empty
		// query starts none.
		if (mSearchTask != null) {
			mSearchTask.cancel(false);
		}
		if(!TextUtils.isEmpty(getQuery())) {
			mSearchTask = MyWorldServerManager.getInstance()
					.audioSearch(this, getQuery(), BaseMusicFragment.TRACKS_LIMIT, 0);
		}
	}

	@Override
	public void onAppend(ListAdapter adapter) {
		// Appends start only when no search is running and the query is not empty; they continue
		// from the number of items already found.
		if (mSearchTask == null && !getQuery().isEmpty()) {
			mSearchTask = MyWorldServerManager.getInstance().audioSearch(this, getQuery(),
					BaseMusicFragment.TRACKS_LIMIT, mSearchOffset);
		}
	}

	@Override
	public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> requestParams) {
		if (!isAdded()) {
			return;
		}
		switch (type) {
			case AUDIO_SEARCH:
				// The request's "query" parameter is compared with the current query. If the user
				// typed "ab" and then "abc", the "ab" response is ignored.
				String query = getQuery();
				String sq = requestParams.get("query");
				if (sq.equals(query)) {
					mLastSuccessfulQuery = query;
					boolean changedAdapter = false;
					// The result pairs the total match count (first) with this page (second).
					// Appending stays on while fewer items are loaded than the total: with a total
					// of 45, 40 loaded keeps it on and 45 turns it off.
					Pair<Integer, ArrayList<MusicTrack>> data = (Pair<Integer, ArrayList<MusicTrack>>) result;
					String requestOffset = requestParams.get("offset");
					// A missing or "0" offset means a new search: the items are replaced, the
					// adapter is rebuilt, and the list later scrolls back to the top.
					if (requestOffset == null || requestOffset.equals("0")) {
						mFoundItems = data.second;
						initAdapter();
						changedAdapter = true;
					} else {
						mFoundItems.addAll(data.second);
					}
					// The next page starts after every item loaded so far: 20 items give offset
					// 20.
					mSearchOffset = mFoundItems.size();
					getAdapterWrapper().setAppendingEnabled(mFoundItems.size() < data.first);

					initPlaybackState();
					mMusicAdapter.showPlayingTrack(true);
					mMusicAdapter.notifyDataSetChanged();
					if (changedAdapter) {
						getListView().setSelection(0);
					}
				}
				// Cleared even for an outdated response, so appends can resume.
				mSearchTask = null;
				break;
			case AUDIO_UNLINK:
				Toast.makeText(getActivity(), R.string.track_removing_success, Toast.LENGTH_SHORT).show();
				break;
			case AUDIO_LINK:
				Toast.makeText(getActivity(), R.string.track_adding_success, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	protected OnMusicSwipeListener getSwipeListener() {
		return new DefaultMusicSwipeListener(mMusicAdapter);
	}

	@Override
	public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> requestParams) {
		if (!isAdded()) {
			return;
		}
		if (mMusicAdapter == null) {
			initAdapter();
			initPlaybackState();
		}
		switch (type) {
			case AUDIO_SEARCH:
				// A failed search empties the adapter and resets the offset, shows the fail state,
				// and passes the error to ErrorHandler.
				mMusicAdapter.showPlayingTrack(true);
				mSearchOffset = 0;
				mMusicAdapter.setTracks(null);
				mSearchTask = null;
				setState(STATE_FAIL, true);
				ErrorHandler.newInstanceForFragment(this).handleError(error);
				break;
			case AUDIO_UNLINK:
				Toast.makeText(getActivity(), R.string.track_removing_failed, Toast.LENGTH_SHORT).show();
				break;
			case AUDIO_LINK:
				Toast.makeText(getActivity(), R.string.track_adding_failed, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
		// Header rows are subtracted from the position. Tracks without a mid are ignored. All
		// found items become the playlist, starting at index 0, and the service gets a play action
		// with the clicked track's mid before the player screen opens.
		final MusicTrack item = mMusicAdapter.getItem(position - getListView().getHeaderViewsCount());
		if (item != null && !TextUtils.isEmpty(item.mid)) {
			mPlaylist.setPlaylist(mFoundItems, 0);

			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction("ru.pelraro.my.action.MUSIC_PLAY");
			intent.putExtra("mid", item.mid);

			getActivity().startService(intent);

			Intent i = new Intent(getActivity(), PlayerActivity.class);
			getActivity().startActivity(i);
		}
	}

	/**
	 * Search results are not taken from the cache; this callback does nothing.
	 */
	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {

	}

	/**
	 * Builds a new adapter and swipe touch listener each time; it runs for every first page and on
	 * a failure with no adapter yet.
	 */
	protected void initAdapter() {
		mMusicAdapter = new MusicAdapter(getActivity(), mFoundItems);
		setListAdapter(mMusicAdapter);
		mSwipeTouchListener = new SwipeTouchListener(getListView());
		mSwipeTouchListener.observeAdapter(mMusicAdapter);
		OnMusicSwipeListener swipeListener = getSwipeListener();
		swipeListener.setOnTrackActionListener(this);
		mSwipeTouchListener.setOnSwipeListener(swipeListener);
		getListView().setOnTouchListener(mSwipeTouchListener);
	}

	/**
	 * Receives music events from the service.
	 */
	protected class MusicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mMusicAdapter != null) {
				mMusicAdapter.handleMusicEvent(action);
			}
		}
	}

	/** Puts type of music event to the adapter. */
	protected void initPlaybackState() {
		// Playing, Paused and Preparing map to the play event and every other state to stop,
		// matching the actions the receiver forwards.
		MusicService.State mPlaybackState = mMusicManager.getCurrentState();
		String action = "ru.pelraro.my.action.event.MUSIC_PLAY";
		switch (mPlaybackState) {
			case Playing:
			case Paused:
			case Preparing:
				break;
			default:
				action = "ru.pelraro.my.action.event.MUSIC_STOP";
				break;
		}
		mMusicAdapter.handleMusicEvent(action);
	}


	@Override
	public boolean onRemoveTrack(MusicTrack track) {
		// Returns true whatever the result; the outcome is shown as a toast from the request
		// callbacks.
		MyWorldServerManager.getInstance().audioUnlink(this, track.mid);
		return true;
	}

	@Override
	public boolean onAddTrack(MusicTrack track) {
		// Unregistered users get a popup, and false is returned without sending a request.
		if (PrefUtils.isUnregUser()) {
			UnregPopupActivity.show(getActivity(), R.string.unreg_popup_music_add);
			return false;
		}
		MyWorldServerManager.getInstance().audioLink(this, track.mid);
		return true;
	}
}
