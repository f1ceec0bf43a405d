/*
 * Shows a paged photo feed in a pull-to-refresh list. A refresh loads the newest EVENT_LIMIT
 * photos, and reaching the end of the list loads the page before the last shown photo's event id.
 * Both requests report back through onRequestSuccess and onRequestFailure. These use the request
 * type to clear the matching task field and busy flag (the inherited isRefreshing and isAppending)
 * and to close the list's refresh or append indicator. The merged list lives in mPhotos and is
 * handed to the adapter, and a photo click passes that same list to the hosting activity before
 * opening the gallery.
 */
package ru.pelraro.my.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.PhotoStreamAdapter;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;

public class PhotoStreamFragment extends RefreshableListFragment implements AsyncRequestListener, PhotoStreamAdapter.OnPhotoClickListener {

    /**
     * Page size used for both the first load and every append request.
     */
    private static final int EVENT_LIMIT = 40;
    private ErrorHandler mErrorHandler;
    /**
     * Photos on screen: null until the first successful refresh, and set back to null when a
     * refresh fails.
     */
    private List<PhotoInfo> mPhotos;
    /**
     * Kept so pending requests can be cancelled in onPause, and so a new first page can cancel a
     * running append.
     */
    private AsyncRequestTask mRefreshTask;
    private AsyncRequestTask mAppendTask;
    @Override
    protected int getRootViewRes() {
        return R.layout.fr_photo_flow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        PullToRefreshListView mPtrListView = (PullToRefreshListView) view.findViewById(R.id.ptr_list);
        ListView listView = mPtrListView.getRefreshableView();
        listView.setDivider(null);
        View header = View.inflate(getActivity(), R.layout.header_photo_flow, null);
        listView.addHeaderView(header, null, false);
        PhotoStreamAdapter adapter = new PhotoStreamAdapter(getActivity(), mPhotos, this, null);
        setListAdapter(adapter);
        // A first creation has no photos, so a load starts with the spinner shown. When the view
        // is rebuilt while the fragment still holds photos, those are reused and appending is
        // simply re-enabled.
        if (mPhotos == null || mPhotos.isEmpty()) {
            this.onRefresh(getPullToRefreshListView());
            getPullToRefreshListView().setRefreshing();
        } else {
            getAdapterWrapper().setAppendingEnabled(true);
        }

        FlurryAgent.logEvent("Фотопоток");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
        adapter.setOrientation(newConfig.orientation);
        setListAdapter(adapter);
        // If a refresh was running, the indicator is closed and started again so it shows after
        // the layout change.
        if (getPullToRefreshListView().isRefreshing()) {
            refreshComplete();
            getPullToRefreshListView().setRefreshing();
        }
    }

    @Override
    public void onPause() {

        // Both requests are cancelled and both flags cleared, because onRefresh and onAppend start
        // nothing while a flag is still set.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }

        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }
        refreshComplete();
        isRefreshing = false;

        appendComplete(false);
        isAppending = false;

        super.onPause();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stops a second refresh request while one is in flight.
        if (!isRefreshing) {
            isRefreshing = true;
            mRefreshTask = MyWorldServerManager.getInstance().getPhotoStreamLast(this, EVENT_LIMIT);
        }
    }


    @Override
    public void onAppend(ListAdapter mWrappedAdapter) {
        if (!isAppending) {
            startAppend();
        }
    }

    private void startAppend() {
        PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
        List<PhotoInfo> photos = adapter.getPhotos();
        // The paging key is the eventId of the adapter's last photo. For example, with 40 photos
        // shown, it asks for 40 events before photos.get(39).eventId. With no photos there is no
        // key, so appending is closed.
        if (photos != null && !photos.isEmpty()) {
            isAppending = true;

            ServerManager manager = MyWorldServerManager.getInstance();
            mAppendTask = manager.getPhotoStreamPrevious(this, EVENT_LIMIT, photos.get(photos.size() - 1).eventId);
        } else {
            appendComplete(false);
        }

    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
        // Both handled request types deliver a list of PhotoInfo.
        List<PhotoInfo> photos = (List<PhotoInfo>) result;

        switch (type) {
            case GET_PHOTO_STREAM_LAST:
                // A fresh first page replaces the list, so an append keyed on the old last photo
                // no longer fits and is dropped.
                if (mAppendTask != null) {
                    mAppendTask.cancel(true);
                    mAppendTask = null;
                    isAppending = false;
                }
                mRefreshTask = null;
                mPhotos = photos;
                adapter.setPhotos(mPhotos);
                isRefreshing = false;
                refreshComplete();
                // appendComplete gets true only when photos arrived, and false for a null or empty
                // page.
                if (photos == null || photos.isEmpty()) {
                    appendComplete(false);
                } else {
                    appendComplete(true);
                    isAppending = false;
                }
                break;
            case GET_PHOTO_STREAM_PREVIOUS:
                isAppending = false;
                mAppendTask = null;
                if (photos == null || photos.isEmpty()) {
                    appendComplete(false);
                } else {
                    // Pages can overlap, so they are merged through getUniqueList rather than
                    // appended blindly.
                    mPhotos = getUniqueList(mPhotos, photos);
                    adapter.setPhotos(mPhotos);
                    appendComplete(true);
                }
                break;
        }

    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // Do nothing
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        DebugLog.printStackTrace(e);
        PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
        switch (type) {
            case GET_PHOTO_STREAM_LAST:
                if (mAppendTask != null) {
                    mAppendTask.cancel(true);
                    mAppendTask = null;
                    isAppending = false;
                }
                mRefreshTask = null;
                isRefreshing = false;
                refreshComplete();
                appendComplete(false);
                // After a refresh fails, the list is emptied instead of keeping older photos.
                mPhotos = null;
                adapter.setPhotos(null);
                mErrorHandler.handleError(e);
                break;
            case GET_PHOTO_STREAM_PREVIOUS:
                appendComplete(false);
                isAppending = false;
                mAppendTask = null;
                mErrorHandler.handleError(e);
                break;
        }

    }

    /**
     * A LinkedHashSet keeps first-seen order, using PhotoInfo equality. For example, [a,b,c]
     * merged with [c,d] gives [a,b,c,d]. list1 must not be null, since the LinkedHashSet
     * constructor throws on a null collection.
     */
    private List<PhotoInfo> getUniqueList(List<PhotoInfo> list1, List<PhotoInfo> list2) {
        Set<PhotoInfo> tmpSet = new LinkedHashSet<PhotoInfo>(list1);
        tmpSet.addAll(list2);
        List<PhotoInfo> resultList = new ArrayList<PhotoInfo>(tmpSet);
        return resultList;
    }

    @Override
    public void onPhotoClick(int position, PhotoInfo photoInfo) {
        // The photo list is handed over through the activity's mPhotos field, and the Bundle
        // carries only the clicked position and a gallery type.
        Bundle params = new Bundle();
        params.putInt("photo_position", position);
        params.putInt("gallery_type", 1);
        MainActivity activity = ((MainActivity) getActivity());
        activity.mPhotos = mPhotos;
        activity.showFragment(GalleryFragment.class.getName(), params, true, false, true);

    }
}
