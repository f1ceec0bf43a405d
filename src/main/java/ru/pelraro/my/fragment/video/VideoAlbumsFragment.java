/*
 * Shows a paged list of a user's video albums and opens an album when tapped, refusing albums the
 * viewer cannot access. onRefresh asks the server for the first 20 albums and onAppend for 20 more
 * from mNextOffset. onRequestSuccess fills mAlbums and advances the offset, while onRequestFailure
 * only releases the inherited isRefreshing and isAppending flags. The album list and offset
 * survive view recreation through the saved state bundle. onResume reloads when
 * UpdateableContent.MyVideo.needUpdate judges the time stamped in mLastUpdate stale.
 */
package ru.pelraro.my.fragment.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.video.VideoAlbumActivity;
import ru.pelraro.my.adapter.video.VideoAlbumsAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UpdateableContent;

public class VideoAlbumsFragment extends RefreshableListFragment implements AsyncRequestListener, AdapterView.OnItemClickListener {

    private static final String STATE_VIDEOALBUMS = "VideoAlbumsFragment.Videoalbums";
    private static final String STATE_OFFSET = "VideoAlbumsFragment.Offset";

    /**
     * Created or restored in onViewCreated. Later it is cleared and refilled in place, so the
     * adapter built over it is kept.
     */
    private ArrayList<VideoAlbum> mAlbums;
    private boolean mIsAllDataDownloaded;
    /**
     * Offset of the next page, copied from PaginationResponse.offset after each non-empty page.
     */
    private int mNextOffset;
    private AsyncRequestTask mTask;
    /**
     * Owner of the albums: the "user_id" argument, or the user id from PrefUtils when none was
     * given.
     */
    private String mUid;
    /**
     * Time of the last completed reload; replies to append requests leave it unchanged.
     */
    private long mLastUpdate;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAlbums = savedInstanceState.getParcelableArrayList(STATE_VIDEOALBUMS);
            mNextOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
        if (mAlbums == null) {
            mAlbums = new ArrayList<VideoAlbum>();
        }
        // Read on every view creation; getUid falls back to PrefUtils only while this is still
        // null.
        if (getArguments() != null)
            mUid = getArguments().getString("user_id");
        // Restored albums get an adapter at once, and the load-more state follows
        // mIsAllDataDownloaded.
        if (mAlbums != null && !mAlbums.isEmpty()) {
            initAdapter();
            appendComplete(!mIsAllDataDownloaded);
        }
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UpdateableContent.MyVideo.needUpdate(mLastUpdate)) {
            onRefresh(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Albums are saved only when there is something to show and the adapter wrapper exists;
        // otherwise nothing is saved and the next view starts empty.
        if (mAlbums != null && mAlbums.size() > 0 && getAdapterWrapper() != null) {
            outState.putParcelableArrayList(STATE_VIDEOALBUMS, mAlbums);
            outState.putInt(STATE_OFFSET, mNextOffset);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the pending request and clearing both flags keeps a rebuilt view from being
        // locked out of refresh and append.
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        isRefreshing = false;
        isAppending = false;
    }

    @Override
    public void onRefresh(boolean byUser) {
        // isAppending is set along with isRefreshing, so onAppend stays idle during a reload. The
        // request uses offset 0 directly, and mNextOffset changes only when the reply arrives.
        if (!isRefreshing) {
            isRefreshing = true;
            isAppending = true;
            if (mTask != null) {
                mTask.cancel(false);
                mTask = null;
            }
            mTask = MyWorldServerManager.getInstance().getVideoAlbums(this, getUid(), 20,
                    0);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (!isAppending) {
            isAppending = true;
            mTask = MyWorldServerManager.getInstance().getVideoAlbums(this, getUid(), 20, mNextOffset);
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestCode, Object data, TreeMap<String, String> params) {
        if (requestCode == RequestType.VIDEO_ALBUMS) {
            String offset = params.get("offset");
            PaginationResponse response = (PaginationResponse) data;
            // The request's offset parameter picks the branch. A nonzero value such as "20" is an
            // appended page, and the local named refresh is then true. A missing, empty or "0"
            // offset is a full reload.
            boolean refresh = !TextUtils.isEmpty(offset) && !"0".equals(offset);
            if (refresh) {
                //pagination
                isAppending = false;
                // An empty appended page ends paging; a non-empty one is added to the end of the
                // list.
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mAlbums.addAll((Collection) response.data);
                    initAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    appendComplete(false);
                    mIsAllDataDownloaded = true;
                }
                refreshComplete();
            } else {
                // An empty reload keeps the albums already shown and only marks everything
                // downloaded.
                if (response != null && response.data != null && !((List) response.data).isEmpty()) {
                    mNextOffset = response.offset;
                    mAlbums.clear();
                    mAlbums.addAll((Collection) response.data);
                    initAdapter();
                    appendComplete(true);
                    mIsAllDataDownloaded = false;
                } else {
                    mIsAllDataDownloaded = true;
                }
                isRefreshing = false;
                isAppending = false;
                refreshComplete();
                mLastUpdate = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType requestCode, Exception e, TreeMap<String, String> params) {
        if (requestCode == RequestType.VIDEO_ALBUMS) {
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
     * Creates the adapter only once. Later calls leave the existing adapter and its list in place,
     * unlike MyVideoFragment, which rebuilds its adapter each time.
     */
    private void initAdapter() {
        if (getListAdapter() == null) {
            VideoAlbumsAdapter adapter = new VideoAlbumsAdapter(getActivity(), R.layout.item_video_album, mAlbums);
            setListAdapter(adapter);
        }
    }

    private String getUid() {
        if (mUid == null)
            mUid = PrefUtils.getUid();
        return mUid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        // List positions count header views, so they are shifted to an index in mAlbums. With one
        // header, position 3 maps to album 2.
        int offset = getListView().getHeaderViewsCount();
        i -= offset;
        final VideoAlbum album = mAlbums.get(i);
        // Access is checked only when viewing another user's albums. If such an album is not
        // accessible, a toast explains why for friends-only, password and only-me albums, and the
        // album stays closed. Any other privacy value falls through and opens it.
        if (!mUid.equals(PrefUtils.getUid()) && !album.getHasAccess()) {
            //prompt that you don't have access
            switch (album.getPrivacy()) {
                case FRIENDS_ONLY:
                    Toast.makeText(getActivity(), R.string.video_album_friends_only, Toast.LENGTH_SHORT).show();
                    return;
                case PASSWORD:
                    Toast.makeText(getActivity(), R.string.video_album_password, Toast.LENGTH_SHORT).show();
                    return;
                case ONLY_ME:
                    Toast.makeText(getActivity(), R.string.video_album_only_me, Toast.LENGTH_SHORT).show();
                    return;
                default:
                    break;
            }
        }
        openAlbum(album);
    }

    private void openAlbum(VideoAlbum album) {
        Intent intent = new Intent(getActivity(), VideoAlbumActivity.class);
        intent.putExtra("video_album", album);
        // The album and owner id go under "video_album" and "user_id", the same keys
        // VideoAlbumFragment reads from its arguments.
        if(mUid != null) {
            intent.putExtra("user_id", mUid);
        }
        startActivity(intent);
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(R.string.video_albums);
    }
}
