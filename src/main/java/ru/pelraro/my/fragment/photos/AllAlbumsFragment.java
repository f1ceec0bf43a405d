/*
 * Lists a user's photo albums, with the user taken from the "owner" argument, and opens an album
 * screen when an album with photos is tapped. Refresh asks the server for albums and sends the
 * user id only when the owner is not the current user. A network result replaces the list, a
 * cached result fills it only while it is empty, and an HTTP 202 failure shows an access-denied
 * header instead of the error handler. The albums, appending flag and last update time survive
 * recreation through the saved state, and onResume refreshes when UpdateableContent.Photo reports
 * that the stored time is stale. An action mode switches the adapter into editing, where a delete
 * tap asks for confirmation.
 */
package ru.pelraro.my.fragment.photos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumPhotosActivity;
import ru.pelraro.my.activity.PhotosActivity;
import ru.pelraro.my.adapter.AlbumsListAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UpdateableContent;

public class AllAlbumsFragment extends RefreshableListFragment implements AdapterView.OnItemClickListener, AsyncRequestListener,
        ActionMode.Callback, AlertDialogFragment.AlertDialogFragmentClickListener {

    private static final String STATE_ALBUMS = "AllAlbumsFragment.Albums";
    private static final String STATE_APPENDING_ENABLED = "AllAlbumsFragment.Appending";
    private static final String STATE_TIME = "AllAlbumsFragment.LastUpdateTime";

    private ArrayList<Album> mAlbums = new ArrayList<Album>();
    private AlbumsListAdapter mAdapter;
    private AsyncRequestTask mAlbumsTask;
    private ActionMode mActionMode;
    private ErrorHandler mErrorHandler;
    private User mUser;
    private boolean isCurrentUserAlbums;
    private long mLastUpdateTime;
    private View mAccessDeniedHeader;
    private int avatarMode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Logs an analytics event each time the view is created, including after rotation.
        FlurryAgent.logEvent("Альбомы");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readParams();

        // Albums and the timestamp are restored only when albums were saved; otherwise the list
        // stays empty and mLastUpdateTime stays 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ALBUMS)) {
            mAlbums = savedInstanceState.getParcelableArrayList(STATE_ALBUMS);
            mLastUpdateTime = savedInstanceState.getLong(STATE_TIME);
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
        // An adapter is built only when there are albums to show. Without saved state, appending
        // starts enabled; after recreation it takes the saved flag, defaulting to true.
        if (mAlbums != null && mAlbums.size() > 0) {
            createAdapter();

            setListAdapter(mAdapter);
            getAdapterWrapper().setAppendingEnabled(savedInstanceState == null || savedInstanceState.getBoolean(STATE_APPENDING_ENABLED, true));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAlbumsTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags are cleared first because onRefresh skips the request while isRefreshing is
        // set, for instance when a request was left unfinished during the pause.
        if (UpdateableContent.Photo.needUpdate(mLastUpdateTime)) {
            isRefreshing = false;
            isAppending = false;
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for an empty list, so a recreated fragment starts empty and reloads
        // from the network or cache.
        if (mAlbums != null && mAlbums.size() > 0) {
            outState.putParcelableArrayList(STATE_ALBUMS, mAlbums);
            outState.putBoolean(STATE_APPENDING_ENABLED, getAdapterWrapper().isAppendingEnabled());
            outState.putLong(STATE_TIME, mLastUpdateTime);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_photos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_start_action_mode:
                // The host must be an ActionBarActivity for this cast to succeed; this fragment
                // becomes the action mode callback.
                ActionBarActivity activity = (ActionBarActivity) getActivity();
                activity.startSupportActionMode(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean isEditingEnabled() {
        return PrefUtils.isCurrentUser(mUser.uid);
    }

    /**
     * isCurrentUserAlbums decides whether onRefresh sends a user id. A photopicker_mode of 0 means
     * plain browsing, and any other value makes album clicks start activities for a result.
     */
    private void readParams() {
        Bundle params = getArguments();
        if (params != null) {
            mUser = params.getParcelable("owner");
            isCurrentUserAlbums = PrefUtils.isCurrentUser(mUser.uid);
        }
        avatarMode = params
                .getInt("photopicker_mode", 0);
    }

    private View createAccessDeniedHeader() {
        View footer = View.inflate(getActivity(), R.layout.footer_access_denied, null);
        return footer;
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            isRefreshing = true;
            // A null userId requests the current user's own albums, while another user's uid
            // requests theirs. The boolean is true only when not in picker mode.
            String userId = null;
            if (!isCurrentUserAlbums) {
                userId = mUser.uid;
            }
            MyWorldServerManager.getInstance().photosGetAlbums(this, avatarMode != 0 ? false : true, userId);
            // An open edit session is closed because the list it edits is being reloaded.
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    private void confirmAlbumDeletion(Album album) {
        // Shows a yes/no confirmation whose button clicks come back to this fragment through
        // onButtonClick.
        new AlertDialogFragment.Builder()
                .setMessage(R.string.deletin_album_msg)
                .setPositiveButton(R.string.yes_i_want)
                .setNegativeButton(R.string.no)
                .show(this);
    }

    @Override
    public void onButtonClick(int dialogId, int buttonType) {
    }

    private void stopAlbumsTask() {
        if (mAlbumsTask != null) {
            mAlbumsTask.cancel(false);
            mAlbumsTask = null;
        }
    }

    private void createAdapter() {
        // A new adapter is built over the current mAlbums on every call. The delete callback looks
        // up the album by its adapter position in mAlbums.
        AlbumsListAdapter adapter = new AlbumsListAdapter(getActivity(), mAlbums);
        adapter.setOnDeleteClickListener(new AlbumsListAdapter.OnDeleteClickListener() {

            @Override
            public void onDeleteClick(int position) {
                confirmAlbumDeletion(mAlbums.get(position));
            }
        });
        setListAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
        // Results that arrive after the fragment is detached are ignored, since createAdapter and
        // the list view need an attached activity.
        if (isAdded()) {
            switch (requestType) {
                case GET_ALBUMS: {
                    ArrayList<Album> albumList = (ArrayList<Album>) result;

                    // A null result is treated as an empty album list, so the list still becomes
                    // empty and refresh completes.
                    if (albumList == null) {
                        albumList = new ArrayList<Album>();
                    }

                    mAlbums = albumList;
                    createAdapter();
                    refreshComplete();
                    isRefreshing = false;
                    isAppending = false;
                    // This timestamp is the one onResume passes to
                    // UpdateableContent.Photo.needUpdate and the one saved in the instance state.
                    mLastUpdateTime = System.currentTimeMillis();
                    break;
                }
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
        if (isAdded()) {
            switch (requestType) {
                case GET_ALBUMS: {
                    // Cached albums are used only while nothing is shown yet, so they never
                    // overwrite a list already loaded from the network.
                    if (mAlbums.isEmpty()) {
                        ArrayList<Album> albumList = (ArrayList<Album>) result;

                        if (albumList == null) {
                            albumList = new ArrayList<Album>();
                        }

                        mAlbums = albumList;
                        createAdapter();
                        mLastUpdateTime = System.currentTimeMillis();
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> initialParams) {
        if (isAdded()) {
            switch (requestType) {
                case GET_ALBUMS: {
                    // A failure ends the refresh but leaves isAppending unchanged.
                    refreshComplete();
                    isRefreshing = false;

                    if (getAdapterWrapper() != null) {
                        getAdapterWrapper().notifyDataSetChanged();
                    }

                    // status 202 means the albums are not accessible
                    if (exception instanceof HttpResponseException && ((HttpResponseException) exception).getStatusCode() == 202) {
                        ListView listView = getListView();
                        // The header is added only while exactly one header is present; afterwards
                        // the count is 2, so repeated 202 failures do not add it again. The
                        // adapter is rebuilt after adding it.
                        if (listView.getHeaderViewsCount() == 1) {
                            if (mAccessDeniedHeader == null) {
                                mAccessDeniedHeader = createAccessDeniedHeader();
                            }
                            listView.addHeaderView(mAccessDeniedHeader, null, false);
                            createAdapter();
                        }
                    } else {
                        // The fail state appears only when there are no albums to show; otherwise
                        // the old list stays visible and only the error handler reacts.
                        if (mAlbums.isEmpty()) {
                            setState(STATE_FAIL, true);
                        }
                        mErrorHandler.handleError(exception, false);
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
        int headerCount = getListView().getHeaderViewsCount();
        // Header rows are subtracted to get the album index: with one header, position 3 maps to
        // album 2. Albums whose size is 0 are not opened.
        Album album = adapter.getAlbum(position - headerCount);
        if (album != null && album.size > 0) {
            Intent intent = new Intent(getActivity(), AlbumPhotosActivity.class);
            intent.putExtra("owner", mUser);
            intent.putExtra("album", album);
            int requestCode = PhotoChooserFragment.getRequestCodeForPickerMode(avatarMode, 2);
            intent.putExtra("request_code", requestCode);
            intent.putExtra("photopicker_mode", avatarMode);
            // In picker mode the album screen is started for a result so the picked photo can come
            // back; otherwise no result is expected.
            if (avatarMode != 0) {
                startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (mAdapter == null) {
            // Returning false cancels the action mode when there is no list to edit.
            return false;
        }
        ((PhotosActivity) getActivity()).setActionMode(mode);
        mActionMode = mode;
        // Edit mode starts only once mAdapter has been created.
        mAdapter.startEditing();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((PhotosActivity) getActivity()).setActionMode(null);
        mActionMode = null;
        mAdapter.stopEditing();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }
}
