/*
 * Music screen for unregistered users, showing free albums above free top tracks. The fragment
 * listens for both requests it sends through MyWorldServerManager. Albums are requested in
 * onCreate and again on every refresh, and top tracks come through the refresh and append tasks
 * stored in mTask. Once the fragment is no longer added, callbacks are ignored. Cache callbacks
 * are also ignored, and a failure of either request is reported through ErrorHandler and then
 * moves the screen to STATE_FAIL.
 */
package ru.pelraro.my.fragment.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.UnregMusicAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.DefaultMusicSwipeListener;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.util.ErrorHandler;

public class UnregMusicFragment extends BaseMusicFragment implements AsyncRequestListener {
    /**
     * Starts empty so initAdapter can build the adapter before the albums answer arrives.
     */
    private List<MusicAlbum> mAlbums = new ArrayList<>();
    private ErrorHandler mErrorHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_music_album, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before the albums request so that a failure callback can already
        // use it.
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        MyWorldServerManager.getInstance().audioAlbumsFree(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.unreg_promo_music_heading);
    }

    @Override
    protected void initAdapter() {
        mMusicAdapter = new UnregMusicAdapter(getActivity(), mAlbums, mTracks);
        setListAdapter(mMusicAdapter);
        addSwipeTouchListener();
    }

    // region Callbacks

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> excra) {
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception e, TreeMap<String, String> extra) {
        // Results can arrive after the fragment was removed; the guard keeps them from touching a
        // detached fragment.
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case AUDIO_ALBUMS_FREE:
                mErrorHandler.handleError(e);
                // Failures of the album request and the top-track request are handled identically.
                setState(STATE_FAIL, true);
                break;

            case GET_AUDIO_TOP_FREE:
                mErrorHandler.handleError(e);
                setState(STATE_FAIL, true);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> extra) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case AUDIO_ALBUMS_FREE:
                // The cast assumes the album result is an ArrayList; any other type throws
                // ClassCastException here.
                mAlbums = (ArrayList<MusicAlbum>) data;
                if (mMusicAdapter != null) {
                    ((UnregMusicAdapter)mMusicAdapter).setAlbums(mAlbums);
                }
                break;
            case GET_AUDIO_TOP_FREE:
                // The track page, together with its extras, goes to processRetrievedMusic from the
                // base class.
                processRetrievedMusic((List) data, 0, extra);
                break;
            default:
                break;
        }
    }

    @Override
    protected AsyncRequestTask createRefreshTask() {
        // A refresh also reloads the albums, but only the top-track task is kept in mTask and
        // returned, so the album request is not tracked.
        MyWorldServerManager.getInstance().audioAlbumsFree(this);
        mTask = MyWorldServerManager.getInstance().audioGetTopFree(this, TRACKS_LIMIT, 0);
        return mTask;
    }

    @Override
    protected AsyncRequestTask createAppendTask() {
        // Appending fetches the next track page from mOffset and leaves the albums alone.
        mTask = MyWorldServerManager.getInstance().audioGetTopFree(this, TRACKS_LIMIT, mOffset);
        return mTask;
    }

    @Override
    protected OnMusicSwipeListener getSwipeListener() {
        return new DefaultMusicSwipeListener(mMusicAdapter);
    }

    // endregion
}
