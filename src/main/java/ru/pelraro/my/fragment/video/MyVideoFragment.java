/*
 * Shows a paged grid of video clips for one user and opens the player when a clip is tapped.
 * onRefresh and onAppend both build their request through createRequestTask, which asks the server
 * for 20 clips starting at mNextOffset. The reply arrives in onRequestSuccess or onRequestFailure,
 * which fill mVideos, move mNextOffset and release the inherited isRefreshing and isAppending
 * flags. mVideos and the offset survive view recreation through the saved state bundle. Subclasses
 * change the request by overriding createRequestTask, and add click logging through logClick.
 */
package ru.pelraro.my.fragment.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.adapter.video.BigVideoAdapter;
import ru.pelraro.my.fragment.RefreshableGridFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.data.Sync;

public class MyVideoFragment extends RefreshableGridFragment implements AsyncRequestListener, AdapterView.OnItemClickListener {

    private static final String STATE_VIDEOCLIPS = "MyVideoFragment.Videoclip";
    private static final String STATE_OFFSET = "MyVideoFragment.Offset";
    /**
     * Backing list for the grid and the list handed to each adapter; once the view exists it is
     * cleared and refilled in place rather than replaced.
     */
    protected ArrayList<VideoClip> mVideos = new ArrayList<VideoClip>();
    protected boolean mIsAllDataDownloaded;
    /**
     * Offset for the next append request. It is copied from PaginationResponse.offset after each
     * non-empty page and reset to 0 by onRefresh.
     */
    protected int mNextOffset;
    /**
     * The request in flight, kept so it can be cancelled when a refresh starts or the view is
     * destroyed.
     */
    protected AsyncRequestTask mTask;
    protected BigVideoAdapter mAdapter;
    /**
     * User whose videos are shown; getUid fills it lazily, unless a subclass sets it before the
     * first request.
     */
    protected String mUid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mVideos = savedInstanceState.getParcelableArrayList(STATE_VIDEOCLIPS);
            mNextOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
        // the list is only saved when it is not empty
        if (mVideos == null) {
            mVideos = new ArrayList<VideoClip>();
        }

        // Restored clips get an adapter at once. mIsAllDataDownloaded is negated and passed to
        // appendComplete, the same flag the success handler uses to say whether more pages may
        // follow.
        if (mVideos != null && !mVideos.isEmpty()) {
            initAdapter();
            appendComplete(!mIsAllDataDownloaded);
        }
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mVideos != null) {
            // Sync.updateVideos reports whether it changed clips in the list, and only then is the
            // grid redrawn.
            if (Sync.updateVideos(mVideos)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideos != null && mVideos.size() > 0 && getAdapterWrapper() != null) {
            outState.putParcelableArrayList(STATE_VIDEOCLIPS, mVideos);
            outState.putInt(STATE_OFFSET, mNextOffset);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the task and resetting both flags lets a recreated view start new requests
        // instead of being blocked by one whose view is gone.
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        isRefreshing = false;
        isAppending = false;
    }

    @Override
    public void onRefresh(boolean byUser) {
        // isAppending is set too, so onAppend stays idle while the reload runs. The previous task
        // is cancelled and the offset reset so the request starts at the first page.
        if (!isRefreshing) {
            isRefreshing = true;
            isAppending = true;
            if (mTask != null) {
                mTask.cancel(false);
                mTask = null;
            }
            mNextOffset = 0;
            mTask = createRequestTask();
        }
    }

    /**
     * Page size is fixed at 20, and the offset is whatever mNextOffset holds at call time, which
     * is why onRefresh zeroes it first.
     */
    protected AsyncRequestTask createRequestTask() {
        return MyWorldServerManager.getInstance().getVideoLast(this, getUid(), 20, mNextOffset);
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // Only one append runs at a time; onRequestSuccess or onRequestFailure clears the flag.
        if (!isAppending) {
            isAppending = true;
            mTask = createRequestTask();
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestCode, Object data, TreeMap<String, String> params) {
        if (requestCode == RequestType.VIDEO_LAST) {
            String offset = params.get("offset");
            PaginationResponse response = (PaginationResponse) data;
            // The request's own offset parameter picks the branch. A nonzero value such as "20"
            // makes the local named refresh true, which leads to the pagination branch. A missing,
            // empty or "0" offset means a full reload.
            boolean refresh = !TextUtils.isEmpty(offset) && !"0".equals(offset);
            if (refresh) {
                //pagination
                isAppending = false;
                // A non-empty page extends the list and keeps loading enabled. An empty or missing
                // page marks the end and turns appending off.
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mVideos.addAll((Collection) response.data);
                    initAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    appendComplete(false);
                    mIsAllDataDownloaded = true;
                }
                getAdapterWrapper().notifyDataSetChanged();
            } else {
                // A non-empty reload replaces the list. An empty one only marks everything
                // downloaded and leaves the old clips on screen.
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mVideos.clear();
                    mVideos.addAll((Collection) response.data);
                    initAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    mIsAllDataDownloaded = true;
                }
                isRefreshing = false;
                isAppending = false;
                refreshComplete();
                if (getAdapterWrapper() != null)
                    getAdapterWrapper().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType requestCode, Exception e, TreeMap<String, String> params) {
        if (requestCode == RequestType.VIDEO_LAST) {
            // Both flags are cleared whichever request of this type failed, and appendComplete is
            // called only once an adapter is set.
            isAppending = false;
            isRefreshing = false;
            refreshComplete();
            if (getListAdapter() != null)
                appendComplete(false);
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestCode, Object data, TreeMap<String, String> params) {
    }

    /**
     * Builds a new adapter over mVideos on every call and keeps it in mAdapter for onStart.
     */
    protected void initAdapter() {
        BigVideoAdapter adapter = new BigVideoAdapter(getActivity(), mVideos);
        setListAdapter(mAdapter = adapter);
    }

    /**
     * Uses mUid if a subclass or the arguments set it; otherwise it takes the stored user id from
     * PrefUtils and caches it.
     */
    protected String getUid() {
        if (mUid == null)
            mUid = PrefUtils.getUid();
        return mUid;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The click position is used directly as the index into mVideos, with no header offset.
        VideoClip clip = mVideos.get(position);
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("video_clip", clip);
        startActivity(intent);
        // Hook for subclasses, called after the player activity is started; it does nothing here.
        logClick();
    }

    protected void logClick() {
    }
}
