/*
 * Shows the clips of a single video album, reusing the grid and paging of MyVideoFragment but
 * requesting VIDEO_GET pages for the album given in the arguments. onCreate reads the album and
 * the owner id from the arguments and retains the instance, so the list and flags live on across
 * activity recreation. onResume reloads when UpdateableContent.MyVideo.needUpdate judges the time
 * stamped in mLastUpdate stale. The first non-empty reload also fills in a missing album title.
 */
package ru.pelraro.my.fragment.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.UpdateableContent;

public class VideoAlbumFragment extends MyVideoFragment {

    private VideoAlbum mAlbum;
    /**
     * Time of the last completed reload. Only the reload branch of onRequestSuccess sets it, and
     * onResume checks it.
     */
    private long mLastUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            mAlbum = args.getParcelable("video_album");
            mUid = args.getString("user_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mAlbum != null && mAlbum.getName() !=null) {
            getActivity().getActionBar().setTitle(mAlbum.getName());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.video_empty_album);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UpdateableContent.MyVideo.needUpdate(mLastUpdate)) {
            onRefresh(false);
        }
    }

    @Override
    protected AsyncRequestTask createRequestTask() {
        // mAlbum must be set from the "video_album" argument before any request, since its id is
        // read here.
        return MyWorldServerManager.getInstance().getVideoFromAlbum(this, getUid(), mAlbum.getId(), 20, mNextOffset);
    }

    @Override
    public void onRequestSuccess(RequestType requestCode, Object data, TreeMap<String, String> params) {
        // Drops replies that arrive after the fragment has left its activity, since the handlers
        // touch the action bar and the adapter.
        if (!isAdded()) {
            return;
        }
        if (requestCode == RequestType.VIDEO_GET) {
            String offset = params.get("offset");
            PaginationResponse response = (PaginationResponse) data;
            boolean refresh = !TextUtils.isEmpty(offset) && !"0".equals(offset);
            if (refresh) {
                //pagination
                isAppending = false;
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mVideos.addAll((Collection) response.data);
                    // Unlike the parent, an appended page notifies the existing adapter instead of
                    // building a new one.
                    getAdapterWrapper().notifyDataSetChanged();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    appendComplete(false);
                    mIsAllDataDownloaded = true;
                }
                refreshComplete();
            } else {
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mVideos.clear();
                    mVideos.addAll((Collection) response.data);
                    initAdapter();
                    updateTitle();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    // An empty reload clears the list and sets a fresh adapter, so an album that
                    // became empty shows the empty-album text rather than its old clips.
                    mVideos.clear();
                    initAdapter();
                    appendComplete(false);
                    mIsAllDataDownloaded = true;
                }
                isRefreshing = false;
                isAppending = false;
                refreshComplete();
                mLastUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs only after a non-empty reload, so the first clip exists. When the album was passed
     * without a name, it copies that clip's album name and shows it as the title.
     */
    private void updateTitle() {
        if (mAlbum.getName() == null) {
            mAlbum.setName(mVideos.get(0).getAlbum().getName());
            getActivity().getActionBar().setTitle(mAlbum.getName());
        }
    }

    @Override
    public void onRequestFailure(RequestType requestCode, Exception e, TreeMap<String, String> params) {
        if (requestCode == RequestType.VIDEO_GET) {
            isAppending = false;
            isRefreshing = false;
            refreshComplete();
            if (getListAdapter() != null) {
                appendComplete(false);
            }
            // Beyond the parent's handling, the fragment is also switched to the failure state.
            setState(STATE_FAIL, true);
        }
    }

    @Override
    protected void logClick() {
    }
}
