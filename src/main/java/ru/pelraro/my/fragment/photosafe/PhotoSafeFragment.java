/*
 * Shows the user's safe photos as an expandable list of groups, grouped by day, week or month or
 * by location level, in a grid or list layout, and lets the user check photos to delete, publish
 * or add to an album. When the activity was started with ACTION_PICK, it instead returns the
 * checked photos as a result. Loading goes through LoaderManager: loadPhotos starts the loader
 * whose id is the current GroupMode ordinal, a PhotoGroupBaseLoader subclass queries the content
 * provider, and onLoadFinished passes the groups to updatePhotos, which builds or refills the grid
 * or list adapter. Checked photos live in mCheckedPhotos, keyed by database id, and the action
 * mode callbacks, the adapter listener and activity results create, fill and clear that map.
 * Scroll position and toggled groups saved in onSaveInstanceState are applied once, on the first
 * non-null load.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeGalleryActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeMapActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePickerActivity;
import ru.pelraro.my.adapter.photosafe.PhotoSafeGroupBaseAdapter;
import ru.pelraro.my.adapter.photosafe.PhotoSafeGroupGridAdapter;
import ru.pelraro.my.adapter.photosafe.PhotoSafeGroupListAdapter;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.photosafe.PhotoGroup;
import ru.pelraro.my.photosafe.PhotoGroupCity;
import ru.pelraro.my.photosafe.PhotoGroupCountry;
import ru.pelraro.my.photosafe.PhotoGroupDay;
import ru.pelraro.my.photosafe.PhotoGroupDistrict;
import ru.pelraro.my.photosafe.PhotoGroupMonth;
import ru.pelraro.my.photosafe.PhotoGroupRegion;
import ru.pelraro.my.photosafe.PhotoGroupWeek;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.upload.UploadService;
import ru.pelraro.my.ui.StickyListViewWrapper;
import ru.pelraro.my.util.AsyncTaskLoaderExt;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.SimpleActionModeCallback;
import ru.pelraro.my.util.Utils;

/**
 * Класс фрагмента фотосейфа.
 */
public class PhotoSafeFragment extends PhotoSafeChildFragment implements AlertDialogFragment.AlertDialogFragmentClickListener {

    /**
     * Log tag used by the delete paths below.
     */
    public static final String TAG = "PhotoSafeFragment";

    /**
     * Declaration order matters here: TITLE_IDS and BUTTON_IDS are indexed by ordinal, VALUES_DATE
     * and VALUES_LOCATION are ranges over that order, and loadPhotos uses the ordinal as the
     * loader id. A new constant needs an entry at the same position in both arrays and a case in
     * MyLoaderCallbacks.onCreateLoader.
     */
    public enum GroupMode {
        GROUP_DATE_DAY,
        GROUP_DATE_WEEK,
        GROUP_DATE_MONTH,
        GROUP_LOCATION_COUNTRY,
        GROUP_LOCATION_REGION,
        GROUP_LOCATION_CITY,
        GROUP_LOCATION_DISTRICT;

        /**
         * Cached copy of values(), used to map an ordinal (a loader id or a button index) back to
         * a constant without allocating a new array each time.
         */
        public static final GroupMode VALUES[] = values();
        /**
         * EnumSet.range includes both ends, so this holds DAY, WEEK and MONTH only while those
         * three are declared next to each other; the location range below relies on the same rule.
         */
        public static final EnumSet<GroupMode> VALUES_DATE = EnumSet.range(GROUP_DATE_DAY, GROUP_DATE_MONTH);
        public static final EnumSet<GroupMode> VALUES_LOCATION = EnumSet.range(GROUP_LOCATION_COUNTRY, GROUP_LOCATION_DISTRICT);

        /**
         * Title string for the group button, one per constant in declaration order; getTitleId
         * reads it by ordinal.
         */
        private static final int TITLE_IDS[] = {
                R.string.photosafe_group_days,
                R.string.photosafe_group_weeks,
                R.string.photosafe_group_months,
                R.string.photosafe_group_country,
                R.string.photosafe_group_region,
                R.string.photosafe_group_city,
                R.string.photosafe_group_district
        };

        /**
         * Popup button id for each constant, in declaration order; getByButtonId maps an index in
         * this array back to VALUES.
         */
        public static final int BUTTON_IDS[] = {
                R.id.day_button,
                R.id.week_button,
                R.id.month_button,
                R.id.country_button,
                R.id.region_button,
                R.id.city_button,
                R.id.district_button
        };

        /**
         * Linear search over the ids, for example R.id.city_button sits at index 5, so
         * GROUP_LOCATION_CITY is returned. An id that is not in the table gives null.
         */
        public static GroupMode getByButtonId(int buttonId) {
            for (int i = 0; i < BUTTON_IDS.length; i++) {
                if (BUTTON_IDS[i] == buttonId) {
                    return VALUES[i];
                }
            }
            return null;
        }

        /**
         * A null mode gets the generic group title, so the action bar button still has text before
         * any mode is stored.
         */
        public static int getTitleId(GroupMode groupMode) {
            return groupMode == null ? R.string.photosafe_group_title : TITLE_IDS[groupMode.ordinal()];
        }

        /**
         * EnumSet.contains(null) is false, so a null mode counts as neither date nor location, and
         * the popup then opens with neither tab clicked.
         */
        public static boolean isDate(GroupMode groupMode) {
            return VALUES_DATE.contains(groupMode);
        }

        public static boolean isLocation(GroupMode groupMode) {
            return VALUES_LOCATION.contains(groupMode);
        }
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_CHECKED_PHOTOS = Utils.formatExtra(PhotoSafeFragment.class, "CHECKED_PHOTOS");
    private static final String EXTRA_VIEW_MODE = Utils.formatExtra(PhotoSafeFragment.class, "VIEW_MODE");
    private static final String EXTRA_SCROLL_POSITION = Utils.formatExtra(PhotoSafeFragment.class, "SCROLL_POSITION");
    private static final String EXTRA_SCROLL_OFFSET = Utils.formatExtra(PhotoSafeFragment.class, "SCROLL_OFFSET");
    private static final String EXTRA_TOGGLED_GROUPS = Utils.formatExtra(PhotoSafeFragment.class, "TOGGLED_GROUPS");
    /**
     * Remote deletes go out in requests of at most this many pids each; see onDialogButtonClick.
     */
    private static final int DELETE_PHOTOS_BATCH_SIZE = 100;

    /**
     * Controls only the bottom bar with the album and publish buttons; see setVisibilityMode.
     */
    private enum VisibilityMode {
        VISIBILITY_NORMAL,
        VISIBILITY_ACTION_MODE,
    }

    /**
     * In grid mode every group is expanded, while in list mode groups stay collapsed unless saved
     * state expands them; a null viewMode field is read as grid by getViewMode.
     */
    public enum ViewMode {
        VIEW_GRID,
        VIEW_LIST,
    }

    /**
     * Selected photos keyed by SafePhoto.dbId. Null means no selection is active, and onResume
     * takes a non-null map as the signal to reopen action mode; each callback's
     * onDestroyActionMode sets it back to null.
     */
    private Map<Long, SafePhoto> mCheckedPhotos;
    private View bottomLayout;
    private Button addToAlbumButton;
    private Button publishButton;

    private View emptyLayout;

    private ProgressBar progressBar;
    private StickyListViewWrapper listWrapper;
    private ViewMode viewMode;
    private GroupMode groupMode;

    /**
     * True when the hosting activity was started with ACTION_PICK. The fragment then returns the
     * checked photos to the caller instead of deleting, publishing or adding them to an album.
     */
    private boolean pickerMode;
    /**
     * The running action mode, set in each callback's onCreateActionMode and cleared before or
     * during its end; AdapterListener.isInActionMode reports whether it is non-null.
     */
    private ActionMode actionMode;

    /**
     * Scroll state read from a saved bundle, applied once in updatePhotos and then reset to zero.
     */
    private int mSavedScrollPosition, mSavedScrollOffset;
    /**
     * Group indexes saved as toggled: the expanded groups in list mode and the collapsed groups in
     * grid mode (see onSaveInstanceState).
     */
    private Set<Integer> mSavedToggledGroups;
    /**
     * Makes loadPhotos run from onResume only on the first resume of this instance, not each time
     * the screen comes back.
     */
    private boolean mIsLoadedOnResume;
    /**
     * Becomes true once saved scroll and group state has been applied, so later reloads leave the
     * user's current position alone.
     */
    private boolean mIsSavedStateApplied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The picker flag is read from the activity intent once; it decides which action mode
        // callback is used and whether the bottom bar can appear.
        pickerMode = Intent.ACTION_PICK.equals(getActivity().getIntent().getAction());
        if (savedInstanceState != null) {
            // Rebuilds the map keyed by dbId from the saved list. When no list was saved (see
            // onSaveInstanceState), mCheckedPhotos stays null and no selection is restored.
            ArrayList<SafePhoto> checkedPhotos = savedInstanceState.getParcelableArrayList(EXTRA_CHECKED_PHOTOS);
            if (checkedPhotos != null) {
                mCheckedPhotos = new HashMap<>(checkedPhotos.size());
                for (SafePhoto photo : checkedPhotos) {
                    mCheckedPhotos.put(photo.dbId, photo);
                }
            }
            // Null when nothing was saved; getViewMode then falls back to grid.
            viewMode = (ViewMode) savedInstanceState.getSerializable(EXTRA_VIEW_MODE);
            mSavedScrollPosition = savedInstanceState.getInt(EXTRA_SCROLL_POSITION);
            mSavedScrollOffset = savedInstanceState.getInt(EXTRA_SCROLL_OFFSET);
            // The key is present only if the list had an adapter at save time; otherwise
            // mSavedToggledGroups stays null and groups get their default state.
            if (savedInstanceState.containsKey(EXTRA_TOGGLED_GROUPS)) {
                mSavedToggledGroups = new HashSet<>(savedInstanceState.getIntegerArrayList(EXTRA_TOGGLED_GROUPS));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Checked photos are written only when Utils.needsTransactionTooLargeExWorkaround()
        // returns false; otherwise the selection is not carried over a recreate.
        if (mCheckedPhotos != null && !Utils.needsTransactionTooLargeExWorkaround()) {
            outState.putParcelableArrayList(EXTRA_CHECKED_PHOTOS, new ArrayList<>(mCheckedPhotos.values()));
        }
        if (viewMode != null) {
            outState.putSerializable(EXTRA_VIEW_MODE, viewMode);
        }

        final ExpandableListView listView = listWrapper.getListView();
        // Scroll state is the first visible flat position plus the top pixel of its view, which is
        // negative when the view is partly scrolled off; setSelectionFromTop in updatePhotos takes
        // the same pair.
        outState.putInt(EXTRA_SCROLL_POSITION, listView.getFirstVisiblePosition());
        View itemView = listView.getChildAt(0);
        outState.putInt(EXTRA_SCROLL_OFFSET, itemView == null ? 0 : itemView.getTop());

        if (listView.getAdapter() != null) {
            ExpandableListAdapter adapter = listWrapper.getAdapter();
            ViewMode viewMode = getViewMode();
            ArrayList<Integer> groups = new ArrayList<>();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                // Compares two booleans, so list mode records expanded groups and grid mode
                // records collapsed ones, that is, the groups that differ from the mode's default.
                // Example: grid with groups 0 to 3 and only group 2 collapsed gives false == false
                // for group 2 alone, so [2] is saved.
                if (viewMode == ViewMode.VIEW_LIST == listView.isGroupExpanded(i)) {
                    groups.add(i);
                }
            }
            outState.putIntegerArrayList(EXTRA_TOGGLED_GROUPS, groups);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume starts the load; later resumes only restore the action mode state
        // below.
        if (!mIsLoadedOnResume) {
            mIsLoadedOnResume = true;
            // With the photo safe turned off in preferences, no loader is started at all.
            if (PrefUtils.isPhotoSafeEnabled()) {
                loadPhotos();
            }
        }
        // A selection kept across a pause, or picker mode, reopens action mode; picker mode always
        // runs inside action mode, even with nothing checked.
        if ((mCheckedPhotos == null) && !pickerMode) {
            hideActionMode();
        } else {
            ensureActionMode();
        }
    }

    @Override
    public void onPause() {
        // hideActionMode ends action mode and its onDestroyActionMode nulls the map, so the map is
        // saved here and put back so that onResume can reopen action mode with the same selection.
        // Because hideActionMode nulls actionMode before finishing, the picker callback does not
        // treat this as the user closing it and does not finish the activity.
        Map<Long, SafePhoto> checkedPhotos = mCheckedPhotos;
        hideActionMode(); // clears mCheckedPhotos
        mCheckedPhotos = checkedPhotos;

        super.onPause();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an action bar the group selector is never installed and the group mode can only
        // come from preferences.
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The custom view is expected to be a Button, which is cast below; its text shows the
        // current group mode.
        actionBar.setCustomView(R.layout.actionbar_spinner);

        final Button button = (Button) actionBar.getCustomView();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View contentView = inflater.inflate(R.layout.photosafe_group_popup, null);

                final PopupWindow popupWindow = new PopupWindow(getActivity());
                popupWindow.setContentView(contentView);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                // Passing -v.getLeft() as the x offset aligns the popup with the left edge of the
                // button's parent instead of the button itself.
                popupWindow.showAsDropDown(v, -v.getLeft(), 0);

                final View dateLayout = contentView.findViewById(R.id.date_layout);
                final View locationLayout = contentView.findViewById(R.id.location_layout);
                final ToggleButton dateButton = (ToggleButton) contentView.findViewById(R.id.date_button);
                final ToggleButton locationButton = (ToggleButton) contentView.findViewById(R.id.location_button);

                // The two toggles behave as tabs: each one shows its own panel, hides the other
                // and sets both checked states to match.
                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateLayout.setVisibility(View.VISIBLE);
                        dateButton.setChecked(true);

                        locationLayout.setVisibility(View.GONE);
                        locationButton.setChecked(false);
                    }
                });
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateLayout.setVisibility(View.GONE);
                        dateButton.setChecked(false);

                        locationLayout.setVisibility(View.VISIBLE);
                        locationButton.setChecked(true);
                    }
                });

                // Opens the tab that holds the current mode; performClick runs the listeners set
                // above. With a null mode neither tab is clicked.
                GroupMode groupMode = getGroupMode();
                if (GroupMode.isDate(groupMode)) {
                    dateButton.performClick();
                } else if (GroupMode.isLocation(groupMode)) {
                    locationButton.performClick();
                }

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One listener serves all seven mode buttons, mapping the clicked view's
                        // id through BUTTON_IDS. The mode is stored in the field and preferences,
                        // photos reload with that mode's loader, the button title is updated and
                        // the popup closes.
                        GroupMode groupMode = GroupMode.getByButtonId(view.getId());
                        PhotoSafeFragment.this.setGroupMode(groupMode);
                        PhotoSafeFragment.this.loadPhotos();
                        updateGroupButtonText(button);
                        popupWindow.dismiss();
                    }
                };

                for (int buttonId : GroupMode.BUTTON_IDS) {
                    contentView.findViewById(buttonId).setOnClickListener(listener);
                }
            }
        });
        // Sets the initial title from the stored or preferred group mode.
        updateGroupButtonText(button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_photosafe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are used by later methods; setVisibilityMode needs bottomLayout and both
        // buttons, so it runs only after they are found.
        listWrapper = (StickyListViewWrapper) view.findViewById(R.id.sticky_list_wrapper);
        emptyLayout = view.findViewById(R.id.empty_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        bottomLayout = view.findViewById(R.id.bottom_layout);
        addToAlbumButton = (Button) view.findViewById(R.id.add_to_album_button);
        publishButton = (Button) view.findViewById(R.id.publish_button);
        setVisibilityMode(VisibilityMode.VISIBILITY_NORMAL);
    }

    @Override
    public boolean onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 235 is the request code PublishListener uses for the post screen. On success the
            // selection is dropped, the bottom bar is hidden and the adapter redraws without
            // checkmarks.
            case 235:
                if (resultCode == Activity.RESULT_OK) {
                    mCheckedPhotos = null;
                    setVisibilityMode(VisibilityMode.VISIBILITY_NORMAL);
                    PhotoSafeGroupBaseAdapter adapter = getCurrentAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // 255 is the request code AddToAlbumListener uses. The chosen album name comes back in
            // the result, and the checked photos are handed to UploadService for that album before
            // the selection is cleared.
            case 255:
                if (resultCode == Activity.RESULT_OK) {
                    String albumName = data.getStringExtra("selected_photo_album");
                    ArrayList<SafePhoto> photosList = new ArrayList<>(mCheckedPhotos.values());
                    UploadService.startPhotosToAlbumTask(getActivity(), albumName, photosList);
                    mCheckedPhotos = null;
                    setVisibilityMode(VisibilityMode.VISIBILITY_NORMAL);
                    PhotoSafeGroupBaseAdapter adapter = getCurrentAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The bottom bar appears only in action mode outside picker mode. The button listeners are
     * attached only while the bar is shown and set to null in every other case.
     */
    private void setVisibilityMode(VisibilityMode mode) {
        switch (mode) {
            case VISIBILITY_NORMAL:
                bottomLayout.setVisibility(View.GONE);
                addToAlbumButton.setOnClickListener(null);
                publishButton.setOnClickListener(null);
                break;
            case VISIBILITY_ACTION_MODE:
                if (pickerMode) {
                    bottomLayout.setVisibility(View.GONE);
                    addToAlbumButton.setOnClickListener(null);
                    publishButton.setOnClickListener(null);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    addToAlbumButton.setOnClickListener(new AddToAlbumListener());
                    publishButton.setOnClickListener(new PublishListener());
                }
            default:
                break;
        }
    }

    /**
     * Hides the menu item for the layout already in use, so the menu offers only the other one;
     * onOptionsItemSelected invalidates the menu so this runs again after a switch.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fr_photosafe, menu);
        switch (getViewMode()) {
            case VIEW_GRID:
                MenuItem gridItem = menu.findItem(R.id.menu_grid);
                gridItem.setVisible(false);
                break;
            case VIEW_LIST:
                MenuItem listItem = menu.findItem(R.id.menu_list);
                listItem.setVisible(false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // loadPhotos first clears the adapter, and initLoader for the unchanged mode reuses
            // the existing loader, whose data goes to updatePhotos again, which then builds an
            // adapter of the new class.
            case R.id.menu_grid:
                viewMode = ViewMode.VIEW_GRID;
                getActivity().invalidateOptionsMenu();
                loadPhotos();
                return true;
            case R.id.menu_list:
                viewMode = ViewMode.VIEW_LIST;
                getActivity().invalidateOptionsMenu();
                loadPhotos();
                return true;
            // The map and upload screens are opened without a result.
            case R.id.menu_map:
                Intent mapIntent = new Intent(getActivity(), PhotoSafeMapActivity.class);
                startActivity(mapIntent);
                return true;
            case R.id.menu_upload:
                Intent i = new Intent(getActivity(), PhotoSafePickerActivity.class);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public CharSequence getTitle() {
        return getActivity().getString(R.string.photosafe_title);
    }

    /**
     * A null map means nothing is checked.
     */
    private boolean isPhotoChecked(long photoId) {
        return mCheckedPhotos != null && mCheckedPhotos.containsKey(photoId);
    }

    /**
     * Does nothing while mCheckedPhotos is null; AdapterListener.setChecked creates the map before
     * calling this.
     */
    public void setPhotoChecked(SafePhoto photo, boolean checked) {
        if (mCheckedPhotos != null) {
            if (checked) {
                mCheckedPhotos.put(photo.dbId, photo);
            } else {
                mCheckedPhotos.remove(photo.dbId);
            }
        }
    }

    /**
     * Resets the list to its loading state, destroys the loaders of every other mode so only one
     * stays registered, then starts or reuses the loader whose id is the current mode's ordinal;
     * for example GROUP_DATE_WEEK uses id 1. MyLoaderCallbacks.onCreateLoader maps that id back to
     * a mode.
     */
    private void loadPhotos() {
        updatePhotos(null);

        LoaderManager loaderManager = getLoaderManager();
        GroupMode groupMode = getGroupMode();
        for (GroupMode mode : GroupMode.VALUES) {
            if (mode != groupMode) {
                loaderManager.destroyLoader(mode.ordinal());
            }
        }
        // initLoader reuses an existing loader with this id, so a result it already holds can be
        // delivered without a new query.
        loaderManager.initLoader(groupMode.ordinal(), null, new MyLoaderCallbacks());
    }

    /**
     * The title shows the number of checked photos, for example "3". In picker mode a count of
     * zero shows a prompt string instead of "0".
     */
    private void updateActionMode() {
        if (actionMode != null) {
            if (pickerMode) {
                int size = mCheckedPhotos != null ? mCheckedPhotos.size() : 0;
                String title;
                if (size == 0) {
                    title = getString(R.string.photosafe_picker_title);
                } else {
                    title = Integer.toString(size);
                }
                actionMode.setTitle(title);
            } else {
                int size = mCheckedPhotos != null ? mCheckedPhotos.size() : 0;
                actionMode.setTitle(Integer.toString(size));
            }
        }
    }

    /**
     * A null adapter means loading: the list is hidden and the progress bar is shown, and a
     * non-null adapter does the reverse. Dividers are reapplied on every call because their
     * drawable depends on the view mode.
     */
    private void setListAdapter(StickyListViewWrapper listView, ExpandableListAdapter adapter) {

        // Skips setAdapter when the same instance is passed again.
        if (listView.getAdapter() != adapter) {
            listView.setAdapter(adapter);
        }

        listView.setVisibility(adapter == null ? View.GONE : View.VISIBLE);

        ViewMode viewMode = getViewMode();
        Resources res = getResources();
        listView.getListView().setDivider(res.getDrawable(viewMode == ViewMode.VIEW_GRID ? R.drawable.divider_photosafe_grid : R.drawable.divider_photosafe_list));
        // A zero color makes child dividers transparent, so only group dividers are visible; the 1
        // dp height below applies to both kinds.
        listView.getListView().setChildDivider(new ColorDrawable(0));
        listView.getListView().setDividerHeight((int) Utils.dpToPx(getActivity(), 1));

        progressBar.setVisibility(adapter == null ? View.VISIBLE : View.GONE);

        updateEmptyLayout(adapter);
    }

    private void updateEmptyLayout(ExpandableListAdapter adapter) {
        // The empty layout shows only for a loaded adapter with zero groups; while loading (null
        // adapter) it stays hidden.
        emptyLayout.setVisibility(adapter != null && adapter.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Null groups put the list back into the loading state. Otherwise the current adapter is kept
     * if it already has the class for the view mode and is just given the new groups, else a new
     * adapter replaces it; group expansion and the saved scroll position are applied after that.
     */
    private void updatePhotos(List<PhotoGroup> photoGroups) {
        if (photoGroups == null) {
            setListAdapter(listWrapper, null);
        } else {
            progressBar.setVisibility(View.GONE);

            ExpandableListView listView = listWrapper.getListView();
            PhotoSafeGroupBaseAdapter adapter;
            ViewMode viewMode = getViewMode();
            switch (viewMode) {
                case VIEW_GRID:
                    // After loadPhotos the wrapper has no adapter, and null fails the instanceof
                    // test, so a new grid adapter is built.
                    adapter = (PhotoSafeGroupBaseAdapter) listWrapper.getAdapter();
                    if (!(adapter instanceof PhotoSafeGroupGridAdapter)) {
                        adapter = new PhotoSafeGroupGridAdapter(getActivity(), photoGroups, new AdapterListener());
                        setListAdapter(listWrapper, adapter);
                    } else {
                        adapter.setGroups(photoGroups);
                        adapter.notifyDataSetChanged();
                        updateEmptyLayout(adapter);
                    }
                    // Раскрываем все группы, кроме свернутых сохраненным способом
                    if (!mIsSavedStateApplied && mSavedToggledGroups != null) {
                        // Saved grid state lists the collapsed groups, so every index not in the
                        // set is expanded; for example a saved {2} with 4 groups expands 0, 1 and
                        // 3.
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            if (!mSavedToggledGroups.contains(i)) {
                                listView.expandGroup(i);
                            }
                        }
                    } else {
                        // Раскрываем все группы, всегда
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            // Groups added by a reload are expanded too, since grid mode keeps
                            // every group open.
                            if (!listView.isGroupExpanded(i)) {
                                listView.expandGroup(i);
                            }
                        }
                    }
                    break;
                case VIEW_LIST:
                    // Same reuse rule as grid mode, but for the list adapter class.
                    adapter = (PhotoSafeGroupBaseAdapter) listWrapper.getAdapter();
                    if (!(adapter instanceof PhotoSafeGroupListAdapter)) {
                        adapter = new PhotoSafeGroupListAdapter(getActivity(), photoGroups, new AdapterListener());
                        setListAdapter(listWrapper, adapter);
                    } else {
                        adapter.setGroups(photoGroups);
                        adapter.notifyDataSetChanged();
                        updateEmptyLayout(adapter);
                    }
                    // Раскрываем только группы, раскрытые сохраненным способом
                    if (!mIsSavedStateApplied && mSavedToggledGroups != null) {
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            // Saved list state lists the expanded groups; all other groups keep
                            // the collapsed default.
                            if (mSavedToggledGroups.contains(i)) {
                                listView.expandGroup(i);
                            }
                        }
                    }
                    break;
                default:
                    // No ViewMode constant reaches this branch today; a new constant would fail
                    // here until it gets its own case.
                    throw new IllegalStateException("Unsupported view mode: " + viewMode.toString());
            }
            // Runs only on the first non-null delivery. The saved fields are then cleared, so
            // later reloads after a mode change or a data change keep the current position.
            if (!mIsSavedStateApplied) {
                // Applied after groups are expanded, because flat positions in an expandable list
                // depend on which groups are open.
                listWrapper.getListView().setSelectionFromTop(mSavedScrollPosition, mSavedScrollOffset);
                mSavedScrollPosition = 0;
                mSavedScrollOffset = 0;
                mSavedToggledGroups = null;
                mIsSavedStateApplied = true;
            }
        }
    }

    private void updateGroupButtonText(Button button) {
        button.setText(GroupMode.getTitleId(getGroupMode()));
    }

    /**
     * Reads the preference only while the field is null; setGroupMode then keeps the field and the
     * preference in step.
     */
    private GroupMode getGroupMode() {
        if (groupMode == null) {
            groupMode = PrefUtils.getPhotoSafeGroupMode();
        }
        return groupMode;
    }

    private void setGroupMode(GroupMode groupMode) {
        this.groupMode = groupMode;
        PrefUtils.setPhotoSafeGroupMode(groupMode);
    }

    private ViewMode getViewMode() {
        // Grid is the default whenever no view mode was chosen or restored.
        return viewMode == null ? ViewMode.VIEW_GRID : viewMode;
    }

    /**
     * Both branches return the wrapper's adapter cast to the base class; the result is null while
     * no adapter is set.
     */
    private PhotoSafeGroupBaseAdapter getCurrentAdapter() {
        ViewMode viewMode = getViewMode();
        switch (viewMode) {
            case VIEW_GRID:
                return (PhotoSafeGroupBaseAdapter) listWrapper.getAdapter();
            case VIEW_LIST:
                return (PhotoSafeGroupBaseAdapter) listWrapper.getAdapter();
            default:
                throw new IllegalStateException("Unsupported view mode: " + viewMode.toString());
        }
    }

    /**
     * The field is assigned by the callback's onCreateActionMode, not from the return value of
     * startActionMode.
     */
    private void ensureActionMode() {
        if (actionMode == null) {
            getActivity().startActionMode(pickerMode ? new ActionModeCallbackPicker() : new ActionModeCallbackDefault());
        }
    }

    /**
     * Clears the field before finish so that the picker callback's onDestroyActionMode can tell
     * this close apart from one made by the user and leaves the activity open.
     */
    private void hideActionMode() {
        if (actionMode != null) {
            final ActionMode currentActionMode = actionMode;
            actionMode = null;
            currentActionMode.finish();
        }
    }

    /**
     * 12 is the dialog id set in deletePhotos; only a positive answer deletes anything.
     */
    @Override
    public void onDialogButtonClick(int requestCode, int which) {
        switch (requestCode) {
            case 12:
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    RequestQueue queue = VolleySingleton.getRequestQueue();
                    ArrayList<SafePhoto> localPhotos = new ArrayList<>();
                    ArrayList<SafePhoto> remotePhotos = new ArrayList<>();
                    for (SafePhoto photo : mCheckedPhotos.values()) {
                        // Photos with an empty pid exist only locally and are removed from the
                        // content provider; photos with a pid are deleted on the server.
                        if (TextUtils.isEmpty(photo.pid)) {
                            localPhotos.add(photo);
                        } else {
                            remotePhotos.add(photo);
                        }
                    }

                    ArrayList<SafePhoto> photoBatch = new ArrayList<>();
                    for (int i = 0; i < remotePhotos.size(); i++) {
                        SafePhoto photo = remotePhotos.get(i);
                        photoBatch.add(photo);
                        // A request is sent when the batch reaches DELETE_PHOTOS_BATCH_SIZE or at
                        // the last photo, for example 250 remote photos go out as requests of 100,
                        // 100 and 50. An empty remote list sends nothing.
                        if (photoBatch.size() == DELETE_PHOTOS_BATCH_SIZE || i == remotePhotos.size() - 1) {
                            DeleteRequest request = new DeleteRequest(getPids(photoBatch));
                            queue.add(request);
                            photoBatch = new ArrayList<>();
                        }
                    }

                    if (!localPhotos.isEmpty()) {
                        DebugLog.d(TAG, "Deleting local photos: " + localPhotos.size());
                        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
                        // A local broadcast with the list goes out first, then the rows are
                        // deleted on a background task.
                        localBroadcast.sendBroadcast(new Intent("ru.pelraro.my.ps_cancel_upload").putParcelableArrayListExtra("photos_list", localPhotos));
                        DeleteLocalPhotosTask task = new DeleteLocalPhotosTask();
                        task.executeParallelNonBlocking(localPhotos);
                    }
                    // Ends action mode, which clears the selection; server responses arrive later
                    // and only errors are reported to the user.
                    hideActionMode();
                }
        }
    }

    /**
     * Puts a comma after each pid to form the single pids parameter, for example "a,b," for pids a
     * and b.
     */
    private String getPids(ArrayList<SafePhoto> photos) {
        StringBuilder sb = new StringBuilder();
        for (SafePhoto photo : photos) {
            sb.append(photo.pid).append(',');
        }
        return sb.toString();
    }

    /**
     * Static, so it holds no reference to the fragment; the resolver comes from the application
     * instance and is fetched once when the class is initialized.
     */
    private static class DeleteLocalPhotosTask extends AsyncTask<ArrayList<SafePhoto>, Void, Void> {
        private static ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();

        @Override
        protected Void doInBackground(ArrayList<SafePhoto>... params) {
            for (SafePhoto photo : params[0]) {
                // Deletes one row per photo, matched on its local_id column.
                resolver.delete(MyContract.SafePhoto.CONTENT_URI, "local_id=?", new String[]{Long.toString(photo.localId)});
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * An inner class rather than a static one, so deliverError can reach getActivity to show a
     * toast.
     */
    private class DeleteRequest extends ApiRequest<ArrayList<String>> {

        public DeleteRequest(String pids) {
            // A GET request whose only parameter is the pids string from getPids.
            super(Method.GET, "photosafe.delete", buildParams("pids", pids), null, null);
        }

        @Override
        protected ArrayList<String> parseJson(String json) throws JSONException {
            ArrayList<String> deleted = new ArrayList<>();
            JSONObject result = new JSONObject(json).getJSONObject("detail");

            JSONArray array = result.getJSONArray("process_error");
            addToDeletedArray(deleted, array);

            array = result.getJSONArray("not_found");
            addToDeletedArray(deleted, array);

            array = result.getJSONArray("deleted");
            addToDeletedArray(deleted, array);

            return deleted;
        }

        private void addToDeletedArray(ArrayList<String> deleted, JSONArray array) throws JSONException {
            for (int i = 0; i < array.length(); i++) {
                // The cast expects each entry to be a JSON string; any other type throws
                // ClassCastException.
                String pid = (String) array.get(i);
                deleted.add(pid);
            }
        }

        @Override
        protected void deliverResponse(ArrayList<String> deletedPids, boolean fromCache) {

        }

        @Override
        public void deliverError(VolleyError volleyError) {
            // The raw error body, if there is one, is logged; without a network response the log
            // shows null.
            String error = null;
            if ((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) {
                error = new String(volleyError.networkResponse.data);
            }
            DebugLog.e(TAG, "Error deleting photos: " + error);
            Toast.makeText(getActivity(), R.string.photosafe_error_delete, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The adapters use this to read and change the selection, to check whether action mode is
     * running, and to open a tapped photo.
     */
    private class AdapterListener implements PhotoSafeGroupBaseAdapter.PhotoSafeGroupAdapterListener {

        @Override
        public boolean isChecked(long photoId) {
            return isPhotoChecked(photoId);
        }

        @Override
        public void setChecked(SafePhoto photo, boolean checked) {
            // The first check creates the map, which starts the selection; ensureActionMode then
            // opens action mode if needed and the title is updated with the new count.
            if (mCheckedPhotos == null) {
                mCheckedPhotos = new HashMap<>();
            }
            setPhotoChecked(photo, checked);
            ensureActionMode();

            updateActionMode();
        }

        @Override
        public boolean isInActionMode() {
            return actionMode != null;
        }

        @Override
        public void onClick(SafePhoto photo, ArrayList<SafePhoto> photos) {
            // Opens the gallery on the tapped photo, passing its dbId and the photos of its group.
            Intent intent = new Intent(getActivity(), PhotoSafeGalleryActivity.class);
            intent.putExtra("image_uri", photo.dbId);
            intent.putExtra("photo_group", photos);
            startActivity(intent);
        }
    }

    private class ActionModeCallbackDefault extends SimpleActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored here because ensureActionMode does not keep the return value of
            // startActionMode.
            actionMode = mode;

            mode.getMenuInflater().inflate(R.menu.fr_photosafe_actionmode_default, menu);

            updateActionMode();

            setVisibilityMode(VisibilityMode.VISIBILITY_ACTION_MODE);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Deleting needs at least one checked photo; otherwise only a toast is shown.
                    if (mCheckedPhotos != null && !mCheckedPhotos.isEmpty()) {
                        deletePhotos();
                    } else {
                        Toast.makeText(getActivity(), R.string.photosafe_nothing_selected, Toast.LENGTH_LONG).show();
                    }
                    return true;
            }
            return super.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Any end of action mode, whether by the user or by hideActionMode, drops the
            // selection and hides the bottom bar; notifyDataSetChanged then redraws the cells
            // without checkmarks.
            actionMode = null;
            mCheckedPhotos = null;

            setVisibilityMode(VisibilityMode.VISIBILITY_NORMAL);
            PhotoSafeGroupBaseAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void deletePhotos() {
        // Asks for confirmation, and the answer arrives in onDialogButtonClick under id 12. The
        // message depends on the count: exactly 1 gives the single-photo text, any other count the
        // plural one.
        int resId = mCheckedPhotos.size() == 1 ? R.string.deleting_msg_1_photo : R.string.deleting_msg_several_photos;
        new AlertDialogFragment.Builder().setMessage(resId)
                .setId(12)
                .setPositiveButton(R.string.yes_i_want)
                .setNegativeButton(R.string.no)
                .show(this);
    }

    private class ActionModeCallbackPicker extends SimpleActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;

            mode.getMenuInflater().inflate(R.menu.fr_photosafe_actionmode_picker, menu);

            updateActionMode();

            setVisibilityMode(VisibilityMode.VISIBILITY_ACTION_MODE);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_done:
                    if (mCheckedPhotos == null || mCheckedPhotos.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.photosafe_nothing_selected, Toast.LENGTH_LONG).show();
                    } else {
                        Intent data = new Intent();
                        // The result carries the checked photos under "photos_list" and the
                        // activity is finished so the caller receives it.
                        data.putExtra("photos_list", new ArrayList<SafePhoto>(mCheckedPhotos.values()));
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                    return true;
            }
            return super.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // In picker mode, closing the action mode by the user closes the activity. A result is
            // set only when Done was used with photos checked.
            boolean closedByUser = actionMode != null;
            // Cleared after closedByUser is read, so that test sees the value set when action mode
            // began.
            actionMode = null;
            mCheckedPhotos = null;

            if (closedByUser) {
                getActivity().finish();
            }
        }
    }

    private static class PhotoGroupDayLoader extends PhotoGroupBaseLoader {

        private PhotoGroupDayLoader(Context context) {
            super(context, PhotoGroupDay.CONTENT_URI, PhotoGroupDay.PROJECTION, "creation_date desc");
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupDay(cursor);
        }
    }

    private static class PhotoGroupWeekLoader extends PhotoGroupBaseLoader {

        private PhotoGroupWeekLoader(Context context) {
            super(context, PhotoGroupWeek.CONTENT_URI, PhotoGroupWeek.PROJECTION, "creation_date desc");
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupWeek(cursor);
        }
    }

    private static class PhotoGroupMonthLoader extends PhotoGroupBaseLoader {

        private PhotoGroupMonthLoader(Context context) {
            super(context, PhotoGroupMonth.CONTENT_URI, PhotoGroupMonth.PROJECTION, "creation_date desc");
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupMonth(cursor);
        }
    }

    private static class PhotoGroupCountryLoader extends PhotoGroupBaseLoader {

        private PhotoGroupCountryLoader(Context context) {
            super(context, PhotoGroupCountry.CONTENT_URI, PhotoGroupCountry.PROJECTION, null);
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupCountry(cursor);
        }
    }

    private static class PhotoGroupRegionLoader extends PhotoGroupBaseLoader {

        private PhotoGroupRegionLoader(Context context) {
            super(context, PhotoGroupRegion.CONTENT_URI, PhotoGroupRegion.PROJECTION, null);
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupRegion(cursor);
        }
    }

    private static class PhotoGroupCityLoader extends PhotoGroupBaseLoader {

        private PhotoGroupCityLoader(Context context) {
            super(context, PhotoGroupCity.CONTENT_URI, PhotoGroupCity.PROJECTION, null);
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupCity(cursor);
        }
    }

    private static class PhotoGroupDistrictLoader extends PhotoGroupBaseLoader {

        private PhotoGroupDistrictLoader(Context context) {
            super(context, PhotoGroupDistrict.CONTENT_URI, PhotoGroupDistrict.PROJECTION, null);
        }

        @Override
        protected PhotoGroup createPhotoGroup(Cursor cursor) {
            return new PhotoGroupDistrict(cursor);
        }
    }

    /**
     * Each subclass supplies a URI, a projection and a sort order and turns one cursor row into
     * one PhotoGroup; the query and cursor handling live only here.
     */
    private static abstract class PhotoGroupBaseLoader extends AsyncTaskLoaderExt<List<PhotoGroup>> {

        private final Uri uri;
        private final String[] projection;
        private final String sort;

        abstract protected PhotoGroup createPhotoGroup(Cursor cursor);

        private PhotoGroupBaseLoader(Context context, Uri uri, String[] projection, String sort) {
            super(context, uri);
            this.uri = uri;
            this.projection = projection;
            this.sort = sort;
            // AsyncTaskLoader waits at least 500 ms between loads of this loader.
            setUpdateThrottle(500);
        }

        @Override
        public final List<PhotoGroup> loadInBackground() {
            // Only rows whose state is at or above the INDEXED ordinal are loaded, so this filter
            // depends on the declaration order of SafePhotoState.
            Cursor cursor = getContext().getContentResolver().query(uri, projection, "state >= ?",
                    new String[]{Integer.toString(SafePhoto.SafePhotoState.INDEXED.ordinal())}, sort);
            if (cursor != null) {
                try {
                    // A load cancelled after the query returns null, and the finally block closes
                    // the cursor on every path.
                    if (isCancelled()) {
                        return null;
                    }

                    List<PhotoGroup> photoGroups = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        PhotoGroup group = createPhotoGroup(cursor);
                        photoGroups.add(group);
                    }
                    return photoGroups;

                } finally {
                    cursor.close();
                }
            }

            // A null cursor also yields null, which updatePhotos treats as the loading state.
            return null;
        }

    };

    private class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<PhotoGroup>> {

        @Override
        public Loader<List<PhotoGroup>> onCreateLoader(int id, Bundle args) {
            // The loader id is the GroupMode ordinal chosen in loadPhotos.
            GroupMode groupMode = GroupMode.VALUES[id];
            switch (groupMode) {
                case GROUP_DATE_DAY:
                    return new PhotoGroupDayLoader(getActivity());
                case GROUP_DATE_WEEK:
                    return new PhotoGroupWeekLoader(getActivity());
                case GROUP_DATE_MONTH:
                    return new PhotoGroupMonthLoader(getActivity());
                case GROUP_LOCATION_COUNTRY:
                    return new PhotoGroupCountryLoader(getActivity());
                case GROUP_LOCATION_REGION:
                    return new PhotoGroupRegionLoader(getActivity());
                case GROUP_LOCATION_CITY:
                    return new PhotoGroupCityLoader(getActivity());
                case GROUP_LOCATION_DISTRICT:
                    return new PhotoGroupDistrictLoader(getActivity());
                default:
                    throw new IllegalStateException("Unsupported group mode: " + groupMode.toString());
            }
        }

        @Override
        public void onLoadFinished(Loader<List<PhotoGroup>> loader, List<PhotoGroup> data) {
            // Called for each delivered result, including reloads of the same loader.
            updatePhotos(data);
        }

        @Override
        public void onLoaderReset(Loader<List<PhotoGroup>> loader) {
            // A reset loader's data must no longer be used, so the list returns to the loading
            // state.
            updatePhotos(null);
        }
    }

    private class PublishListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mCheckedPhotos == null || mCheckedPhotos.isEmpty()) {
                Toast.makeText(getActivity(), R.string.photosafe_nothing_selected, Toast.LENGTH_LONG).show();
            } else {
                // Opens the post editor with the checked photos; request code 235 brings the
                // result back to onCustomActivityResult.
                Intent intent = new Intent("ru.pelraro.my.photosafe_publish", null, getActivity(), NewPostActivity.class);
                intent.putExtra("photos_list", new ArrayList<SafePhoto>(mCheckedPhotos.values()));
                startActivityForResult(intent, 235);
            }
        }
    }

    private class AddToAlbumListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent albumIntent = new Intent("ru.pelraro.my.pick_album", null, getActivity(), AlbumListActivity.class);
            // The album picker gets the checked photos, the owner and the add-photo permission; a
            // chosen album comes back under request code 255.
            albumIntent.putExtra("photosafe_photos", new ArrayList<SafePhoto>(mCheckedPhotos.values()));
            albumIntent.putExtra("owner", PrefUtils.getUserInfo());
            albumIntent.putExtra("album_permission", Album.Permission.AddPhoto);
            startActivityForResult(albumIntent, 255);
        }
    }
}
