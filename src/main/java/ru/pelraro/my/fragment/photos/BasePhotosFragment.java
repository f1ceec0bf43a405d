/*
 * Shows an owner's album as a list that renders either as a grid with a fixed number of columns or
 * as a flow of rows that fill the width, under a header holding cover, description, location and
 * photo count. Loaded photos sit in mPhotos and are split into mGridLines and mFlowLines once both
 * the data and the measured list size exist; AlbumAdapter draws its rows from those line lists,
 * and an endless wrapper asks for further pages, which arrive through deliverAppendResponse or
 * deliverRefreshResponse. Multi-select, cover and sort action modes share mActionMode and
 * mActionModeType, and onSaveInstanceState stores what createAdapter later replays. On newer
 * platforms, switching layout animates each visible photo from its old rectangle to its new one.
 */
package ru.pelraro.my.fragment.photos;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.SingleImagePreviewActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeActivity;
import ru.pelraro.my.adapter.AlbumAdapter;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.util.FiledUtil;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.ui.OverscrollListView;
import ru.pelraro.my.util.DragController;
import ru.pelraro.my.util.ListViewHelper;
import ru.pelraro.my.util.PhotoFlowSplitter;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;

/**
 * Subclasses supply the album header text, the loading of data and the total photo count; this
 * base class handles layout splitting, selection, sorting, moving, sharing, picking and the
 * mode-switch animations.
 */
public abstract class BasePhotosFragment extends BaseListFragment implements Response.ErrorListener, BaseEndlessAdapterWrapper.OnAppendListener,
        AlbumAdapter.Listener, ActionMode.Callback, MenuItem.OnMenuItemClickListener {

    protected static final int DELETE_BATCH_SIZE = 100;    // max number of photos to be deleted at one request
    protected static final AlbumAdapter.Mode DEFAULT_MODE = AlbumAdapter.Mode.Grid;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; STATE_ADAPTER_MODE is
     * also read in onCreateView to set the toggle.
     */
    private static final String STATE_PHOTOS = "photos";
    private static final String STATE_ADAPTER_MODE = "adapter_mode";
    private static final String STATE_FIRST_VISIBLE_POSITION = "first_position";
    private static final String STATE_FIRST_VISIBLE_TOP = "first_top";
    private static final String STATE_ACTION_MODE = "action_mode";
    private static final String STATE_SELECTED_PHOTOS = "selected_photos";
    private static final String STATE_MOVED_PHOTOS = "moved_photos";
    /**
     * Picker modes come from the hosting activity's intent action in detectPickerMode; a single
     * picker returns one photo through a preview screen, and a multiple picker starts in editing
     * mode and returns the selection.
     */
    private static final int PICKER_NONE = 0;
    private static final int PICKER_SINGLE = 1;
    private static final int PICKER_MULTIPLE = 2;
    private static final int MAX_SHOW_PHOTOS = 20;

    /**
     * Stored as the first visible position when the header row is at the top; createAdapter
     * restores the position only for values above zero, so both -1 and 0 leave the list at its
     * start.
     */
    private static final int HEADER_POSITION = -1;
    protected static final String DOWNLOAD_BATCH_SIZE = "20";

    /**
     * mActionModeType holds one of these values; it decides which menu onCreateActionMode inflates
     * and what onSaveInstanceState keeps for the open mode.
     */
    protected static final int ACTION_MODE_NONE = 0;
    protected static final int ACTION_MODE_MULTI = 1;
    protected static final int ACTION_MODE_COVER = 2;
    protected static final int ACTION_MODE_SORT = 3;

    /**
     * mAdapter is created once in createAdapter and then reused; mPhotos is the source list that
     * every grid and flow cell's position indexes into.
     */
    protected AlbumAdapter mAdapter;
    protected ArrayList<PhotoInfo> mPhotos;
    private GridDragController mDragController;

    /**
     * Values restored from the Bundle in onCreate, held until createAdapter applies them once the
     * data and the list dimensions are ready.
     */
    private AlbumAdapter.Mode mSavedAdapterMode;
    private int mSavedPosition;
    private int mSavedTop;
    private int mSavedActionMode;
    private ArrayList<Integer> mSavedSelectedPhotos;
    private Parcelable mSavedMovedPhotos;

    /**
     * mGridColCount comes from a resource; mListWidth and mListHeight are the measured size of the
     * fragment view and are passed to every PhotoFlowSplitter.
     */
    private int mGridColCount;
    private int mListWidth;
    private int mListHeight;

    protected int mActionModeType;
    protected CompoundButton mModeSwitch;
    protected ActionMode mActionMode;
    protected ShareActionProvider mActionModeShareProvider;

    protected View mHeaderView;
    protected TextView mDescriptionView;
    protected FiledImageView mCoverView;
    protected View mCoverMaskView;
    protected TextView mLocationView;
    protected TextView mPhotosCountView;

    protected int mPickerMode;
    protected int mDeletionBatchLeft;

    /**
     * Both line lists are passed by reference to AlbumAdapter in createAdapter, so they are
     * cleared and refilled in place and never reassigned; each inner list is one displayed row of
     * photos.
     */
    private List<List<ExtendedPhotoInfo>> mGridLines = new ArrayList<>();
    private List<List<ExtendedPhotoInfo>> mFlowLines = new ArrayList<>();
    /**
     * Maps a photo's tag_item_id to its on-screen rectangle, captured just before a layout switch
     * and emptied after the pre-draw pass that animates from it.
     */
    private HashMap<String, Rect> mPhotoIdRectMap = new HashMap<>();

    /**
     * mOwner comes from the "owner" argument; mIsCurrentUser gates the options menu and long-press
     * editing.
     */
    protected User mOwner;
    protected boolean mIsCurrentUser;

    // request code passed to the single image preview; its OK result is handed back to the calling activity
    private int mBypassRequestId;
    /**
     * Overlay explaining swipe selection; onCreateActionMode shows it in multi-select until its
     * confirm button records that it was seen.
     */
    private View mTutorialSwipeSelection;

    /**
     * Called from onCreateView after the header's description, location and count views have been
     * looked up.
     */
    protected abstract void updateAlbumInfo();

    /**
     * Called when no photos are held yet; MovePhotosRequest also calls it after a successful move.
     * New results come back through deliverRefreshResponse.
     */
    protected abstract void refreshData();

    /**
     * Total photo count handed to GalleryActivity along with the photos loaded so far.
     */
    protected abstract int getPhotoCount();

    /**
     * Null by default; onPhotoClick adds an "album_id" extra only when this returns a non-empty
     * id.
     */
    protected String getAlbumId() {
        return null;
    }

    /**
     * The sort item is visible only in Grid mode; changeMode and createAdapter invalidate the
     * options menu so that this check runs again.
     */
    protected void prepareMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_sort);
        if (item != null) {
            item.setVisible(mAdapter != null && mAdapter.getMode() == AlbumAdapter.Mode.Grid);
        }
    }

    /**
     * The "owner" argument is required, because its uid is read straight away. Because
     * setRetainInstance(true) keeps this instance across configuration changes, onCreate runs only
     * on first creation, so a non-null state here means the fragment is being rebuilt from a saved
     * Bundle.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mGridColCount = getResources().getInteger(R.integer.album_column_count);
        detectPickerMode();
        mOwner = getArguments().getParcelable("owner");
        mIsCurrentUser = PrefUtils.isCurrentUser(mOwner.uid);
        if (state != null) {
            mPhotos = state.getParcelableArrayList(STATE_PHOTOS);
            // The mode is stored as an ordinal, so the order of AlbumAdapter.Mode values must stay
            // the same; if the key is absent getInt returns 0 and the first mode is used.
            mSavedAdapterMode = AlbumAdapter.Mode.values()[state.getInt(STATE_ADAPTER_MODE)];
            mSavedPosition = state.getInt(STATE_FIRST_VISIBLE_POSITION);
            mSavedTop = state.getInt(STATE_FIRST_VISIBLE_TOP);
            mSavedActionMode = state.getInt(STATE_ACTION_MODE, ACTION_MODE_NONE);
            mSavedSelectedPhotos = state.getIntegerArrayList(STATE_SELECTED_PHOTOS);
            mSavedMovedPhotos = state.getParcelable(STATE_MOVED_PHOTOS);
        }
        setRetainInstance(true);
    }

    /**
     * Reads the action of the activity's intent: one pick action gives PICKER_SINGLE, the other
     * gives PICKER_MULTIPLE, and any other action, null included, gives PICKER_NONE.
     */
    private void detectPickerMode() {
        Intent it = getActivity().getIntent();
        String action = it.getAction();
        if ("ru.pelraro.my.pick_photo".equals(action)) {
            mPickerMode = PICKER_SINGLE;
        } else if ("ru.pelraro.my.pick_photos".equals(action)) {
            mPickerMode = PICKER_MULTIPLE;
        } else {
            mPickerMode = PICKER_NONE;
        }
    }

    /**
     * Builds the list screen. The header is added before any adapter is set, and the toggle's
     * checked state is restored before its listener is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_my_album, container, false);

        OverscrollListView listView = (OverscrollListView) v.findViewById(android.R.id.list);
        // The drag controller wraps this list so that sort-mode drags can map touch points to grid
        // cells.
        mDragController = new GridDragController(listView);

        mCoverView = (FiledImageView) v.findViewById(R.id.cover);
        mCoverMaskView = v.findViewById(R.id.cover_mask);
        listView.parallaxViewBy(mCoverView, 0.5f);
        // Installs the scroll listener that moves the cover mask; it chains to the parallax
        // controller set up by the line above.
        enableCoverMasking(listView);

        // The header is inflated on its own and added as a list header, so it scrolls with the
        // photos and is counted by getHeaderViewsCount.
        mHeaderView = View.inflate(getActivity(), R.layout.header_my_album, null);
        listView.addHeaderView(mHeaderView);
        mDescriptionView = (TextView) mHeaderView.findViewById(R.id.description);
        mLocationView = (TextView) mHeaderView.findViewById(R.id.location);
        mPhotosCountView = (TextView) mHeaderView.findViewById(R.id.photos_count);
        updateAlbumInfo();

        mModeSwitch = (CompoundButton) mHeaderView.findViewById(R.id.grouping_toggle);
        // Checked means the saved mode equals DEFAULT_MODE (Grid). This is set before the listener
        // exists, so restoring the toggle does not call changeMode.
        if (savedInstanceState != null) {
            mModeSwitch.setChecked(savedInstanceState.getInt(STATE_ADAPTER_MODE) == DEFAULT_MODE.ordinal());
        }
        mModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeMode();
            }
        });

        // The overlay starts hidden; the click handler is attached only while the tutorial has not
        // yet been confirmed.
        mTutorialSwipeSelection = v.findViewById(R.id.tutorial_swipe_selection);
        mTutorialSwipeSelection.setVisibility(View.GONE);
        if (!PrefUtils.isTutorialSwipeSelectionShown()) {
            mTutorialSwipeSelection.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTutorialSwipeSelection.setVisibility(View.GONE);
                    PrefUtils.setTutorialSwipeSelectionShown();
                }
            });
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the album owner gets the options menu, and a single-photo picker gets none.
        setHasOptionsMenu(mIsCurrentUser && mPickerMode != PICKER_SINGLE);
        // A fresh fragment fetches data; when mPhotos already exists (restored or retained), the
        // runnable redoes the split once the view has a size.
        if (mPhotos == null) {
            refreshData();
        } else {
            mDataAndDimensionsReadyRunnable.run();
        }
        // Touches go through the swipe-to-select listener, which reports clicks, long clicks and
        // hovers through mListTouchListener.
        getListView().setOnTouchListener(new SwipeToSelectTouchListener(getActivity(), mListTouchListener));
    }

    /**
     * Saves only when photos are shown and the adapter exists. Selected indexes are kept for the
     * multiple picker and for the multi and cover modes, while sort mode keeps the adapter's
     * moved-photo parcel.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotos != null && !mPhotos.isEmpty() && mAdapter != null) {
            outState.putInt(STATE_ADAPTER_MODE, mAdapter.getMode().ordinal());
            boolean putSelected = false;
            if (mActionMode != null) {
                outState.putInt(STATE_ACTION_MODE, mActionModeType);
                if (mActionModeType == ACTION_MODE_MULTI || mActionModeType == ACTION_MODE_COVER) {
                    putSelected = true;
                } else if (mActionModeType == ACTION_MODE_SORT) {
                    outState.putParcelable(STATE_MOVED_PHOTOS, mAdapter.saveMovedPhotos());
                }
            }
            if (mPickerMode == PICKER_MULTIPLE || putSelected) {
                outState.putIntegerArrayList(STATE_SELECTED_PHOTOS, new ArrayList<>(mAdapter.getSelectedImages()));
            }

            // The first list child is either the header or a photo row whose first cell carries
            // the photo index in tag_item_position; that index and the row's pixel top are saved.
            // For example, a grid row starting at photo 6 with top -40 saves 6 and -40.
            ViewGroup top = (ViewGroup) getListView().getChildAt(0);
            if (top == mHeaderView) {
                outState.putInt(STATE_FIRST_VISIBLE_POSITION, HEADER_POSITION);
            } else {
                outState.putInt(STATE_FIRST_VISIBLE_POSITION, (Integer) top.getChildAt(0).getTag(R.id.tag_item_position));
                outState.putInt(STATE_FIRST_VISIBLE_TOP, top.getTop());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 254 result carries the destination album id in "selected_photo_album", and the photos
        // currently selected are moved there.
        if (requestCode == 254 && resultCode == Activity.RESULT_OK) {
            String aid = data.getStringExtra("selected_photo_album");
            movePhotos(aid, mAdapter.getSelectedImages());
        }
        // mBypassRequestId is set in onPhotoClick for single picking; an OK result from that
        // preview is passed on as this activity's own result, and the activity then closes.
        if (requestCode == mBypassRequestId && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mPickerMode == PICKER_MULTIPLE) {
            inflater.inflate(R.menu.fr_photos_select, menu);
        } else {
            inflater.inflate(R.menu.fr_my_album, menu);
            prepareMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Enters multi-select with nothing preselected; the adapter is already in editing
            // before startActionMode calls onCreateActionMode.
            case R.id.menu_action_mode:
                if (mAdapter != null) {
                    mAdapter.startEditing(false);
                    mActionModeType = ACTION_MODE_MULTI;
                    getActivity().startActionMode(this);
                }
                return true;

            case R.id.menu_sort:
                // Sorting starts from the current order, since no saved moves are passed in.
                mAdapter.startSorting(null);
                mActionModeType = ACTION_MODE_SORT;
                getActivity().startActionMode(this);
                return true;

            case R.id.menu_ready:
                // Returns the selected PhotoInfo objects to the caller under "photos_list" and
                // closes the activity.
                Intent data = new Intent();
                data.putParcelableArrayListExtra("photos_list", getSelectedPhotoInfos());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_from_phone:
                // When requestPermissions returns false the picker is not opened here; for request
                // code 101, onRequestedPermissionsGranted opens it once all three permissions are
                // granted.
                if (!requestPermissions(101, R.string.error_all_permissions, Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return true;
                }
                startPicker();
                return true;

            case R.id.menu_add_from_photosafe:
                // Opens the photo-safe screen in pick mode with request code 246; onActivityResult
                // shown here acts on a different code.
                startActivityForResult(new Intent(getActivity(), PhotoSafeActivity.class).setAction(Intent.ACTION_PICK),
                        246);
                return true;

        }
        return false;
    }

    private void startPicker() {
        startActivityForResult(new Intent(getActivity(), PhotoPickerActivity.class), 255);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shows a single toast as soon as any requested permission is found denied.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.error_all_permissions, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                startPicker();
                break;
        }
    }

    /**
     * Ignored while the list is disabled, which is the case during a running mode-switch
     * animation. The prepare step must run before setMode so that it captures the old layout. It
     * is limited to API 18 and up, where View.setClipBounds, used by the animation, exists.
     */
    private void changeMode() {
        if (mAdapter != null && getListView().isEnabled()) {
            if (mAdapter.getMode() == AlbumAdapter.Mode.Flow) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    prepareForDataSetChangeToGrid();
                }
                mAdapter.setMode(AlbumAdapter.Mode.Grid);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    prepareForDataSetChangeToFlow();
                }
                mAdapter.setMode(AlbumAdapter.Mode.Flow);
            }
            // Rebuilds the options menu so that prepareMenu shows or hides the sort item for the
            // new mode.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Setting this listener replaces the one the list held, so onScroll forwards to the parallax
     * controller first. While the first list position is visible, the mask moves up by twice the
     * cover's scrollY, so a scrollY of 40 gives a translationY of -80; otherwise it is moved fully
     * above by its own height.
     */
    private void enableCoverMasking(OverscrollListView listView) {
        final AbsListView.OnScrollListener parallaxorListener = listView.getParallaxViewController();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                parallaxorListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                float y;
                if (view.getFirstVisiblePosition() == 0) {
                    y = -mCoverView.getScrollY() * 2;
                } else {
                    y = -mCoverMaskView.getHeight();
                }
                mCoverMaskView.setTranslationY(y);
            }
        });
    }

    /**
     * The order matters here. The mode is set and the saved action mode replayed before
     * setListAdapter, and the list position can only be restored after the adapter is attached.
     */
    private void createAdapter() {
        mAdapter = new AlbumAdapter(getActivity(), mGridColCount, mGridLines, mFlowLines, this);
        EndlessAdapterWrapper wrapper = new EndlessAdapterWrapper(getActivity(), mAdapter, this);
        wrapper.setAppendingEnabled(true);
        if (mSavedAdapterMode != null) {
            mAdapter.setMode(mSavedAdapterMode);
        }

        // Replays a restored action mode: multi and cover re-enter editing with the saved
        // selection, and sort resumes with the saved moved-photo state.
        if (mSavedActionMode != ACTION_MODE_NONE) {
            mActionModeType = mSavedActionMode;
            if (mSavedActionMode == ACTION_MODE_MULTI || mSavedActionMode == ACTION_MODE_COVER) {
                mAdapter.startEditing(mSavedActionMode == ACTION_MODE_COVER);
                mAdapter.setSelectedImages(mSavedSelectedPhotos);
            } else if (mSavedActionMode == ACTION_MODE_SORT) {
                mAdapter.startSorting(mSavedMovedPhotos);
            }
            getActivity().startActionMode(this);
        }

        // The multiple picker opens straight into editing; saved selections are applied again when
        // present.
        if (mPickerMode == PICKER_MULTIPLE) {
            mAdapter.startEditing(false);
            if (mSavedSelectedPhotos != null) {
                mAdapter.setSelectedImages(mSavedSelectedPhotos);
            }
        }

        setListAdapter(wrapper);
        if (mSavedPosition > 0) {
            restoreListPosition();
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * mSavedPosition is a photo index, so the method walks rows and counts photos until it reaches
     * that index, then selects that row plus the header offset. For example, in a grid with 3
     * columns, index 7 is reached at row 2, and with one header the list selects position 3,
     * offset by mSavedTop pixels. A null saved mode uses the flow lines.
     */
    private void restoreListPosition() {
        List<List<ExtendedPhotoInfo>> lines;

        if (mSavedAdapterMode == AlbumAdapter.Mode.Grid) {
            lines = mGridLines;
        } else {
            lines = mFlowLines;
        }

        int offset = -1;
        for (int i = 0; i < lines.size(); i++) {
            List<ExtendedPhotoInfo> line = lines.get(i);
            for (int j = 0; j < line.size(); j++) {
                offset++;
                if (offset == mSavedPosition) {
                    getListView().setSelectionFromTop(i + getListView().getHeaderViewsCount(), mSavedTop);
                }
            }
        }
    }

    // split photos to grid
    private void splitPhotosToGrid() {
        // Rows hold mGridColCount photos each, and the last row may be shorter. For example, 7
        // photos in 3 columns give rows [0,1,2], [3,4,5] and [6]. Grid cells carry scale 0 and
        // their index in mPhotos.
        List<PhotoInfo> photos = mPhotos;
        mGridLines.clear();
        List<ExtendedPhotoInfo> curLine = null;

        for (int i = 0; i < photos.size(); i++) {
            if (i % mGridColCount == 0) {
                curLine = new ArrayList<>(mGridColCount);
                mGridLines.add(curLine);
            }
            curLine.add(new ExtendedPhotoInfo(mPhotos.get(i), 0, i));
        }
    }

    /**
     * Fills the last partial row first and numbers the new photos after the existing ones. The
     * count relies on every row but the last being full. For example, with 7 photos in 3 columns
     * the count is 2*3+1 = 7, and appending 4 adds 7 and 8 to row 2 and then a new row with 9 and
     * 10.
     */
    private void appendPhotosToGrid(List<PhotoInfo> photos) {
        List<ExtendedPhotoInfo> curLine;
        int lastIndexK = mGridLines.size() - 1;
        if (mGridLines.isEmpty()) {
            curLine = null;
        } else {
            curLine = mGridLines.get(lastIndexK);
        }
        int existingPhotosCount = mGridLines.isEmpty() ? 0 : lastIndexK * mGridColCount + mGridLines.get(lastIndexK).size();

        for (int i = 0; i < photos.size(); i++) {
            if (curLine == null || curLine.size() >= mGridColCount) {
                curLine = new ArrayList<>(mGridColCount);
                mGridLines.add(curLine);
            }
            curLine.add(new ExtendedPhotoInfo(photos.get(i), 0, existingPhotosCount + i));
        }
    }

    // split photos to visual blocks and calculate optimal views dimensions for each block
    private void splitPhotosToFlow() {
        // Needs the measured list size; unlike grid cells, the flow cells it returns carry the
        // per-photo scale used by preloadFlowImages.
        PhotoFlowSplitter splitter = new PhotoFlowSplitter(mListWidth, mListHeight, mPhotos);
        mFlowLines.clear();
        mFlowLines.addAll(splitter.getFlowLines());
    }

    /**
     * A GET to "photos.move" carrying the target album id and the comma-joined pids from
     * movePhotos. The callbacks dismiss the progress dialog shown by movePhotos, and touch the UI
     * only while the fragment is still added.
     */
    private class MovePhotosRequest extends ApiRequest<Void> {

        public MovePhotosRequest(Map<String, String> params) {
            super(Request.Method.GET, "photos.move", params, null);
        }

        @Override
        protected Void parseJson(String data) throws JSONException {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignored
            }
            return null;
        }

        @Override
        protected void deliverResponse(Void response, boolean fromCache) {
            dismissProgressDialog();
            if (isAdded()) {
                // Closes the action mode that the move was started from, then reloads the album so
                // that the moved photos drop out.
                mActionMode.finish();
                refreshData();
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            dismissProgressDialog();
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.album_move_photos_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both layouts are rebuilt from mPhotos every time, so toggling the mode needs no
     * recomputation. The first call creates the adapter and later calls only notify it.
     */
    private void onDataAndDimensionsReady() {
        splitPhotosToGrid();
        splitPhotosToFlow();

        if (mAdapter == null) {
            createAdapter();
        } else {
            mAdapter.notifyDataSetChanged();
        }
        preloadFlowImages();
    }

    /**
     * The view's width and height are 0 before its first layout, so the runnable reposts itself
     * onto the list's queue until both are positive. It stops silently once the fragment is
     * detached.
     */
    private Runnable mDataAndDimensionsReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            mListWidth = getView().getWidth();
            mListHeight = getView().getHeight();

            if (mListWidth > 0 && mListHeight > 0) {
                onDataAndDimensionsReady();
            } else {
                getListView().post(this);
            }
        }
    };

    /**
     * Static no-op listener: the image requests made with it only fill the image loader's cache.
     */
    private static ImageLoader.ImageListener mEmptyListener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /**
     * Requests each flow cell at its displayed size, which is the original size times the cell's
     * scale. For example, 1200x800 at scale 0.25 asks for 300x200. A null URL from buildFiledUrl
     * is skipped.
     */
    private void preloadFlowImages() {
        ImageLoader loader = VolleySingleton.getImageLoader();
        for (List<ExtendedPhotoInfo> line : mFlowLines) {
            for (ExtendedPhotoInfo item : line) {
                int w = (int) (item.photoInfo.width * item.scale);
                int h = (int) (item.photoInfo.height * item.scale);
                String url = FiledUtil.buildFiledUrl(item.photoInfo.urlFiled, w, h, true);
                if (url != null) {
                    loader.get(url, mEmptyListener);
                }
            }
        }
    }

    @Override
    public void onPhotoClick(int position) {
        // Stamps the album owner onto every loaded photo so that the gallery receives photos with
        // their owner set.
        User owner = mOwner;
        for (PhotoInfo photo : mPhotos) {
            photo.owner = owner;
            photo.ownerId = owner.uid;
        }

        if (mPickerMode != PICKER_SINGLE) {
            GalleryActivity.startForAlbum(getActivity(), owner, getAlbumId(), mPhotos, getPhotoCount(), position);
        } else {
            Intent it = new Intent(getActivity(), SingleImagePreviewActivity.class);
            PhotoInfo photo = mPhotos.get(position);
            it.setData(Uri.parse(photo.url));
            // The request code comes from the fragment arguments and is stored so that
            // onActivityResult can forward the preview's OK result; codes 237 and 236 also set
            // "draw_highlight".
            mBypassRequestId = getArguments().getInt("request_code");
            it.putExtra("request_code", mBypassRequestId);
            it.putExtra("draw_highlight",
                    mBypassRequestId == 237
                            || mBypassRequestId == 236);
            if (!TextUtils.isEmpty(getAlbumId())) {
                it.putExtra("album_id", getAlbumId());
            }
            it.putExtra("photo_id", photo.pid);
            startActivityForResult(it, mBypassRequestId);
        }
    }

    @Override
    public void onPhotoLongClick(int position) {
        // Long press starts multi-select with the pressed photo selected, but only for the owner,
        // outside picker modes, and when no action mode is open.
        if (mActionMode == null && mIsCurrentUser && mPickerMode == PICKER_NONE) {
            mAdapter.startEditing(false, position);
            mActionModeType = ACTION_MODE_MULTI;
            getActivity().startActionMode(this);
        }
    }

    // method for overriding from subclasses
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onSelectionChanged(int selected) {
        if (mActionMode != null && mActionModeType == ACTION_MODE_MULTI) {
            mActionMode.setTitle(String.valueOf(selected));

            StringBuilder sb = new StringBuilder();

            for (Integer index : mAdapter.getSelectedImages()) {
                PhotoInfo p = mPhotos.get(index);
                sb.append(ShareTool.getPhotoShareUrl(p.clickUrl, p.threadId));
                sb.append("\n");
            }
            mActionModeShareProvider.setShareIntent(ShareTool.getShareIntent(sb.toString()));
        }
    }

    @Override
    public void onStartDrag(AlbumAdapter adapter, AlbumAdapter.Position start, View itemView) {
        mDragController.startDrag(itemView, start, adapter);
    }

    /**
     * Maps drag touch points to an AlbumAdapter.Position, that is a row and a cell index, and
     * scrolls the list by smooth offset while dragging near its edges, as DragController requests.
     */
    private class GridDragController extends DragController<ListView, AlbumAdapter.Position> {

        private final ListViewHelper mHelper;
        private AlbumAdapter.Position mPos;

        private GridDragController(ListView list) {
            super(list, true, DragController.FLAG_HAPTIC_START | DragController.FLAG_HAPTIC_DRAG);
            mHelper = new ListViewHelper(list);
        }

        @Override
        protected void scrollBy(ListView scrollView, int distance) {
            scrollView.smoothScrollByOffset(distance);
        }

        /**
         * Picks the first visible row whose bottom lies below y, or the last visible row when y is
         * below them all. That row is converted from a raw list position to an adapter item and
         * clamped to 0..count-1. Within the row, photo cells sit at even child indexes (2*i), and
         * the first cell whose right edge lies past x is chosen, or the last cell by default.
         */
        @Override
        protected AlbumAdapter.Position getNearestPosition(ListView view, int x, int y) {
            int first = view.getFirstVisiblePosition();
            int last = view.getLastVisiblePosition();

            int count = last - first + 1;
            int position = last;
            for (int i = 0; i < count; i++) {
                int pos = i + first;
                View child = view.getChildAt(i);
                if (y < child.getBottom()) {
                    position = pos;
                    break;
                }
            }

            position = Math.max(mHelper.convertRawPositionToItem(position, ListViewHelper.ItemType.ITEM), 0);
            position = Math.min(position, mAdapter.getCount() - 1);

            int itemCount = mAdapter.getItem(position).size();
            int index = itemCount - 1;
            ViewGroup child = ((ViewGroup) view.getChildAt(mHelper.convertItemPositionToRaw(position, ListViewHelper.ItemType.ITEM) - first));
            for (int i = 0; i < itemCount; i++) {
                View flowItem = child.getChildAt(2 * i);
                if (x < flowItem.getRight()) {
                    index = i;
                    break;
                }
            }

            // The previous Position object is returned again while the row and index are
            // unchanged, so callers see the same instance until the target moves.
            if (mPos == null || mPos.position != position || mPos.index != index) {
                mPos = new AlbumAdapter.Position(mGridColCount, position, index);
            }
            return mPos;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        // The grid/flow toggle is hidden for the whole action mode and shown again in
        // onDestroyActionMode.
        mModeSwitch.setVisibility(View.GONE);
        if (mActionModeType == ACTION_MODE_COVER) {
            mode.getMenuInflater().inflate(R.menu.fr_my_album_change_cover, menu);
            // In cover mode, a list still at its first position is scrolled to position 1 so that
            // photos come into view.
            if (getListView().getFirstVisiblePosition() == 0) {
                getListView().smoothScrollToPosition(1);
            }
        } else if (mActionModeType == ACTION_MODE_MULTI) {
            mode.getMenuInflater().inflate(R.menu.fr_my_album_actionmode, menu);

            MenuItem menuShareItem = menu.findItem(R.id.menu_share);
            mActionModeShareProvider = (ShareActionProvider) menuShareItem.getActionProvider();
            mActionModeShareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    return true;
                }
            });

            // Sets the initial title and share intent from whatever is already selected, such as
            // the long-pressed photo.
            onSelectionChanged(mAdapter.getSelectedImages().size());

            if (!PrefUtils.isTutorialSwipeSelectionShown()) {
                mTutorialSwipeSelection.setVisibility(View.VISIBLE);
            }

        } else if (mActionModeType == ACTION_MODE_SORT) {
            mode.getMenuInflater().inflate(R.menu.fr_my_album_sort, menu);
        } else {
            // mActionModeType must be set before startActionMode; ACTION_MODE_NONE or any unknown
            // value ends up here.
            throw new IllegalStateException("Unsupported action mode type: " + mActionModeType);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_publish:
                publishSelectedPhotos();
                return true;
            case R.id.menu_sort_ready:
                // Passes the adapter's pid ordering string to onSortPhotos, which does nothing
                // unless a subclass overrides it.
                onSortPhotos(mAdapter.getSortQueryPids());
                return true;
        }
        return false;
    }

    protected void onSortPhotos(String pids) {
        // override in subclasses
    }

    /**
     * The order matters. stopSorting runs before the action mode is finished, so
     * onDestroyActionMode no longer sees isSorting() and does not rebuild mGridLines from the old
     * mPhotos. That rebuild would discard the new order. mPhotos is then rebuilt in grid order,
     * and both layouts are split again from it, so that each cell's position names its photo in
     * the new order.
     */
    protected void finishSorting() {
        if (mAdapter != null) {
            mAdapter.stopSorting(null);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
        // mPhotos is cleared and refilled rather than replaced, so the list object stays the same
        // while its order becomes the dragged grid order.
        mPhotos.clear();
        for (List<ExtendedPhotoInfo> line : mGridLines) {
            for (ExtendedPhotoInfo item : line) {
                mPhotos.add(item.photoInfo);
            }
        }
        onDataAndDimensionsReady();
    }

    private void publishSelectedPhotos() {
        ArrayList<PhotoInfo> photos = getSelectedPhotoInfos();
        startActivity((new Intent(getActivity(), NewPostActivity.class))
                .setAction("ru.pelraro.my.album_publish")
                .putExtra("photos_list", photos));
    }

    /**
     * Resolves the adapter's selected indexes into mPhotos; the order follows getSelectedImages.
     */
    private ArrayList<PhotoInfo> getSelectedPhotoInfos() {
        List<PhotoInfo> photos = mPhotos;
        ArrayList<PhotoInfo> copy = new ArrayList<>(mAdapter.getSelectedImages().size());
        for (Integer index : mAdapter.getSelectedImages()) {
            copy.add(photos.get(index));
        }
        return copy;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the shared action-mode fields first, so later callbacks see no open mode.
        mActionMode = null;
        mActionModeType = ACTION_MODE_NONE;
        mActionModeShareProvider = null;
        mAdapter.stopEditing();
        // Still sorting here means the mode was closed without finishSorting. The grid rows are
        // rebuilt from the unchanged mPhotos and handed to stopSorting, which drops the dragged
        // order.
        if (mAdapter.isSorting()) {
            splitPhotosToGrid();
            mAdapter.stopSorting(mGridLines);
        }
        mModeSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Selected positions are indexes into mPhotos. For example, pids "a" and "b" become pids =
     * "a,b" with aid set to the target album. A progress dialog stays up until MovePhotosRequest
     * delivers a response or an error.
     */
    private void movePhotos(String dstAlbum, Collection<Integer> selectedPositions) {
        ArrayList<String> pids = new ArrayList<>();
        for (Integer position : selectedPositions) {
            pids.add(mPhotos.get(position).pid);
        }

        Map<String, String> params = new TreeMap<>();
        params.put("aid", dstAlbum);
        params.put("pids", TextUtils.join(",", pids));
        showProgressDialog();
        VolleySingleton.getRequestQueue().add(new MovePhotosRequest(params));
    }

    protected void deliverAppendResponse(ArrayList<PhotoInfo> response) {
        // An empty page ends paging for the wrapper.
        if (response.isEmpty()) {
            EndlessAdapterWrapper wrapper = (EndlessAdapterWrapper) getListAdapter();
            wrapper.setAppendingEnabled(false);
        } else {
            // split new photos to blocks

            // take last block from mFlowLines and create new PhotoFlowSplitter with this block items
            List<ExtendedPhotoInfo> lastBlockPhotos = mFlowLines.remove(mFlowLines.size() - 1);
            ArrayList<PhotoInfo> photos = new ArrayList<>(response.size() + lastBlockPhotos.size());

            // join new photos and extract old photos from the last block
            photos.addAll(mPhotos.subList(mPhotos.size() - lastBlockPhotos.size(), mPhotos.size()));
            photos.addAll(response);
            // recalculate block
            PhotoFlowSplitter splitter = new PhotoFlowSplitter(mListWidth, mListHeight, photos, mPhotos.size() - lastBlockPhotos.size());
            List<List<ExtendedPhotoInfo>> newLines = splitter.getFlowLines();

            mFlowLines.addAll(newLines);
            mPhotos.addAll(response);
            appendPhotosToGrid(response);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the photos wholesale and redoes both splits, which may be deferred until the view
     * is measured; paging is turned on again only when the page is non-empty.
     */
    protected void deliverRefreshResponse(ArrayList<PhotoInfo> response) {
        mPhotos = response;
        mDataAndDimensionsReadyRunnable.run();
        EndlessAdapterWrapper wrapper = (EndlessAdapterWrapper) getListAdapter();
        wrapper.setAppendingEnabled(!response.isEmpty());
    }

    private SwipeToSelectTouchListener.SwipeToSelectListener mListTouchListener = new SwipeToSelectTouchListener.SwipeToSelectListener() {
        // Records whether the first touched photo became selected or deselected, so that photos
        // swiped over afterwards take the same state.
        boolean isSelecting;

        @Override
        public void onSelectionStarted(View view) {
            if (mActionMode != null && mActionModeType == ACTION_MODE_MULTI) {
                int position = (int) view.getTag(R.id.tag_item_position);
                isSelecting = mAdapter.changeSelection(position);
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_to_select_hover));
            }
        }

        @Override
        public void onHover(View view) {
            if (mActionMode != null && mActionModeType == ACTION_MODE_MULTI) {
                int position = (int) view.getTag(R.id.tag_item_position);
                // The hover animation plays only when setSelected returns true for this photo.
                if (mAdapter.setSelected(position, isSelecting)) {
                    startShakeAnimation(view);
                }
            }
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag(R.id.tag_item_position);
            // While editing, a tap toggles the selection; otherwise it opens the photo as
            // onPhotoClick does.
            if (mAdapter.isEditing()) {
                mAdapter.changeSelection(position);
            } else {
                onPhotoClick(position);
            }
        }

        @Override
        public void onLongClick(View view) {
            if (mActionMode == null) {
                int position = (int) view.getTag(R.id.tag_item_position);
                onPhotoLongClick(position);
            }
        }

        private void startShakeAnimation(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_to_select_hover));
        }

    };

    /**
     * One displayed cell. photoInfo is shared with mPhotos, and scale is 0 for grid cells and set
     * by PhotoFlowSplitter for flow cells.
     */
    public static class ExtendedPhotoInfo {
        public PhotoInfo photoInfo;
        public float scale;
        /**
         * Position in the original photo order.
         */
        public int position;

        public ExtendedPhotoInfo(PhotoInfo photoInfo, float scale, int position) {
            this.photoInfo = photoInfo;
            this.scale = scale;
            this.position = position;
        }
    }

    /**
     * Must run before the adapter switches to Flow. It disables the list, records each visible
     * cell's rectangle in list coordinates, then on the next pre-draw, when the flow rows are laid
     * out, animates every visible flow cell from its old rectangle to its new one.
     */
    public void prepareForDataSetChangeToFlow() {
        final ListView listview = getListView();
        int offset = 0;
        // When only header rows are on screen there is nothing to animate, and the list stays
        // enabled.
        if (listview.getChildCount() == listview.getHeaderViewsCount()) {
            return;
        }
        listview.setEnabled(false);

        // set top photo position
        ViewGroup firstRawViewGroup = (ViewGroup) listview.getChildAt(0);
        // check if header is on top
        if (firstRawViewGroup == mHeaderView) {
            offset = 0;
        } else {
            // offset is the photo index of the top row's first cell, or 0 when the header is on
            // top; cells that were not visible before start above or below the list depending on
            // whether their index is below this value.
            View firstItemView = firstRawViewGroup.getChildAt(0);
            offset = (Integer) firstItemView.getTag(R.id.tag_item_position);
        }

        // save rects of currently visible photos
        for (int i = listview.getHeaderViewsCount(); i < listview.getChildCount(); i++) {
            ViewGroup childViewGroup = (ViewGroup) listview.getChildAt(i);
            for (int j = 0; j < childViewGroup.getChildCount(); j++) {
                View child = childViewGroup.getChildAt(j);
                if (child.getVisibility() != View.VISIBLE || child instanceof Space) {
                    continue;
                }
                String id = (String) child.getTag(R.id.tag_item_id);
                // The cell's left and right are relative to its row, so only the vertical edges
                // are shifted by the row's top to place every rectangle in list coordinates.
                Rect r = new Rect(child.getLeft(),
                        child.getTop() + childViewGroup.getTop(),
                        child.getRight(),
                        child.getBottom() + childViewGroup.getTop());
                mPhotoIdRectMap.put(id, r);
            }
        }

        // get final position of all images
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        final int finalOffset = offset;
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed straight away so that the animation is set up for this one frame
                        // only.
                        observer.removeOnPreDrawListener(this);

                        //do all animations
                        boolean isEndListenerSet = false;
                        for (int k = listview.getHeaderViewsCount(); k < listview.getChildCount(); k++) {
                            final ViewGroup childViewGroup = (ViewGroup) listview.getChildAt(k);
                            if (childViewGroup.getTag(R.id.tag_is_data_row) == null) {
                                // skip rows that are not photo rows
                                continue;
                            }

                            for (int l = 0; l < childViewGroup.getChildCount(); l++) {
                                View child = childViewGroup.getChildAt(l);
                                if (child.getVisibility() != View.VISIBLE || child instanceof Space) {
                                    continue;
                                }

                                final AlbumAdapter.ViewHolder holder = (AlbumAdapter.ViewHolder) child.getTag();
                                String id = (String) child.getTag(R.id.tag_item_id);

                                Rect initial = mPhotoIdRectMap.get(id);
                                boolean shiftAnimation;

                                final Rect finalRect = new Rect(child.getLeft(),
                                        child.getTop() + childViewGroup.getTop(),
                                        child.getRight(),
                                        child.getBottom() + childViewGroup.getTop());

                                // A photo with no recorded rectangle starts just above the list if
                                // it comes before the old top photo, otherwise just below the
                                // list's bottom edge.
                                if (initial == null) {
                                    shiftAnimation = (Integer) child.getTag(R.id.tag_item_position) < finalOffset;

                                    int top, bottom;
                                    if (shiftAnimation) {
                                        top = -child.getHeight();
                                        bottom = 0;
                                    } else {
                                        top = listview.getHeight();
                                        bottom = top + child.getHeight();
                                    }

                                    initial = new Rect(child.getLeft(),
                                            top,
                                            child.getRight(),
                                            bottom);
                                }

                                // set clip and scaling to the finalRect
                                float flowToGridScale = Math.max((float) initial.width() / finalRect.width(),
                                        (float) initial.height() / finalRect.height());
                                float flowToGridX = initial.centerX() - finalRect.centerX();
                                float flowToGridY = initial.centerY() - finalRect.centerY();

                                // Ignores the start value and opens a centred clip from a square
                                // with the final rectangle's shorter side up to the full
                                // rectangle. For a 300x150 cell, fraction 0 gives (75,0,225,150)
                                // and fraction 1 gives (0,0,300,150).
                                ValueAnimator clipping = ValueAnimator.ofObject(new TypeEvaluator<Rect>() {
                                    @Override
                                    public Rect evaluate(float fraction, Rect s, Rect e) {
                                        int clipWidth;
                                        int clipHeight;
                                        if (e.width() > e.height()) {
                                            clipHeight = e.height();
                                            clipWidth = (int) (clipHeight + fraction * (e.width() - e.height()));
                                        } else {
                                            clipWidth = e.width();
                                            clipHeight = (int) (clipWidth + fraction * (e.height() - e.width()));
                                        }
                                        int w = (e.width() - clipWidth) / 2;
                                        int h = (e.height() - clipHeight) / 2;
                                        return new Rect(w, h, e.width() - w, e.height() - h);
                                    }
                                }, initial, finalRect);
                                clipping.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        Rect tempRect = (Rect) valueAnimator.getAnimatedValue();
                                        holder.image.setClipBounds(tempRect);
                                    }
                                });

                                ObjectAnimator tranX = ObjectAnimator.ofFloat(child, "translationX", flowToGridX, 0);
                                ObjectAnimator tranY = ObjectAnimator.ofFloat(child, "translationY", flowToGridY, 0);
                                ObjectAnimator scalX = ObjectAnimator.ofFloat(child, "scaleX", flowToGridScale, 1);
                                ObjectAnimator scalY = ObjectAnimator.ofFloat(child, "scaleY", flowToGridScale, 1);
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(clipping, tranX, tranY, scalX, scalY);
                                // Only the first set re-enables the list; every set uses the
                                // default duration and is started in the same pass.
                                if (!isEndListenerSet) {
                                    animatorSet.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            listview.setEnabled(true);
                                        }
                                    });
                                    isEndListenerSet = true;
                                }
                                animatorSet.start();
                            }
                        }

                        // If no photo cell was animated, the list is enabled again at once.
                        if (!isEndListenerSet) {
                            listview.setEnabled(true);
                        }
                        mPhotoIdRectMap.clear();

                        return true;
                    }
                }
        );
    }

    /**
     * Must run before the adapter switches to Grid. It works like the flow version, and also takes
     * each visible cell's current bitmap and hands the map to the adapter with setCachedBitmaps;
     * the end listener releases them with cleanCachedBitmaps.
     */
    public void prepareForDataSetChangeToGrid() {
        final ListView listview = getListView();
        int offset = 0;
        if (listview.getChildCount() == listview.getHeaderViewsCount()) {
            return;
        }
        listview.setEnabled(false);

        // set top photo position
        ViewGroup firstRawViewGroup = (ViewGroup) listview.getChildAt(0);
        // check if header is on top
        if (firstRawViewGroup == mHeaderView) {
            offset = 0;
        } else {
            View firstItemView = firstRawViewGroup.getChildAt(0);
            offset = (Integer) firstItemView.getTag(R.id.tag_item_position);
        }

        // save rects and bitmaps of currently visible photos
        final HashMap<String, Bitmap> photoBitmapCache = new HashMap<>();
        for (int i = listview.getHeaderViewsCount(); i < listview.getChildCount(); i++) {
            // Rows without the tag_is_data_row tag are not photo rows and are skipped.
            if (listview.getChildAt(i).getTag(R.id.tag_is_data_row) == null) {
                // skip rows that are not photo rows
                continue;
            }
            ViewGroup childViewGroup = (ViewGroup) listview.getChildAt(i);
            for (int j = 0; j < childViewGroup.getChildCount(); j++) {
                View child = childViewGroup.getChildAt(j);
                if (child.getVisibility() != View.VISIBLE || child instanceof Space) {
                    continue;
                }

                String id = (String) child.getTag(R.id.tag_item_id);
                Rect r = new Rect(child.getLeft(),
                        child.getTop() + childViewGroup.getTop(),
                        child.getRight(),
                        child.getBottom() + childViewGroup.getTop());
                mPhotoIdRectMap.put(id, r);

                AlbumAdapter.ViewHolder holder = (AlbumAdapter.ViewHolder) child.getTag();
                // The cell image is expected to be a BitmapDrawable; cells with no drawable are
                // left out of the cache.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) holder.image.getDrawable();
                if (bitmapDrawable != null) {
                    photoBitmapCache.put(id, bitmapDrawable.getBitmap());
                }
            }
        }
        mAdapter.setCachedBitmaps(photoBitmapCache);

        //get final position of all images
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        final int finalOffset = offset;
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);

                        //do all animations
                        boolean isEndListenerSet = false;
                        for (int k = listview.getHeaderViewsCount(); k < listview.getChildCount(); k++) {
                            final ViewGroup childViewGroup = (ViewGroup) listview.getChildAt(k);
                            if (childViewGroup.getTag(R.id.tag_is_data_row) == null) {
                                // skip rows that are not photo rows
                                continue;
                            }

                            for (int l = 0; l < childViewGroup.getChildCount(); l++) {
                                View child = childViewGroup.getChildAt(l);
                                if (child.getVisibility() != View.VISIBLE || child instanceof Space) {
                                    continue;
                                }

                                final AlbumAdapter.ViewHolder holder = (AlbumAdapter.ViewHolder) child.getTag();

                                String id = (String) child.getTag(R.id.tag_item_id);
                                Rect initial = mPhotoIdRectMap.get(id);
                                boolean shiftAnimation;

                                final Rect finalRect = new Rect(child.getLeft(),
                                        child.getTop() + childViewGroup.getTop(),
                                        child.getRight(),
                                        child.getBottom() + childViewGroup.getTop());

                                // Photos not visible before slide in from above or below the list,
                                // with the same rule as in the flow transition.
                                if (initial == null) {
                                    shiftAnimation = (Integer) child.getTag(R.id.tag_item_position) < finalOffset;

                                    int top, bottom;
                                    if (shiftAnimation) {
                                        top = -child.getHeight();
                                        bottom = 0;
                                    } else {
                                        top = listview.getHeight();
                                        bottom = top + child.getHeight();
                                    }

                                    initial = new Rect(child.getLeft(),
                                            top,
                                            child.getRight(),
                                            bottom);
                                }

                                // set clip and scaling to the initial
                                float scaleStart, scaleEnd;
                                Rect imageInitialClip, imageFinalClip;
                                // For a wide source cell, for example 300x150 flow going into
                                // 200x200 grid, scaleStart = 300/200 = 1.5, scaleEnd = 300/150 =
                                // 2, and diff = 200*(1-0.5)/2 = 50. The clip then runs from
                                // (0,50,200,150) to (50,50,150,150).
                                if (initial.width() > initial.height()) {
                                    scaleStart = (float) initial.width() / finalRect.height();
                                    scaleEnd = (float) initial.width() / initial.height();

                                    float initialRatio = 1 - (float) initial.height() / initial.width();
                                    int diff = (int) ((float) finalRect.width() * initialRatio / 2);

                                    imageInitialClip = new Rect(0,
                                            diff,
                                            finalRect.width(),
                                            finalRect.height() - diff);
                                    imageFinalClip = new Rect(diff,
                                            diff,
                                            finalRect.width() - diff,
                                            finalRect.height() - diff);
                                } else {
                                    // A tall source cell mirrors the wide case with width and
                                    // height swapped in the ratios; diff is still based on the
                                    // final width.
                                    scaleStart = (float) initial.height() / finalRect.width();
                                    scaleEnd = (float) initial.height() / initial.width();

                                    float initialRatio = 1 - (float) initial.width() / initial.height();
                                    int diff = (int) ((float) finalRect.width() * initialRatio / 2);

                                    imageInitialClip = new Rect(diff,
                                            0,
                                            finalRect.width() - diff,
                                            finalRect.height());
                                    imageFinalClip = new Rect(diff,
                                            diff,
                                            finalRect.width() - diff,
                                            finalRect.height() - diff);
                                }

                                // Straight linear interpolation of each edge between the initial
                                // and final clip rectangles.
                                ValueAnimator clipping = ValueAnimator.ofObject(new TypeEvaluator<Rect>() {
                                    @Override
                                    public Rect evaluate(float fraction, Rect s, Rect e) {
                                        return new Rect((int) (s.left + (e.left - s.left) * fraction),
                                                (int) (s.top + (e.top - s.top) * fraction),
                                                (int) (s.right + (e.right - s.right) * fraction),
                                                (int) (s.bottom + (e.bottom - s.bottom) * fraction));
                                    }
                                }, imageInitialClip, imageFinalClip);
                                clipping.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        Rect tempRect = (Rect) valueAnimator.getAnimatedValue();
                                        holder.image.setClipBounds(tempRect);
                                    }
                                });

                                ObjectAnimator tranX = ObjectAnimator.ofFloat(child, "translationX", new float[]{initial.centerX() - finalRect.centerX(), 0});
                                ObjectAnimator tranY = ObjectAnimator.ofFloat(child, "translationY", new float[]{initial.centerY() - finalRect.centerY(), 0});
                                ObjectAnimator scalX = ObjectAnimator.ofFloat(child, "scaleX", new float[]{scaleStart, scaleEnd});
                                ObjectAnimator scalY = ObjectAnimator.ofFloat(child, "scaleY", new float[]{scaleStart, scaleEnd});

                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(clipping, tranX, tranY, scalX, scalY);

                                // The single end listener re-enables the list and also releases
                                // the bitmaps handed to the adapter before the switch.
                                if (!isEndListenerSet) {
                                    animatorSet.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            listview.setEnabled(true);
                                            mAdapter.cleanCachedBitmaps();
                                        }
                                    });
                                    isEndListenerSet = true;
                                }
                                animatorSet.start();
                            }
                        }

                        if (!isEndListenerSet) {
                            listview.setEnabled(true);
                        }

                        // Clears the recorded rectangles so that the next mode switch starts from
                        // an empty map.
                        mPhotoIdRectMap.clear();
                        return true;
                    }
                }
        );
    }

}
