/*
 * Lets the user pick one of their own photo albums and returns its id to the hosting activity as a
 * RESULT_OK intent. Albums are requested from the server whenever the list is empty on resume.
 * Cached results are ignored, and a failure clears the list and shows the fail state. Loaded
 * albums and the appending flag are kept in the saved state, so a recreated fragment redraws the
 * list without a request.
 */
package ru.pelraro.my.fragment.photos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.adapter.AlbumsListAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;

public class PhotoAlbumPickerFragment extends RefreshableListFragment implements AdapterView.OnItemClickListener, AsyncRequestListener {

    private static final String STATE_ALBUMS = "PhotoAlbumPickerFragment.Albums";
    private static final String STATE_APPENDING_ENABLED = "PhotoAlbumPickerFragment.Appending";

    private ArrayList<Album> mAlbums = new ArrayList<Album>();
    private AlbumsListAdapter mAdapter;
    private AsyncRequestTask mAlbumsTask;
    private ErrorHandler mErrorHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Albums are restored only when they were saved; otherwise the empty list makes onResume
        // request them.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ALBUMS)) {
            mAlbums = savedInstanceState.getParcelableArrayList(STATE_ALBUMS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An adapter is built only when albums exist. Appending starts enabled without saved
        // state, and after recreation it takes the saved flag, defaulting to true.
        if (mAlbums != null && mAlbums.size() > 0) {
            createAdapter();

            setListAdapter(mAdapter);
            getAdapterWrapper().setAppendingEnabled(savedInstanceState == null || savedInstanceState.getBoolean(STATE_APPENDING_ENABLED, true));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh happens every time the list is empty on resume, including after a failed load,
        // because failure clears the list. The flags are reset first so the isRefreshing guard in
        // onRefresh does not skip it.
        if (mAlbums != null && mAlbums.isEmpty()) {
            isRefreshing = false;
            isAppending = false;
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAlbumsTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAlbums != null && mAlbums.size() > 0) {
            outState.putParcelableArrayList(STATE_ALBUMS, mAlbums);
            outState.putBoolean(STATE_APPENDING_ENABLED, getAdapterWrapper().isAppendingEnabled());
        }
    }

    @Override
    public void onRefresh(boolean full) {
        if (!isRefreshing) {
            isRefreshing = true;
            // A null user id asks for the current user's albums, and false is passed for the flag
            // that AllAlbumsFragment sets only outside picker mode.
            MyWorldServerManager.getInstance().photosGetAlbums(this, false, null);
        }
    }

    private void stopAlbumsTask() {
        if (mAlbumsTask != null) {
            mAlbumsTask.cancel(false);
            mAlbumsTask = null;
        }
    }

    private void createAdapter() {
        AlbumsListAdapter adapter = new AlbumsListAdapter(getActivity(), mAlbums);
        setListAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
        if (isAdded()) {
            switch (requestType) {
                case GET_ALBUMS: {
                    ArrayList<Album> albumList = (ArrayList<Album>) result;

                    if (albumList == null) {
                        albumList = new ArrayList<Album>();
                    }

                    mAlbums = albumList;
                    createAdapter();
                    refreshComplete();
                    isRefreshing = false;
                    isAppending = false;
                    break;
                }
            }
        }
    }

    /**
     * Cached data is ignored, so the list is filled only by a network response.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> initialParams) {
        if (isAdded()) {
            switch (requestType) {
                case GET_ALBUMS: {
                    // The list is emptied so the failure shows an empty list and the next onResume
                    // retries the load.
                    mAlbums.clear();
                    refreshComplete();
                    isRefreshing = false;

                    if (getAdapterWrapper() != null) {
                        getAdapterWrapper().notifyDataSetChanged();
                    }

                    setState(STATE_FAIL, true);
                    mErrorHandler.handleError(exception, false);

                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are subtracted so the list position matches an index in mAlbums; with no
        // headers, position 2 picks the third album.
        int pos = position - getListView().getHeaderViewsCount();
        Album album = mAlbums.get(pos);

        Intent data = new Intent();
        data.putExtra("selected_photo_album", album.aid);
        // The album aid goes back under "selected_photo_album", then the activity closes.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
