/*
 * Shows a user's photo albums in a refreshable list loaded by the "photos.getAlbums" call, and
 * doubles as a picker when the hosting activity was started with a pick-album or pick-photo
 * action. onCreate reads the picker mode and the owner, permission and exclusion filters.
 * onViewCreated then either restores the saved album list or calls refresh, whose GetAlbumsRequest
 * filters the response and hands it to setAlbums. Item clicks, the add button and the adapter's
 * popup actions start other activities for result, and onActivityResult either reloads the list or
 * passes the pick back to the caller and finishes. Deleting and reordering use their own requests,
 * and a local broadcast from the upload task reloads the list while the fragment is started.
 */
package ru.pelraro.my.fragment.photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumActivity;
import ru.pelraro.my.activity.AlbumCreateActivity;
import ru.pelraro.my.adapter.AlbumListAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.upload.PhotosToAlbumTask;
import ru.pelraro.my.util.DragController;
import ru.pelraro.my.util.ListViewDragController;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;
import ru.pelraro.my.util.data.Sync;

public class AlbumListFragment extends RefreshableListFragment {
    /**
     * Bundle key under which onSaveInstanceState stores the adapter's albums and onViewCreated
     * reads them back, so recreation can skip a network reload.
     */
    private static final String EXTRA_ALBUMS = "EXTRA_ALBUMS";

    /**
     * Picker modes set by detectPickerMode from the activity's intent action: PICK_NONE for plain
     * browsing, PICK_ALBUM to return an album id to the caller, PICK_PHOTO to open an album and
     * return a photo picked there.
     */
    private static final int PICK_NONE = 0;
    private static final int PICK_ALBUM = 1;
    private static final int PICK_PHOTO = 2;

    /**
     * Request codes for activities started from this fragment; onActivityResult dispatches on them
     * and passes any other code to the superclass.
     */
    private static final int REQUEST_PICK_PHOTO = 253;
    private static final int REQUEST_EDIT_ALBUM = 258;
    private static final int REQUEST_ADD_ALBUM = 259;

    private int pickerMode;

    /**
     * Album id that parseJson leaves out of the loaded list; when it is null no album is excluded,
     * since equals on an aid returns false for null.
     */
    private String excludeAlbumId;
    /**
     * When non-null, parseJson keeps only albums whose permissions contain this value.
     */
    private Album.Permission permission;
    /**
     * Owner whose albums are listed; when null the request sends a null uid2 and the list counts
     * as the current user's.
     */
    private User owner;
    /**
     * Decides the title, whether the add button is shown and the second adapter constructor flag.
     */
    private boolean isCurrentUser;

    /**
     * Photos from the arguments that AddClickListener hands on to the album creation screen.
     */
    private ArrayList<Parcelable> pickedPhotos;

    private View dataLayout;

    /**
     * Registered in onStart and unregistered in onStop, so upload-finished broadcasts reload the
     * list only while the fragment is started.
     */
    private UploadFinishedReceiver mUploadFinishedReceiver;

    /**
     * Built in onViewCreated over the list view; AdapterListener.onStartDrag hands it the dragged
     * row.
     */
    private ListViewDragController mDragController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTitle and onViewCreated read pickerMode, so this must run first; it reads the
        // activity intent, so the fragment must already be attached.
        detectPickerMode();
        final Bundle extras = getArguments();
        if (extras != null) {
            owner = extras.getParcelable("owner");
            permission = (Album.Permission) extras.getSerializable("album_permission");
            pickedPhotos = extras.getParcelableArrayList("photosafe_photos");
            excludeAlbumId = extras.getString("exclude_album");
        }
        // With no owner argument the albums are treated as the current user's own.
        isCurrentUser = owner == null || PrefUtils.isCurrentUser(owner.uid);
        mUploadFinishedReceiver = new UploadFinishedReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter's albums are passed to Sync.updateAlbums, and the list is redrawn only when
        // it returns true; before the first load there is no adapter and this is skipped.
        if (getAdapter() != null && Sync.updateAlbums(getAdapter().getAlbums())) {
            getAdapter().notifyDataSetChanged();
        }
        // Registered with LocalBroadcastManager and filtered to the upload-finished action only.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadFinishedReceiver,
                new IntentFilter(PhotosToAlbumTask.ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED));
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadFinishedReceiver);
        super.onStop();
    }

    private void detectPickerMode() {
        final String action = getActivity().getIntent().getAction();
        // Both the single and the multiple photo pick actions map to PICK_PHOTO; ItemClickListener
        // later forwards the original action to AlbumActivity.
        if ("ru.pelraro.my.pick_album".equals(action)) {
            pickerMode = PICK_ALBUM;
        } else if ("ru.pelraro.my.pick_photo".equals(action) || "ru.pelraro.my.pick_photos".equals(action)) {
            pickerMode = PICK_PHOTO;
        } else {
            pickerMode = PICK_NONE;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final AlbumListAdapter adapter = getAdapter();
        if (adapter != null) {
            // Albums are saved only once an adapter exists; if the state is saved before the first
            // response, nothing is stored and the next view reloads from the server.
            outState.putParcelableArrayList(EXTRA_ALBUMS, adapter.getAlbums());
        }
    }

    @Override
    public CharSequence getTitle() {
        // Either picker mode gets the picker title; otherwise the title depends on whether the
        // albums are the current user's.
        return getText(pickerMode == PICK_ALBUM || pickerMode == PICK_PHOTO
                ? R.string.albums_title_picker
                : isCurrentUser ? R.string.albums_title : R.string.menu_photos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_my_albums, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDragController = new ListViewDragController(getListView(), DragController.FLAG_HAPTIC_START | DragController.FLAG_HAPTIC_DRAG);
        getListView().setOnItemClickListener(new ItemClickListener());
        final View addButtonLayout = view.findViewById(R.id.add_button_layout);
        // Album creation is offered to the current user in every mode but PICK_PHOTO; in
        // PICK_ALBUM mode a newly created album becomes the pick result.
        if (isCurrentUser && pickerMode != PICK_PHOTO) {
            addButtonLayout.setOnClickListener(new AddClickListener());
        } else {
            addButtonLayout.setVisibility(View.GONE);
        }
        ArrayList<Album> albums = null;
        if (savedInstanceState != null) {
            albums = savedInstanceState.getParcelableArrayList(EXTRA_ALBUMS);
        }
        // With no saved list (first creation, or state saved before any data), the albums are
        // fetched from the server.
        if (albums == null) {
            refresh();
        } else {
            setAlbums(albums);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A photo picked inside AlbumActivity is passed through unchanged as this activity's
            // result, and the picker closes.
            case REQUEST_PICK_PHOTO: {
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
            }
            // Both album edits and plain album views return with this code; the list reloads only
            // on RESULT_OK.
            case REQUEST_EDIT_ALBUM: {
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            }
            case REQUEST_ADD_ALBUM: {
                if (resultCode == Activity.RESULT_OK) {
                    // In album picker mode the created album's extras become the pick result,
                    // which relies on data carrying extras on RESULT_OK.
                    if (pickerMode == PICK_ALBUM) {
                        final Intent result = new Intent();
                        result.putExtras(data.getExtras());
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();
                    } else {
                        refresh();
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRefresh(boolean manual) {
        super.onRefresh(manual);
        // The request's callbacks set the view state and call refreshComplete when it ends.
        VolleySingleton.getRequestQueue().add(new GetAlbumsRequest());
    }

    @Override
    protected void assignViewMembers(View rootView) {
        super.assignViewMembers(rootView);
        // The superclass gets this layout through getDataView.
        dataLayout = rootView.findViewById(R.id.data_layout);
    }

    @Override
    protected View getDataView() {
        return dataLayout;
    }

    private AlbumListAdapter getAdapter() {
        return (AlbumListAdapter) getListAdapter();
    }

    /**
     * Yes runs the given listener, while No only dismisses the dialog.
     */
    private void showConfirmationDialog(int titleText, CharSequence messageText,
                                        DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity()).setTitle(titleText)
                .setMessage(messageText).setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null).show();
    }

    private void setAlbums(ArrayList<Album> albums) {
        final ListView listView = getListView();
        // If the list view is gone, the albums are dropped, but the state is still switched to
        // STATE_DATA.
        if (listView != null) {
            AlbumListAdapter adapter = getAdapter();
            if (adapter == null) {
                // The adapter is built once and later loads only replace its data; the second
                // argument is true only for the current user outside picker modes, and the third
                // is false only when picking an album.
                setListAdapter(new AlbumListAdapter(albums,
                        isCurrentUser && (pickerMode == PICK_NONE),
                        pickerMode != PICK_ALBUM, new AdapterListener()));
            } else {
                adapter.setAlbums(albums);
            }
        }
        setState(STATE_DATA, true);
    }


    /**
     * Loads the owner's albums and applies the exclusion and permission filters before delivery.
     */
    private class GetAlbumsRequest extends ApiRequest<ArrayList<Album>> {
        private GetAlbumsRequest() {
            super(Request.Method.GET, "photos.getAlbums", buildParams("with_filed_url", "1",
                    "uid2", owner != null ? owner.uid : null), null, null);
        }

        @Override
        protected ArrayList<Album> parseJson(String json) throws JSONException {
            final ArrayList<Album> albums = new ArrayList<Album>();
            final JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); ++i) {
                final Album album = new Album(array.getJSONObject(i));
                // Example: with excludeAlbumId "5" and no permission, the album with aid "5" is
                // skipped and all others are kept; with a permission set, albums lacking it are
                // skipped as well.
                if (!album.aid.equals(excludeAlbumId) && (permission == null ||
                        album.permissions.contains(permission))) {
                    albums.add(album);
                }
            }
            return albums;
        }

        @Override
        protected void deliverResponse(ArrayList<Album> albums, boolean isCached) {
            // An empty result, including one where every album was filtered out, shows the empty
            // state instead of the list.
            if (albums.isEmpty()) {
                setState(STATE_EMPTY_NO_RETRY, true);
            } else if (getView() != null) {
                setAlbums(albums);
            }
            // Called on success and, below, on error, so the refresh indicator always stops.
            refreshComplete();
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            setState(STATE_FAIL, true);
            refreshComplete();
        }
    }


    /**
     * Deletes one album on the server; the row has already been removed from the adapter when this
     * request is queued.
     */
    private class DeleteAlbumRequest extends ApiRequest<Void> {
        private final Album album;
        private final int albumIndex;

        public DeleteAlbumRequest(Album album, int albumIndex) {
            super(Request.Method.GET, "photoalbum.delete", buildParams("aid", album.aid), null, null);
            this.album = album;
            this.albumIndex = albumIndex;
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            // On failure the album is put back at its old index, so the list looks as it did
            // before.
            getAdapter().addAlbum(album, albumIndex);
            Toast.makeText(getActivity(), R.string.albums_delete_error, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void deliverResponse(Void response, boolean isCached) {
            //keeping album deleted
        }

        @Override
        protected Void parseJson(String json) throws JSONException {
            //nothing to parse there
            return null;
        }
    }


    /**
     * Sends the adapter's current album order as a comma-separated id list and closes the reorder
     * action mode on success.
     */
    private class SortAlbumsRequest extends ApiRequest<Void> {
        private final ActionMode actionMode;

        public SortAlbumsRequest(String aids, ActionMode actionMode) {
            super(Request.Method.GET, "photoalbum.resort", buildParams("aids", aids), null, null);
            this.actionMode = actionMode;
        }

        @Override
        public Request<?> setRequestQueue(RequestQueue requestQueue) {
            showProgressDialog();
            return super.setRequestQueue(requestQueue);
        }

        @Override
        protected void deliverResponse(Void response, boolean isCached) {
            dismissProgressDialog();
            // actionMode.finish then triggers onDestroyActionMode, which calls setActionModeOff
            // again with false.
            getAdapter().setActionModeOff(true);
            actionMode.finish();
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            dismissProgressDialog();
            // The action mode stays open after an error, so Done can send the order again.
            Toast.makeText(getActivity(), R.string.albums_sort_error, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void parseJson(String json) throws JSONException {
            //nothing to parse there
            return null;
        }
    }


    private class UploadFinishedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter already limits the action; this check repeats it before reloading.
            if (PhotosToAlbumTask.ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED.equals(intent.getAction())) {
                refresh();
            }
        }
    }

    /**
     * Handles popup menu choices and drag starts coming from the adapter's rows.
     */
    private class AdapterListener implements AlbumListAdapter.AlbumsAdapterListener {

        @Override
        public void onPopupItemSelected(AlbumListAdapter adapter, int action,
                                        final int position, final Album album) {
            switch (action) {
                // edit
                case AlbumListAdapter.POPUP_ITEM_SETTINGS: {
                    Intent intent = new Intent(getActivity(), AlbumCreateActivity.class);
                    intent.setAction(Intent.ACTION_EDIT);
                    intent.putExtra("album", album);
                    // Uses REQUEST_EDIT_ALBUM so that a successful edit reloads the list.
                    startActivityForResult(intent, REQUEST_EDIT_ALBUM);
                    break;
                }

                // share
                case AlbumListAdapter.POPUP_ITEM_SHARE: {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, album.link);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, null));
                    break;
                }

                // sort
                case AlbumListAdapter.POPUP_ITEM_MOVE: {
                    // Enters reorder mode; the new order is sent only when Done is pressed in
                    // ActionModeCallback.
                    getListView().startActionMode(new ActionModeCallback());
                    break;
                }

                // delete
                case AlbumListAdapter.POPUP_ITEM_DELETE: {
                    showConfirmationDialog(R.string.albums_title,
                            getString(R.string.albums_delete_confirmation, album.title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request keeps the album and its position, so it can
                                    // reinsert the row if the server call fails after the row is
                                    // removed below.
                                    VolleySingleton.getRequestQueue().add(
                                            new DeleteAlbumRequest(album, position));
                                    getAdapter().deleteAlbum(position);
                                }
                            });
                    break;
                }
            }
        }

        @Override
        public void onStartDrag(AlbumListAdapter adapter, int dragPosition, View dragView) {
            mDragController.startDrag(dragView, dragPosition, adapter);
        }
    }

    /**
     * Reorder mode: creating it switches the adapter into action mode, Done sends the order, and
     * destroying it switches the adapter back.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.setTitle(R.string.albums_actionmode_title);
            actionMode.getMenuInflater().inflate(R.menu.fr_my_albums_actionmode, menu);
            getAdapter().setActionModeOn();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean handled = false;

            switch (menuItem.getItemId()) {
                case R.id.menu_done: {
                    final AlbumListAdapter adapter = getAdapter();
                    if (adapter != null) {
                        // Ids follow the adapter's current order; for example, albums "3", "1" and
                        // "2" after dragging are sent as "3,1,2".
                        final List<String> albumIds = new ArrayList<String>(adapter.getAlbums().size());
                        for (Album album : adapter.getAlbums()) {
                            albumIds.add(album.aid);
                        }
                        VolleySingleton.getRequestQueue().add(new SortAlbumsRequest(
                                Utils.collectionToString(albumIds, ','), actionMode));
                    } else {
                        // Without an adapter there is no order to send, so the mode just closes.
                        actionMode.finish();
                    }
                    handled = true;
                    break;
                }
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the mode ends (after a successful save, on back or on any other close)
            // and always passes false.
            getAdapter().setActionModeOff(false);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // PICK_ALBUM returns the aid under "selected_photo_album"; otherwise AlbumActivity
            // opens with this album and owner, for a photo pick or for an edit result.
            final Album album = getAdapter().getItem(position);

            if (pickerMode == PICK_ALBUM) {
                Intent intent = new Intent();
                intent.putExtra("selected_photo_album", album.aid);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                Intent intent = new Intent(getActivity(), AlbumActivity.class)
                        .putExtra("album", album)
                        .putExtra("owner", owner);
                if (pickerMode == PICK_PHOTO) {
                    intent.setAction(getActivity().getIntent().getAction());
                    // The request code comes from the arguments, so in photo picker mode
                    // getArguments() must be non-null.
                    intent.putExtra("request_code",
                            getArguments().getInt("request_code"));
                    startActivityForResult(intent, REQUEST_PICK_PHOTO);
                } else {
                    startActivityForResult(intent, REQUEST_EDIT_ALBUM);
                }
            }
        }
    }

    private class AddClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AlbumCreateActivity.class);
            // Picked photos are forwarded only when the arguments carried them.
            if (pickedPhotos != null) {
                intent.putExtra("photosafe_photos", pickedPhotos);
            }
            // In album picker mode the create screen gets ACTION_PICK, and onActivityResult
            // returns its result as the pick.
            if (pickerMode == PICK_ALBUM) {
                intent.setAction(Intent.ACTION_PICK);
            }
            startActivityForResult(intent, REQUEST_ADD_ALBUM);
        }
    }
}
