/*
 * Drives a grid of video clips that loads page by page, while subclasses supply the request type,
 * the tasks for the first and later pages, and how clips are taken out of a response. onRefresh
 * and onAppend start tasks and set the inherited isRefreshing and isAppending flags.
 * onRequestSuccess then tells the two cases apart by the "offset" request parameter and either
 * replaces or extends mVideos, which the BigVideoAdapter wraps directly. The clip list and the
 * next offset are carried across recreation in the saved-instance Bundle. mNextOffset changes only
 * through setNextOffset or a state restore, never from a response here.
 */
package ru.pelraro.my.fragment.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.adapter.video.BigVideoAdapter;
import ru.pelraro.my.fragment.RefreshableGridFragment;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.data.Sync;

public abstract class BaseVideoFragment extends RefreshableGridFragment implements AsyncRequestListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the clip list and the next offset, written in onSaveInstanceState and read
     * back in onCreate.
     */
    protected static final String STATE_ITEMS = "BaseVideoFragment.VideoItems";
    protected static final String STATE_POSITION = "BaseVideoFragment.Position";

    private BigVideoAdapter mAdapter;

    private AsyncRequestTask mTask;
    /**
     * The adapter is built over this same list object, so clear and addAll followed by a notify
     * are enough to update the grid. A restored value can be null, which is why onViewCreated and
     * onStart check for null.
     */
    private ArrayList<VideoClip> mVideos = new ArrayList<VideoClip>();
    private int mNextOffset;

    /**
     * Set to true when a response brings no clips. It is not saved to the Bundle, so after
     * recreation it starts as false again.
     */
    private boolean mIsAllDataDownloaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mVideos = savedInstanceState.getParcelableArrayList(STATE_ITEMS);
            mNextOffset = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is made here only when restored clips exist. Otherwise addAdapter creates it
        // when the first non-empty response arrives.
        if (mVideos != null && !mVideos.isEmpty()) {
            setListAdapter(mAdapter = new BigVideoAdapter(getActivity(), mVideos));
            // Passes whether more pages may follow, so the endless footer stays enabled unless an
            // earlier response came back empty.
            appendComplete(!mIsAllDataDownloaded);
        }

        GridView grid = (GridView) getListView();
        grid.setOnItemClickListener(this);


        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mVideos != null) {
            // Sync.updateVideos runs each time the fragment starts, and the adapter is notified
            // only when it returns true.
            if (Sync.updateVideos(mVideos)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A pending request is cancelled without interrupting it. Both flags are cleared so the
        // next view can start new requests.
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        isRefreshing = false;
        isAppending = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_ITEMS, mVideos);
        outState.putInt(STATE_POSITION, mNextOffset);
        super.onSaveInstanceState(outState);
    }

    public abstract int getTitleRes();

    @Override
    public void onRefresh(boolean checkNewClips) {
        // Repeated refreshes are ignored while one is running. isAppending is also raised so that
        // onAppend cannot start a page in parallel, and any running task, including an append, is
        // cancelled first.
        if (!isRefreshing) {
            isRefreshing = true;
            isAppending = true;
            if (mTask != null) {
                mTask.cancel(false);
                mTask = null;
            }
            mTask = refreshVideos();
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // At most one append runs at a time; onRequestSuccess or onRequestFailure clears the flag.
        if (!isAppending) {
            isAppending = true;
            mTask = appendVideos(mNextOffset);
        }
    }

    protected void setNextOffset(int offset) {
        mNextOffset = offset;
    }

    protected int getOffset() {
        return mNextOffset;
    }

    protected abstract AsyncRequestTask refreshVideos();

    protected abstract AsyncRequestTask appendVideos(int offset);

    protected abstract List<VideoClip> obtainVideos(Object data, TreeMap<String, String> params);

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {
        // Callbacks for other request types are ignored, so only responses of the subclass's own
        // type change state.
        if (requestType == getRequestType()) {
            String offset = params.get("offset");
            List<VideoClip> videoClip = obtainVideos(data, params);
            // A missing, empty or "0" offset is a refresh. For example, offset "20" takes the
            // append branch.
            if (TextUtils.isEmpty(offset) || "0".equals(offset)) {//refresh
                // An empty refresh keeps the clips already shown. setState(STATE_EMPTY, false) is
                // called only when there are no clips at all.
                if (videoClip != null && !videoClip.isEmpty()) {
                    mVideos.clear();
                    mVideos.addAll(videoClip);
                    addAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    mIsAllDataDownloaded = true;
                    if (mVideos.isEmpty()) {
                        setState(STATE_EMPTY, false);
                    }
                }
                isRefreshing = false;
                isAppending = false;
                refreshComplete();
                if (getAdapterWrapper() != null) {
                    getAdapterWrapper().notifyDataSetChanged();
                }
            } else {//append
                // Only the append flag is cleared, so a refresh that is still running keeps
                // isRefreshing set.
                isAppending = false;
                if (videoClip != null && !videoClip.isEmpty()) {
                    mVideos.addAll(videoClip);
                    addAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    // appendComplete(false) marks the end of the data, so no more pages are asked
                    // for.
                    appendComplete(false);
                    mIsAllDataDownloaded = true;
                    if (mVideos.isEmpty()) {
                        setState(STATE_EMPTY, false);
                    }
                }
                if (getAdapterWrapper() != null) {
                    getAdapterWrapper().notifyDataSetChanged();
                }

            }
        }
    }

    protected abstract RequestType getRequestType();

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> params) {
        // Both flags are cleared so the user can try again. appendComplete is called only when an
        // adapter already exists.
        if (requestType == getRequestType()) {
            isAppending = false;
            isRefreshing = false;
            refreshComplete();
            if (getListAdapter() != null) {
                appendComplete(false);
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
        // do nothing
    }

    /**
     * The adapter is created only once, because later responses change the shared mVideos list in
     * place.
     */
    private void addAdapter() {
        if (getListAdapter() == null) {
            setListAdapter(mAdapter = new BigVideoAdapter(getActivity(), mVideos));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The grid position is used directly as the index into mVideos, since this grid adds no
        // header rows.
        VideoClip item = mVideos.get(i);
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("video_clip", item);
        // When nested, the player is started through the parent fragment; otherwise it is started
        // from this fragment.
        if (getParentFragment() != null) {
            getParentFragment().startActivity(intent);
        } else {
            startActivity(intent);
        }
        logClick();
    }

    protected void logClick() {
        // Hook for subclasses that track clicks
    }

}
