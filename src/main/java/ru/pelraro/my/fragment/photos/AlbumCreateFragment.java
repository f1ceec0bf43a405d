/*
 * Drives a screen that creates a photo album, edits an existing one, or creates one for the caller
 * to pick, chosen by the mode in the fragment arguments. A list view holds a header with title,
 * description, privacy and location fields. Below the header, MyAdapter lays out photos in rows of
 * four, optionally led by an add button that opens a gallery picker or a photo safe picker. Picked
 * items return through onActivityResult into the adapter's list. The ready menu item sends an edit
 * or create request through the shared Volley queue, and the matching success callback finishes
 * the activity with a result.
 */
package ru.pelraro.my.fragment.photos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeActivity;
import ru.pelraro.my.adapter.BaseListAdapter;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.upload.UploadService;
import ru.pelraro.my.ui.AspectFiledImageView;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class AlbumCreateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for one of the MODE_ values; only MODE_CREATE shows the add button and uploads
     * photos, and MODE_PICK returns the new album's aid instead.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_PICK = 2;

    /**
     * Bundle keys for the header widgets' saved hierarchy, the collected photo list and the
     * enabled photo sources.
     */
    private static final String STATE_HEADER_STATE = "EXTRA_HEADER_STATE";
    private static final String STATE_PHOTOS = "EXTRA_PHOTOS";
    private static final String STATE_ADD_FLAGS = "EXTRA_ADD_FLAGS";

    /**
     * The request codes tell the two pickers apart in onActivityResult; the flags are separate
     * bits of addFlags (1 and 4), so both sources can be enabled at once.
     */
    private static final int REQUEST_CODE_PICK_FROM_GALLERY = 0;
    private static final int REQUEST_CODE_PICK_FROM_PHOTO_SAFE = 2;
    private static final int FLAG_ADD_FROM_GALLERY = 1;
    private static final int FLAG_ADD_FROM_PHOTO_SAFE = 4;

    private int mMode;
    /**
     * Album being edited, read from the "album" argument; when it is null the cover image is
     * hidden and the add flags stay as set in onCreate.
     */
    private Album mAlbum;
    private View headerView;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private Spinner privacySpinner;
    private EditText locationEditText;
    private FiledImageView mCoverImageView;
    private MyAdapter adapter;
    /**
     * Bit set of the photo sources offered by the add button, read through hasAddFlag and written
     * through setAddFlag.
     */
    private int addFlags;
    /**
     * Only seeds the adapter, which copies it; after onViewCreated the adapter's own list is the
     * one saved and uploaded.
     */
    private ArrayList<Parcelable> mPhotos;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing mode key reads as 0, which is MODE_CREATE.
        mMode = args.getInt(EXTRA_MODE);
        mAlbum = args.getParcelable("album");
        // On first creation the gallery is always offered, and the photo safe only when its
        // preference is on. On recreation the saved flags and photos are used, and STATE_PHOTOS
        // may be absent, leaving mPhotos null and the adapter empty.
        if (savedInstanceState == null) {
            setAddFlag(FLAG_ADD_FROM_GALLERY, true);
            setAddFlag(FLAG_ADD_FROM_PHOTO_SAFE, PrefUtils.isPhotoSafeEnabled());
            mPhotos = args.getParcelableArrayList("photosafe_photos");
        } else {
            addFlags = savedInstanceState.getInt(STATE_ADD_FLAGS);
            mPhotos = savedInstanceState.<Parcelable>getParcelableArrayList(STATE_PHOTOS);
        }
        // Needed so the ready item from onCreateOptionsMenu appears in the menu.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(STATE_ADD_FLAGS, addFlags);
        // Captures the header widgets' state (field text, spinner selection) keyed by view id. The
        // end of onViewCreated restores it.
        SparseArray<Parcelable> headerState = new SparseArray<>();
        headerView.saveHierarchyState(headerState);
        savedInstanceState.putSparseParcelableArray(STATE_HEADER_STATE, headerState);
        // When Utils reports that the workaround is needed, the photo list is left out to keep the
        // bundle small, so the list starts empty after recreation.
        if (!Utils.needsTransactionTooLargeExWorkaround()) {
            savedInstanceState.putParcelableArrayList(STATE_PHOTOS, adapter.getPhotos());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fr_my_album_create, menu);
        // Edit mode relabels the ready item with the menu_ready string.
        if (mMode == MODE_EDIT)
            menu.findItem(R.id.menu_ready).setTitle(R.string.menu_ready);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ready) {

            // Empty fields become null rather than empty strings, and the request constructors
            // turn a null location into a null tags value.
            String name = titleEditText.length() > 0 ? titleEditText.getText().toString() : null;
            String description = descriptionEditText.length() > 0 ? descriptionEditText.getText().toString() : null;
            // Spinner position maps to the API privacy string; no selection (-1) gives null.
            String privacy = getPrivacyByIndex(privacySpinner.getSelectedItemPosition());
            String locationName = locationEditText.length() > 0 ? locationEditText.getText().toString() : null;

            // Edit mode mutates mAlbum in place, so the same object sent to the server is returned
            // to the caller in the success intent.
            if (mMode == MODE_EDIT) {
                mAlbum.title = name;
                mAlbum.description = description;
                mAlbum.location = locationName;
                mAlbum.privacy = privacy;
                VolleySingleton.getRequestQueue().add(new UpdateAlbumRequest(mAlbum));
            } else {
                // A new album always gets a name, falling back to albums_name_default.
                if (TextUtils.isEmpty(name))
                    name = getString(R.string.albums_name_default);
                VolleySingleton.getRequestQueue().add(new CreateAlbumRequest(name, description, privacy, locationName));
            }
            // The dialog stays up until deliverResponse or deliverError of the queued request
            // dismisses it.
            showProgressDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_my_album_create, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(R.id.list);

        headerView = getActivity().getLayoutInflater().inflate(
                R.layout.header_my_album_create, null);
        // The header is added before setAdapter, which older platform versions require; as a
        // result, list position 0 is the header, not the first photo row.
        mListView.addHeaderView(headerView);
        // Only create mode gets the add button; this fragment is the click listener, so a tap
        // reaches onAddAlbumClick through onClick.
        adapter = new MyAdapter(mPhotos, this, mMode == MODE_CREATE);
        mListView.setAdapter(adapter);

        //noinspection ConstantConditions
        titleEditText = (EditText) headerView.findViewById(R.id.title_edit);

        //noinspection ConstantConditions
        descriptionEditText = (EditText) headerView.findViewById(R.id.description_edit);

        //noinspection ConstantConditions
        privacySpinner = (Spinner) headerView.findViewById(R.id.privacy_spinner);
        // Spinner positions are read as indices into the four-value order used by
        // getPrivacyByIndex, getPrivacyIndex and IMAGE_IDS.
        privacySpinner.setAdapter(new PrivacyAdapter(getActivity()));

        //noinspection ConstantConditions
        locationEditText = (EditText) headerView.findViewById(R.id.location_edit);

        mCoverImageView = (FiledImageView) view.findViewById(R.id.cover_image);
        mCoverImageView.setShouldCleanImageOnEmptyUrl(false);
        mListView.setOnScrollListener(new ScrollListener());
        // With an album, the action bar padding is hidden, addFlags is cleared so no photo source
        // is offered, and the fields are filled from the album.
        if (mAlbum != null) {
            view.findViewById(R.id.action_bar_padding).setVisibility(View.GONE);
            addFlags = 0;
            inflateAlbum(mAlbum);
        } else {
            mCoverImageView.setVisibility(View.GONE);
        }

        // Runs after inflateAlbum, so the user's unsaved edits win over the album's stored values
        // after recreation.
        if (savedInstanceState != null) {
            headerView.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(STATE_HEADER_STATE));
        }
    }

    private void inflateAlbum(Album album) {
        titleEditText.setText(album.title);
        // Each field is enabled only when the album grants the matching permission; location
        // follows ChangeTags because it is sent as a "geo:" tag.
        titleEditText.setEnabled(album.permissions.contains(Album.Permission.ChangeName));
        descriptionEditText.setText(album.description);
        descriptionEditText.setEnabled(album.permissions.contains(Album.Permission.ChangeDescription));
        privacySpinner.setSelection(getPrivacyIndex(album.privacy));
        privacySpinner.setEnabled(album.permissions.contains(Album.Permission.ChangePrivacy));
        locationEditText.setText(album.location);
        locationEditText.setEnabled(album.permissions.contains(Album.Permission.ChangeTags));
        mCoverImageView.setImageUrl(album.coverUrlFiled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The toast is shown once, at the first denied result, and the loop then stops.
        if (grantResults.length > 0)
            for (int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.error_all_permissions, Toast.LENGTH_SHORT).show();
                    return;
                }
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        // Code 101 belongs to onAddAlbumClick, so a grant resumes the add flow that was stopped to
        // ask for permissions.
        if (requestCode == 101)
            onAddAlbumClick();
    }

    private void onAddAlbumClick() {
        // When requestPermissions returns false the flow stops here, and it resumes through
        // onRequestedPermissionsGranted with code 101.
        if (!requestPermissions(
                101,
                R.string.error_all_permissions,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ))
            return;

        // ids holds source indices (0 gallery, 1 photo safe), which index both the label array and
        // switchResult. With both flags set, ids is [0,1] and a chooser dialog appears, where
        // tapping the second row calls switchResult(1). With only the gallery flag, ids is [0] and
        // the picker opens directly. With no flags, as in edit mode, nothing happens.
        final List<Integer> ids = new ArrayList<Integer>();
        if (hasAddFlag(FLAG_ADD_FROM_GALLERY)) {
            ids.add(0);
        }
        if (hasAddFlag(FLAG_ADD_FROM_PHOTO_SAFE)) {
            ids.add(1);
        }
        if (ids.size() > 1) {
            String[] items = new String[ids.size()];
            final int[] resources = {R.string.photo_choose_card, R.string.photo_photosafe_choose};
            for (int i = 0; i < ids.size(); i++) {
                items[i] = getString(resources[ids.get(i)]);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(
                    items,
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchResult(ids.get(which));
                            dialog.dismiss();
                        }
                    });
            // The positive button is labelled cancel and has no listener, so it only closes the
            // dialog.
            builder.setPositiveButton(R.string.cancel, null);
            builder.show();
        } else if (ids.size() == 1) {
            switchResult(ids.get(0));
        }
    }

    private void switchResult(int resultId) {
        switch (resultId) {
            case 0:
                startActivityForResult(new Intent(getActivity(), PhotoPickerActivity.class), REQUEST_CODE_PICK_FROM_GALLERY);
                break;

            case 1:
                // An ACTION_PICK intent aimed explicitly at PhotoSafeActivity, whose result list
                // arrives as REQUEST_CODE_PICK_FROM_PHOTO_SAFE.
                final Intent intent = new Intent(Intent.ACTION_PICK, null, getActivity(),
                        PhotoSafeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PICK_FROM_PHOTO_SAFE);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // Each returned id becomes a content Uri appended to MEDIA_STORE_IMAGES; for
                    // id 42 the Uri is that base with "/42" added.
                    long[] imageIds = data.getLongArrayExtra("selected_image_ids");
                    for (long id : imageIds) {
                        adapter.addPhoto(ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, id));
                    }
                    // A single notify after the loop rebuilds the rows once for the whole batch.
                    adapter.notifyDataSetChanged();
                }
                break;

            case REQUEST_CODE_PICK_FROM_PHOTO_SAFE:
                if (resultCode == Activity.RESULT_OK) {
                    // The photo safe returns Parcelables that loadThumbnail displays as either Uri
                    // or SafePhoto.
                    ArrayList<Parcelable> uris = data.getParcelableArrayListExtra("photos_list");
                    for (Parcelable parcelable : uris) {
                        adapter.addPhoto(parcelable);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean hasAddFlag(int flag) {
        // True only when every bit of flag is set in addFlags.
        return (addFlags & flag) == flag;
    }

    /**
     * Sets the flag's bits with OR or clears them with AND NOT, leaving the other bits unchanged.
     */
    private void setAddFlag(int flag, boolean set) {
        if (set)
            addFlags = addFlags | flag;
        else
            addFlags = addFlags & ~flag;
    }

    /**
     * Maps a spinner position to an API value: 2 gives "myfriends", and -1 or 4 give null.
     */
    private static String getPrivacyByIndex(int index) {
        String[] privacyValues = new String[]{"public", "onlyme", "myfriends", "password"};
        if (index < 0 || index >= privacyValues.length)
            return null;
        return privacyValues[index];
    }

    /**
     * Inverse of getPrivacyByIndex: "onlyme" gives 1, and null or an unknown value gives -1.
     */
    private static int getPrivacyIndex(String privacy) {
        String[] privacyValues = new String[]{"public", "onlyme", "myfriends", "password"};
        for (int i = 0; i < privacyValues.length; i++) {
            if (privacyValues[i].equals(privacy))
                return i;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        onAddAlbumClick();
    }

    /**
     * Spinner adapter that puts a privacy icon beside each label and disables the password entry.
     */
    private static class PrivacyAdapter extends ArrayAdapter<String> {

        private static final int[] IMAGE_IDS = {R.drawable.ic_album_privacy_all, R.drawable.ic_album_privacy_me,
                R.drawable.ic_album_privacy_friends, R.drawable.ic_album_privacy_password};

        public PrivacyAdapter(Context context) {
            super(context, R.layout.item_my_album_create_privacy, R.id.text,
                    context.getResources().getStringArray(R.array.albums_privacy_items));
            setDropDownViewResource(R.layout.item_my_album_create_privacy_dropdown);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int position) {
            // Position 3, "password", cannot be chosen. Positions must stay within the four
            // privacy values for getPrivacyByIndex to return a string.
            return !getPrivacyByIndex(position).equals("password");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.text);
            // The icon goes on the left, taken from IMAGE_IDS at the same position as the label.
            textView.setCompoundDrawablesWithIntrinsicBounds(IMAGE_IDS[position], 0, 0, 0);
            return view;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setCompoundDrawablesWithIntrinsicBounds(IMAGE_IDS[position], 0, 0, 0);
            // Draws the disabled password entry greyed in the dropdown, matching isEnabled.
            textView.setEnabled(isEnabled(position));
            return view;
        }
    }

    /**
     * Parallax for the cover image: it moves at half the header's scroll speed.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int top = 0;
            // Only while the header (position 0) is on screen does its top offset count. Once it
            // scrolls away, top stays 0 and the cover returns to its resting place.
            if (firstVisibleItem == 0) {
                View firstChild = mListView.getChildAt(0);
                if (firstChild != null) {
                    top = firstChild.getTop();
                }
            }
            // For a header top of -100 px the cover shifts down by 50 px, lagging behind the list;
            // a positive top gives no shift.
            mCoverImageView.setTranslationY(top < 0 ? -top / 2 : 0);
        }
    }

    /**
     * Rows of four photo slots; when shift is 1, the first slot of row 0 holds the add button
     * instead of a photo.
     */
    private static class MyAdapter extends BaseListAdapter<MyAdapter.Holder> {

        private final View.OnClickListener addClickListener;
        private final ArrayList<Parcelable> photos;
        private final int shift;

        public MyAdapter(List<? extends Parcelable> photos, View.OnClickListener clickListener, boolean plusButton) {
            this.addClickListener = clickListener;
            // Copies the input so additions never touch the caller's list; getPhotos hands out
            // this internal list.
            this.photos = photos == null ? new ArrayList<Parcelable>() : new ArrayList<>(photos);
            this.shift = plusButton ? 1 : 0;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public Holder createViewHolder(Context context, int viewType, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_my_album_create_photos, parent, false);
            Holder holder = new Holder(view);
            // The click listener goes on the add layout's first child, so only that view starts
            // the add flow.
            holder.addLayout.getChildAt(0).setOnClickListener(addClickListener);
            return holder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindViewHolder(Context context, Holder holder, int position) {
            // Only row 0 with shift 1 shows the add layout, and its first image slot is hidden
            // there.
            holder.addLayout.setVisibility(position < shift ? View.VISIBLE : View.GONE);
            holder.images[0].setVisibility(position >= shift ? View.VISIBLE : View.GONE);

            // Slot index = row*4 + i - shift. With shift 1, row 0 maps slots to photos -1..2,
            // where -1 is the add slot and gets cleared, and row 1 maps them to photos 3..6.
            // Indices past the end are cleared too.
            final int offset = position * 4 - shift;
            for (int i = 0; i < 4; i++) {
                final int photoId = offset + i;
                Object url = photoId >= 0 && photoId < photos.size() ? photos.get(photoId) : null;
                FiledImageView imageView = holder.images[i];
                loadThumbnail(imageView, url);

            }
        }

        private void loadThumbnail(FiledImageView imageView, Object url) {
            // A Uri loads directly and a SafePhoto through its Uri. Any other value, including
            // null, clears the view so a recycled row shows no stale image.
            if (url instanceof Uri) {
                ImageUtils.loadThumbnail(imageView, (Uri) url, ImageUtils.THUMBNAIL_KIND_MINI);
            } else if (url instanceof SafePhoto) {
                Uri myUri = ((SafePhoto) url).getUri();
                ImageUtils.loadThumbnail(imageView, myUri, ImageUtils.THUMBNAIL_KIND_MINI);
            } else {
                ImageUtils.clearThumbnail(imageView);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Row count is the ceiling of (photos + shift) / 4; for 6 photos plus the add button,
            // 7 slots need 2 rows.
            int totalCount = photos.size() + shift;
            return totalCount % 4 == 0 ? totalCount / 4 : totalCount / 4 + 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int position) {
            // Rows are not clickable list items; taps come only from the add view's own listener.
            return false;
        }

        /**
         * Appends without notifying; callers call notifyDataSetChanged after a batch.
         */
        public void addPhoto(Parcelable uri) {
            photos.add(uri);
        }

        public ArrayList<Parcelable> getPhotos() {
            return photos;
        }

        protected static class Holder extends ViewHolder {

            /**
             * Four image slots and the add layout, found once by fixed ids and reused on every
             * bind.
             */
            public final AspectFiledImageView[] images = new AspectFiledImageView[4];
            public final ViewGroup addLayout;

            public Holder(View itemView) {
                super(itemView);
                images[0] = (AspectFiledImageView) findViewById(R.id.image1);
                images[1] = (AspectFiledImageView) findViewById(R.id.image2);
                images[2] = (AspectFiledImageView) findViewById(R.id.image3);
                images[3] = (AspectFiledImageView) findViewById(R.id.image4);
                addLayout = (ViewGroup) findViewById(R.id.add_layout);
            }
        }
    }

    /**
     * Sends the edited album to "photoalbum.edit" by aid, prefixing the location with "geo:" as a
     * tag.
     */
    private class UpdateAlbumRequest extends ApiRequest<Void> {

        public UpdateAlbumRequest(Album album) {
            super(
                    Method.GET,
                    "photoalbum.edit",
                    buildParams(
                            "aid", album.aid,
                            "name", album.title,
                            "description", album.description,
                            "privacy", album.privacy,
                            "tags", album.location == null ? null : "geo:" + album.location
                    ),
                    null
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void parseJson(String json) throws JSONException {
            // The response body is ignored; only success or failure matters.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void deliverResponse(Void response, boolean fromCache) {
            // The response can arrive after the fragment has detached, when there is no activity
            // to finish, so the body runs only while added.
            if (isAdded()) {
                dismissProgressDialog();
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("album", mAlbum));
                getActivity().finish();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            if (isAdded()) {
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.albums_save_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends "photoalbum.create" and parses the reply into the new Album, whose aid drives the
     * follow-up step.
     */
    private class CreateAlbumRequest extends ApiRequest<Album> {

        public CreateAlbumRequest(String name, String description, String privacy, String locationName) {
            super(
                    Method.GET,
                    "photoalbum.create",
                    buildParams(
                            "name", name,
                            "description", description,
                            "privacy", privacy,
                            "tags", locationName == null ? null : "geo:" + locationName
                    ),
                    null
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Album parseJson(String json) throws JSONException {
            return new Album(new JSONObject(json));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void deliverResponse(Album result, boolean fromCache) {
            // Skipped once the fragment is detached, since getActivity would then be null.
            if (!isAdded())
                return;
            dismissProgressDialog();
            // Create mode hands any collected photos to UploadService for the new album, and pick
            // mode returns the new aid under "selected_photo_album". Edit mode never gets here,
            // because edits use UpdateAlbumRequest.
            if (mMode == MODE_CREATE) {
                final ArrayList<Parcelable> photos = adapter.getPhotos();
                if (!photos.isEmpty()) {
                    UploadService.startPhotosToAlbumTask(getActivity(), result.aid, photos);
                }
                getActivity().setResult(Activity.RESULT_OK);
            } else if (mMode == MODE_PICK) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("selected_photo_album", result.aid));
            }
            getActivity().finish();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverError(VolleyError error) {
            // The base error handling runs first, then the toast, but only while the fragment is
            // still attached.
            super.deliverError(error);
            if (!isAdded())
                return;
            dismissProgressDialog();
            Toast.makeText(getActivity(), R.string.albums_create_error, Toast.LENGTH_LONG).show();
        }
    }
}
