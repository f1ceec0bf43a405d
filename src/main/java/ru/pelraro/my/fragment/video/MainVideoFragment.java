/*
 * Builds the main video screen: a ListView of the user's latest clips, topped by a header that
 * holds a horizontal list of the user's video albums. Both lists load page by page from
 * MyWorldServerManager. Each list keeps its request task, items, next offset, loaded and appending
 * flags, and last update time in a DataHolder, which is saved to and restored from the Bundle.
 * checkData, called from onStart and onResume, starts onAppend for any holder that is not yet
 * loaded. The request callbacks fill the holder, update its endless wrapper, mark it loaded and
 * call checkData again, which swaps the progress bar for the list once both holders are loaded.
 */
package ru.pelraro.my.fragment.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.video.VideoAlbumActivity;
import ru.pelraro.my.activity.video.VideoAlbumsActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.video.BaseVideoAdapter;
import ru.pelraro.my.adapter.video.BigVideoAdapter;
import ru.pelraro.my.adapter.video.TwoColumnsVideoAdapter;
import ru.pelraro.my.adapter.video.VideoAlbumsAdapter;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.data.Sync;

public class MainVideoFragment extends BaseFragment implements View.OnClickListener, AsyncRequestListener,
        BaseEndlessAdapterWrapper.OnAppendListener, AdapterView.OnItemClickListener,
        TwoColumnsVideoAdapter.OnVideoclipClickListener,
        it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {

    /**
     * Page size sent with both the clip request and the album request.
     */
    public static final int VIDEOS_LIMIT = 20;

    public static final String STATE_MY_VIDEOS_LIST = "my_videos_list";
    public static final String STATE_MY_VIDEOS_NEXT_OFFSET = "my_videos_next_offset";
    public static final String STATE_MY_VIDEOS_IS_LOADED = "my_videos_is_loaded";
    public static final String STATE_MY_VIDEOS_LAST_UPDATE = "my_videos_last_update";

    public static final String STATE_MY_ALBUMS_LIST = "my_albums_list";
    public static final String STATE_MY_ALBUMS_NEXT_OFFSET = "my_albums_next_offset";
    public static final String STATE_MY_ALBUMS_IS_LOADED = "my_albums_is_loaded";
    public static final String STATE_MY_ALBUMS_LAST_UPDATE = "my_albums_last_update";
    /**
     * Bundle key for the horizontal album list's own view state, restored in initView after its
     * adapter is set.
     */
    public static final String STATE_MY_ALBUMS_LIST_STATE = "my_albums_page";

    private DataHolder<VideoAlbum> mMyAlbums;
    private DataHolder<VideoClip> mMyVideos;

    private MainMenuActivity mActivity;
    
    private String mUid;

    private View mMyVideosTitle;
    private View mEmptyVideosTitle;

    private HListView mHListAlbums;
    private BaseVideoAdapter mMyVideoAdapter;
    private VideoAlbumsAdapter mMyVideoAlbumsAdapter;
    private ListView mListView;
    private View mProgressBar;
    private View mMyAlbumsBlock;
    private EndlessAdapterWrapper mMyVideoAdapterWrapper;
    private EndlessAdapterWrapper mMyVideoalbumAdapterWrapper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainMenuActivity, or it throws ClassCastException.
        // mActivity serves as the Context for inflating views, building adapters and creating
        // intents, and it is null after onDetach.
        mActivity = (MainMenuActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            mMyVideos = new DataHolder<VideoClip>();

            mMyAlbums = new DataHolder<VideoAlbum>();
        } else {
            // On restore, each holder is rebuilt from its saved fields. task and isAppending are
            // not saved, so they start as null and false.
            mMyVideos = new DataHolder<VideoClip>();
            mMyVideos.data = savedInstanceState.getParcelableArrayList(STATE_MY_VIDEOS_LIST);
            mMyVideos.nextOffset = savedInstanceState.getInt(STATE_MY_VIDEOS_NEXT_OFFSET);
            mMyVideos.isLoaded = savedInstanceState.getBoolean(STATE_MY_VIDEOS_IS_LOADED);
            mMyVideos.lastUpdate = savedInstanceState.getLong(STATE_MY_VIDEOS_LAST_UPDATE);

            mMyAlbums = new DataHolder<VideoAlbum>();
            mMyAlbums.data = savedInstanceState.getParcelableArrayList(STATE_MY_ALBUMS_LIST);
            mMyAlbums.nextOffset = savedInstanceState.getInt(STATE_MY_ALBUMS_NEXT_OFFSET);
            mMyAlbums.isLoaded = savedInstanceState.getBoolean(STATE_MY_ALBUMS_IS_LOADED);
            mMyAlbums.lastUpdate = savedInstanceState.getLong(STATE_MY_ALBUMS_LAST_UPDATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_MY_VIDEOS_LIST, mMyVideos.data);
        outState.putInt(STATE_MY_VIDEOS_NEXT_OFFSET, mMyVideos.nextOffset);
        outState.putBoolean(STATE_MY_VIDEOS_IS_LOADED, mMyVideos.isLoaded);
        outState.putLong(STATE_MY_VIDEOS_LAST_UPDATE, mMyVideos.lastUpdate);

        outState.putParcelableArrayList(STATE_MY_ALBUMS_LIST, mMyAlbums.data);
        outState.putInt(STATE_MY_ALBUMS_NEXT_OFFSET, mMyAlbums.nextOffset);
        outState.putBoolean(STATE_MY_ALBUMS_IS_LOADED, mMyAlbums.isLoaded);
        outState.putLong(STATE_MY_ALBUMS_LAST_UPDATE, mMyAlbums.lastUpdate);
        // mHListAlbums is created in initView, so this line expects the view to exist when state
        // is saved.
        outState.putParcelable(STATE_MY_ALBUMS_LIST_STATE, mHListAlbums.onSaveInstanceState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent. initView later finds the list and progress bar through
        // getView(), which is set by the time onViewCreated runs.
        return View.inflate(mActivity, R.layout.fr_main_video, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initView(savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-checked on every start: this either refreshes the visible blocks or starts loading
        // any list that is not loaded yet.
        checkData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If either holder is stale, both are reset to offset 0 and marked not loaded, so
        // checkData asks for first pages again. Offset 0 then makes onRequestSuccess clear the old
        // items before adding the new ones.
        if (UpdateableContent.MyVideo.needUpdate(mMyVideos.lastUpdate) || UpdateableContent.MyVideo.needUpdate(mMyAlbums.lastUpdate)) {
            mMyVideos.isLoaded = false;
            mMyVideos.nextOffset = 0;
            mMyVideos.isAppending = false;

            mMyAlbums.isLoaded = false;
            mMyAlbums.nextOffset = 0;
            mMyAlbums.isAppending = false;

            checkData();
        }
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled and the appending flags cleared, so checkData on the next
        // view can start fresh requests.
        if (mMyVideos.task != null) {
            mMyVideos.task.cancel(false);
            mMyVideos.task = null;
        }

        if (mMyAlbums.task != null) {
            mMyAlbums.task.cancel(false);
            mMyAlbums.task = null;
        }

        mMyVideos.isAppending = false;
        mMyAlbums.isAppending = false;

        super.onDestroyView();
    }

    private void initView(Bundle state) {

        // The header is placed in a FrameLayout that has AbsListView layout params (full width,
        // height of its content) and is then added as the ListView header.
        ViewGroup header = (ViewGroup) View.inflate(mActivity, R.layout.header_main_video, null);

        FrameLayout container = new FrameLayout(mActivity);
        container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        container.addView(header);

        header.findViewById(R.id.btn_all_my_video).setOnClickListener(this);

        mProgressBar = getView().findViewById(R.id.progress_bar);

        mMyAlbumsBlock = header.findViewById(R.id.my_video_block);
        mMyVideosTitle = header.findViewById(R.id.title_popular_video);
        mEmptyVideosTitle = header.findViewById(R.id.empty_video_label);

        mListView = (ListView) getView().findViewById(R.id.list);
        // Adding the header as not selectable shifts ListView positions by the header count, which
        // onItemClick subtracts.
        mListView.addHeaderView(container, null, false);

        mHListAlbums = (HListView) header.findViewById(R.id.hlist_videoalbums);
        mHListAlbums.setOnItemClickListener(this);
        // The adapters wrap the holders' data lists directly. The holders must therefore keep the
        // same list object and change it with clear and addAll rather than replace it.
        mMyVideoAlbumsAdapter = new VideoAlbumsAdapter(mActivity, R.layout.item_hlist_video_album, mMyAlbums.data);
        // The wrapper calls back onAppend with this album adapter when it needs more rows, using a
        // horizontal pending row layout.
        mMyVideoalbumAdapterWrapper = new EndlessAdapterWrapper(mActivity, mMyVideoAlbumsAdapter, this, R.layout.item_pending_horizontal);

        mHListAlbums.setAdapter(mMyVideoalbumAdapterWrapper);
        if(state != null && state.getParcelable(STATE_MY_ALBUMS_LIST_STATE) != null) {
            mHListAlbums.onRestoreInstanceState(state.getParcelable(STATE_MY_ALBUMS_LIST_STATE));
        }
        mMyVideoalbumAdapterWrapper.setAppendingEnabled(true);

        // On tablets the two-column adapter reports clip clicks through onVideoclipClicked, and
        // rows get a divider height. On phones, ListView item clicks go to onItemClick.
        if (UIUtils.isTablet()) {
            TwoColumnsVideoAdapter videoAdapter = new TwoColumnsVideoAdapter(mActivity, mMyVideos.data);
            videoAdapter.setOnVideoclipClickListener(this);
            mMyVideoAdapter = videoAdapter;
            mListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
        } else {
            mMyVideoAdapter = new BigVideoAdapter(mActivity, mMyVideos.data);
            mListView.setOnItemClickListener(this);
        }
        mMyVideoAdapterWrapper = new EndlessAdapterWrapper(mActivity, mMyVideoAdapter, this);
        mMyVideoAdapterWrapper.setAppendingEnabled(true);
        mListView.setAdapter(mMyVideoAdapterWrapper);
    }

    private void checkData() {
        checkMyAlbums();
        checkMyVideos();

        // The progress bar is hidden only after both holders are loaded, which also covers the
        // case where a request failed.
        if (isAllDataLoaded() && mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When albums are loaded, the album block is shown or hidden depending on whether any exist.
     * When they are not loaded and no request is running, the first page is requested and the
     * empty label is hidden.
     */
    private void checkMyAlbums() {
        if (mMyAlbums.isLoaded) {
            if (mMyAlbums.data.isEmpty()) {
                mMyAlbumsBlock.setVisibility(View.GONE);
            } else {
                mMyAlbumsBlock.setVisibility(View.VISIBLE);
            }
        } else if (!mMyAlbums.isAppending) {
            onAppend(mMyVideoAlbumsAdapter);
            mEmptyVideosTitle.setVisibility(View.GONE);
        }
    }

    /**
     * This runs after checkMyAlbums, so its album block visibility wins. With no clips, the album
     * block is hidden even if albums exist.
     */
    private void checkMyVideos() {
        if (mMyVideos.isLoaded) {
            if (mMyVideos.data.isEmpty()) {
                mMyAlbumsBlock.setVisibility(View.GONE);
                mMyVideosTitle.setVisibility(View.GONE);
                mEmptyVideosTitle.setVisibility(View.VISIBLE);
            } else {
                mMyAlbumsBlock.setVisibility(View.VISIBLE);
                mMyVideosTitle.setVisibility(View.VISIBLE);
                mEmptyVideosTitle.setVisibility(View.GONE);
                if (Sync.updateVideos(mMyVideos.data)) {
                    mMyVideoAdapter.notifyDataSetChanged();
                }
            }
        } else if (!mMyVideos.isAppending) {
            onAppend(mMyVideoAdapter);
            mEmptyVideosTitle.setVisibility(View.GONE);
        }
    }

    private boolean isAllDataLoaded() {
        return mMyVideos.isLoaded && mMyAlbums.isLoaded;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_all_my_video:
                startActivity(new Intent(mActivity, VideoAlbumsActivity.class));
                break;
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // The adapter's identity picks the request: mMyVideoAdapter asks for the latest clips, and
        // any other adapter asks for albums.
        if (adapter == mMyVideoAdapter) {
            if (!mMyVideos.isAppending) {
                mMyVideos.isAppending = true;
                ServerManager manager = MyWorldServerManager.getInstance();
                // The offset comes from the holder: 0 for the first call, then the offset returned
                // by the previous successful page.
                mMyVideos.task = manager.getVideoLast(this, getUid(), VIDEOS_LIMIT, mMyVideos.nextOffset);
            }
        } else {
            if (!mMyAlbums.isAppending) {
                mMyAlbums.isAppending = true;
                MyWorldServerManager manager = MyWorldServerManager.getInstance();
                mMyAlbums.task = manager.getVideoAlbums(this, getUid(), VIDEOS_LIMIT, mMyAlbums.nextOffset);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {
        // Responses that arrive after the fragment is no longer added are dropped, since the views
        // may be gone.
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case VIDEO_LAST:
                if (data == null) {
                    mMyVideoAdapterWrapper.setAppendingEnabled(false);
                } else {
                    PaginationResponse response = (PaginationResponse) data;
                    String stringOffset = params.get("offset");
                    // A null or "0" offset means a first page: old items are cleared and
                    // lastUpdate is stamped, so lastUpdate changes only on a first-page success.
                    if (stringOffset == null || stringOffset.equals("0")) {
                        mMyVideos.data.clear();
                        mMyVideos.lastUpdate = System.currentTimeMillis();
                    }
                    // An empty page turns off endless appending and leaves nextOffset as it was.
                    if (response.data == null || ((List) response.data).isEmpty()) {
                        mMyVideoAdapterWrapper.setAppendingEnabled(false);
                    } else {
                        mMyVideos.nextOffset = response.offset;
                        mMyVideos.data.addAll((Collection) response.data);
                        mMyVideoAdapterWrapper.setAppendingEnabled(true);
                    }
                }
                mMyVideos.isAppending = false;
                mMyVideoAdapterWrapper.notifyDataSetChanged();
                // The holder is marked loaded even when data was null, so checkData does not
                // request it again on its own.
                mMyVideos.isLoaded = true;
                checkData();
                break;
            case VIDEO_ALBUMS:
                if (data == null) {
                    mMyVideoalbumAdapterWrapper.setAppendingEnabled(false);
                } else {
                    PaginationResponse response = (PaginationResponse) data;
                    String stringOffset = params.get("offset");
                    if (stringOffset == null || stringOffset.equals("0")) {
                        mMyAlbums.data.clear();
                        mMyAlbums.lastUpdate = System.currentTimeMillis();
                    }
                    // Same flow as for clips: a non-empty page moves nextOffset forward and keeps
                    // appending enabled, and an empty page turns appending off.
                    if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                        mMyAlbums.nextOffset = response.offset;
                        mMyAlbums.data.addAll((Collection) response.data);
                        mMyVideoalbumAdapterWrapper.setAppendingEnabled(true);
                    } else {
                        mMyVideoalbumAdapterWrapper.setAppendingEnabled(false);
                    }
                }
    
                mMyAlbums.isAppending = false;
                mMyVideoalbumAdapterWrapper.notifyDataSetChanged();
                mMyAlbums.isLoaded = true;
                checkData();
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> params) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case VIDEO_LAST:
                // A failure counts as loaded with appending turned off, so the progress bar can be
                // hidden and no automatic retry loop starts.
                mMyVideos.isAppending = false;
                mMyVideoAdapterWrapper.setAppendingEnabled(false);
                mMyVideoAdapterWrapper.notifyDataSetChanged();
                mMyVideos.isLoaded = true;
                checkData();
                break;
            case VIDEO_ALBUMS:
                mMyAlbums.isAppending = false;
                mMyVideoalbumAdapterWrapper.setAppendingEnabled(false);
                mMyVideoalbumAdapterWrapper.notifyDataSetChanged();
                mMyAlbums.isLoaded = true;
                checkData();
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {

    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    /**
     * The uid is read from PrefUtils on first use and cached for the lifetime of this instance.
     */
    private String getUid(){
        if (mUid == null) {
            mUid = PrefUtils.getUid();
        }

        return mUid;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Removes the header rows from the position. For example, pos 1 with one header gives
        // index 0 into mMyVideos.data.
        int position = pos - mListView.getHeaderViewsCount();
        VideoClip videoClip = mMyVideos.data.get(position);
        openVideoClip(videoClip);
    }

    private void openVideoClip(VideoClip videoClip) {
        Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
        intent.putExtra("video_clip", videoClip);
        startActivity(intent);
    }

    @Override
    public void onVideoclipClicked(VideoClip videoClip) {
        openVideoClip(videoClip);
    }

    @Override
    public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int position, long id) {
        // The horizontal list has no header, so position indexes mMyAlbums.data directly. The null
        // check covers only a null element, not a position out of range.
        VideoAlbum videoAlbum = mMyAlbums.data.get(position);
        if (videoAlbum == null) {
            return;
        }
        Intent intent = new Intent(mActivity, VideoAlbumActivity.class);
        intent.putExtra("video_album", videoAlbum);
        startActivity(intent);
    }

    /**
     * Paging state for one list, used once for clips and once for albums.
     */
    private static class DataHolder<T extends Parcelable> {
        /**
         * Kept so that onDestroyView can cancel the request that is in flight.
         */
        public AsyncRequestTask task;
        public ArrayList<T> data = new ArrayList<T>();
        public int nextOffset;
        public boolean isLoaded;
        /**
         * Guards onAppend so that each list has at most one request running.
         */
        public boolean isAppending;
        /**
         * Time in milliseconds from System.currentTimeMillis at the last first-page success. It is
         * 0 until then, and onResume passes it to needUpdate.
         */
        public long lastUpdate;
    }
}
