/*
 * Base list fragment that loads music tracks from the server in pages and shows them through a
 * MusicAdapter that highlights the track the music service is playing. Subclasses supply the
 * refresh and append request tasks and the swipe listener. Results come back through
 * onRequestSuccess or onDataObtainedFromCache into processRetrievedMusic. That method replaces or
 * extends mTracks depending on the request's "offset" parameter and sets mOffset for the next
 * append. The inherited isRefreshing and isAppending flags stop overlapping loads, and stopTask
 * cancels the running task before another is stored. A receiver, registered from onStart to
 * onStop, forwards service events to the adapter, and swipe track actions link or unlink tracks on
 * the server.
 */
package ru.pelraro.my.fragment.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.music.MusicSearchActivity;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.fragment.HeaderFooterRefreshableListFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.ui.SwipeTouchListener;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

/**
 * {@link android.support.v4.app.Fragment} which displays a music list {@link ru.pelraro.my.remote.model.MusicTrack}
 */
public abstract class BaseMusicFragment extends HeaderFooterRefreshableListFragment implements AsyncRequestListener,
		AdapterView.OnItemClickListener, OnMusicSwipeListener.OnTrackActionListener {

	/**
	 * Tracks count retrieved per single request to the server.
	 */
	public static final int TRACKS_LIMIT = 20;

	/**
	 * Reference to {@link ru.pelraro.my.audio.Playlist} object, which holds data to be played in background.
	 */
	protected Playlist mPlaylist;

	/**
	 * The manager that communicates with {@link ru.pelraro.my.service.MusicService}.
	 */
	protected MusicManager mMusicManager;

	/**
	 * The {@link android.content.BroadcastReceiver} object used to receive events from {@link
	 * ru.pelraro.my.service.MusicService}.
	 */
	protected MusicReceiver mReceiver;

	/**
	 * Current async task used to retrieve new tracks from the server.
	 */
	protected AsyncRequestTask mTask;

	/**
	 * List of tracks loaded from the server.
	 */
	protected List<MusicTrack> mTracks;

	/**
	 * The instance of {@link ru.pelraro.my.adapter.MusicAdapter}.
	 */
	protected MusicAdapter mMusicAdapter;

	/**
	 * Offset in the server music search result. Passed with each request to the server for a new portion of tracks.
	 */
	protected int mOffset;

	/**
	 * Touch listener installed on the list view by addSwipeTouchListener; it is replaced each time
	 * the adapter is rebuilt.
	 */
	protected SwipeTouchListener mSwipeTouchListener;

	/**
	 * The list and receiver are created here so they exist before any lifecycle callback;
	 * onDataObtainedFromCache relies on mTracks never being null.
	 */
	public BaseMusicFragment() {
		mTracks = new ArrayList<>();
		mReceiver = new MusicReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are shared instances; mMusicManager must be set here because initPlaybackState
		// reads it from onViewCreated and onStart, which both run after onCreate.
		mPlaylist = Playlist.getInstance(getActivity());
		mMusicManager = MusicManager.getInstance();
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter is built before initPlaybackState so the play or stop event has an adapter
		// to reach.
		initAdapter();
		appendComplete(true);
		initPlaybackState();
		setEmptyText(R.string.music_empty_text);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		// Registered on every start; the matching unregister is in onStop. Events sent while
		// stopped were missed, so the playback state is read again.
		MusicManager.registerMusicReceiver(getActivity(), mReceiver);
		initPlaybackState();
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
		//refresh menu to update items visibility
		getActivity().supportInvalidateOptionsMenu();
		// The current track may have changed while the fragment was paused, so the highlight is
		// set again and the rows redrawn.
		if (mMusicAdapter != null) {
			mMusicAdapter.setPlayingTrack(MusicManager.getInstance().getCurrentTrack());
			mMusicAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_music_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_music, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem playerItem = menu.findItem(R.id.playlist);
		MusicManager manager = MusicManager.getInstance();
		// The player item is hidden only in the Stopped state; Paused and Preparing still show it.
		// onResume invalidates the menu so this check runs again.
		if (manager.getCurrentState() == MusicService.State.Stopped) {
			playerItem.setVisible(false);
		} else {
			playerItem.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.playlist: {
				//go to the player screen
				Intent i = new Intent(getActivity(), PlayerActivity.class);
				getActivity().startActivity(i);
				return true;
			}
			case R.id.search: {
				Intent i = new Intent(getActivity(), MusicSearchActivity.class);
				getActivity().startActivity(i);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// Cancels any load and clears both flags so a recreated view can start loading; if a flag
		// stayed set, onRefresh or onAppend would return early every time.
		stopTask();
		isAppending = false;
		isRefreshing = false;
		appendComplete(false);
		refreshComplete();

		super.onDestroyView();
	}

	@Override
	public void onRefresh(boolean fromUser) {
		// A second refresh is ignored while one runs. A running append is cancelled and its flag
		// cleared, because the refresh reloads the list from offset 0.
		if (isRefreshing) {
			return;
		}
		stopTask();
		isRefreshing = true;
		isAppending = false;
		appendComplete(false);
		// Per its contract the subclass may return null, leaving no task to cancel.
		mTask = createRefreshTask();
	}

	@Override
	public void onAppend(ListAdapter adapter) {
		// An append never starts while a refresh or another append is running, so pages cannot
		// arrive out of order from two tasks.
		if (isAppending || isRefreshing) {
			return;
		}
		isAppending = true;
		stopTask();
		mTask = createAppendTask();
	}

	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
		// Cached first-page data is applied only while no tracks are shown, so a cached page never
		// overwrites a list already loaded from the server.
		if (requestType == RequestType.AUDIO_GET_FIRST && mTracks.isEmpty()) {
			PaginationResponse response = (PaginationResponse) data;
			processRetrievedMusic((List<MusicTrack>) response.data, response.offset, params);
		}
	}

	@Override
	public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> requestParams) {
		// A response can arrive after the fragment is detached, when getActivity returns null and
		// the UI calls below would fail.
		if (!isAdded()) {
			return;
		}
		switch (type) {
			case AUDIO_GET_FIRST:
			case AUDIO_GET_PREVIOUS:
				final PaginationResponse response = (PaginationResponse) result;
				processRetrievedMusic((List<MusicTrack>) response.data, response.offset, requestParams);
				break;
			// Top tracks arrive as a plain list with no paging data; passing offset 0 makes
			// processRetrievedMusic set mOffset to the loaded count.
			case AUDIO_GET_TOP:
				processRetrievedMusic((List<MusicTrack>) result, 0, requestParams);
				break;
			case AUDIO_UNLINK:
				Toast.makeText(getActivity(), R.string.track_removing_success, Toast.LENGTH_SHORT).show();
				break;
			case AUDIO_LINK:
				Toast.makeText(getActivity(), R.string.track_adding_success, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> requestParams) {
		if (!isAdded()) {
			return;
		}
		// The adapter is created here if missing so the calls on it below have an adapter to work
		// on.
		if (mMusicAdapter == null) {
			initAdapter();
			initPlaybackState();
		}
		switch (type) {
			//initial loading
			case AUDIO_GET_FIRST:

				// On a failed first load the offset resets and appending is turned off. The fail
				// state appears only when nothing is listed, so tracks already shown stay visible.
				mMusicAdapter.showPlayingTrack(true);
				mOffset = 0;
				isRefreshing = false;
				refreshComplete();
				getAdapterWrapper().setAppendingEnabled(false);

				if (mTracks.isEmpty()) {
					setState(STATE_FAIL, true);
				}
				break;
			//appending
			case AUDIO_GET_PREVIOUS:
				// A failed append clears its flag and shows the fail state even when tracks are
				// already listed.
				isAppending = false;
				appendComplete(false);
				refreshComplete();
				setState(STATE_FAIL, true);
				break;
			case AUDIO_UNLINK:
				Toast.makeText(getActivity(), R.string.track_removing_failed, Toast.LENGTH_SHORT).show();
				break;
			case AUDIO_LINK:
				Toast.makeText(getActivity(), R.string.track_adding_failed, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Stops the current async task, if any is running.
	 */
	protected void stopTask() {
		if (mTask != null) {
			// The field is cleared so the next load stores a new task and a second stopTask call
			// does nothing.
			mTask.cancel(false);
			mTask = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position counts header rows, so they are subtracted to get the adapter index.
		// Tracks without a mid are ignored. The whole loaded list becomes the playlist, starting
		// at index 0.
		final MusicTrack item = mMusicAdapter.getItem(position - getHeadersCount());
		if (item != null && !TextUtils.isEmpty(item.mid)) {
			mPlaylist.setPlaylist(mTracks, 0);
			Utils.playMusicTrack(getActivity(), item);
			Utils.showPlayer(getActivity());
		}
	}

	/**
	 * Initializes music adapter.
	 */
	protected void initAdapter() {
		// The adapter wraps mTracks; a later first page hands it the new list through setTracks.
		mMusicAdapter = new MusicAdapter(getActivity(), mTracks);
		setListAdapter(mMusicAdapter);
		addSwipeTouchListener();
	}

	/**
	 * Must run after the list view exists and mMusicAdapter is assigned, because the touch
	 * listener observes that adapter. Each call installs a new touch listener in place of the old
	 * one.
	 */
	protected void addSwipeTouchListener() {
		mSwipeTouchListener = new SwipeTouchListener(getListView());
		mSwipeTouchListener.observeAdapter(mMusicAdapter);
		OnMusicSwipeListener swipeListener = getSwipeListener();
		swipeListener.setOnTrackActionListener(this);
		mSwipeTouchListener.setOnSwipeListener(swipeListener);
		getListView().setOnTouchListener(mSwipeTouchListener);
	}

	protected abstract OnMusicSwipeListener getSwipeListener();

	/**
	 * Processes retrieved tracks: updates tracks list, gives adapter retrieved tracks. Sets proper offset.
	 *
	 * @param newTracks List of retrieved tracks.
	 * @param offset    Retrieved offset.
	 * @param params    Request parameters.
	 */
	protected void processRetrievedMusic(List<MusicTrack> newTracks, int offset, TreeMap<String, String> params) {
		if (mMusicAdapter == null) {
			initAdapter();
		}
		isRefreshing = false;
		isAppending = false;
		// The request's own "offset" parameter decides the merge. If it is missing or "0", the
		// page replaces the list and is given to the adapter. Otherwise it is appended: a request
		// at "20" that returns 20 tracks grows mTracks from 20 to 40.
		String requestOffset = params.get("offset");
		if (requestOffset == null || requestOffset.equals("0")) {
			mTracks = newTracks;
			mMusicAdapter.setTracks(newTracks);
		} else {
			mTracks.addAll(newTracks);
		}

		// A server offset of 0 means no offset was supplied, so the next offset is the loaded
		// count; with 40 tracks, mOffset becomes 40. A non-zero server offset is used as it is.
		if (offset == 0) {
			mOffset = mTracks.size();
		} else {
			mOffset = offset;
		}

		// An empty page makes the same appendComplete(false) call that the refresh and failure
		// paths make; a page with tracks passes true.
		if (newTracks.isEmpty()) {
			appendComplete(false);
		} else {
			appendComplete(true);
		}

		// The list changed, so the adapter's play or stop state and highlight are applied again
		// before the refresh indicator is cleared.
		initPlaybackState();
		mMusicAdapter.showPlayingTrack(true);
		refreshComplete();
	}

	/**
	 * Puts type of music event to the adapter.
	 */
	protected void initPlaybackState() {
		// Playing, Paused and Preparing map to the play event and every other state to stop. These
		// are the same action strings the receiver forwards, so the adapter handles both sources
		// alike. With no adapter yet, nothing is sent.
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
		if (mMusicAdapter != null) {
			mMusicAdapter.handleMusicEvent(action);
		}
	}

	/**
	 * Creates async tasks for music pull-to-refresh operation.
	 *
	 * @return Created async task, or null.
	 */
	protected abstract AsyncRequestTask createRefreshTask();

	/**
	 * Creates async task for music list appending.
	 *
	 * @return Created async task, or null.
	 */
	protected abstract AsyncRequestTask createAppendTask();

	@Override
	public boolean onRemoveTrack(MusicTrack track) {
		// Returns true whatever the result; the outcome is shown later as a toast from the request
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

	/**
	 * Receives music events from the service.
	 */
	protected class MusicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast action is passed on unchanged; events that arrive before the adapter
			// exists are dropped.
			String action = intent.getAction();
			if (mMusicAdapter != null) {
				mMusicAdapter.handleMusicEvent(action);
			}
		}
	}
}
