/*
 * Base for feed screens that shows FeedEvent items in a FeedAdapter and keeps them in step with
 * paged stream.get requests, which subclasses start through startLoadRequest and
 * startAppendRequest. A FeedRequest may deliver twice, first marked intermediate and then final.
 * Both deliveries reach onFeedDownloadingSuccess, which drops events from blocked users and then
 * either replaces mEvents (first page) or extends it (later pages). In this class mEvents is
 * shared with the adapter and the LikeHelper and is only changed in place. Lifecycle methods
 * cancel pending requests and reset isRefreshing and isAppending, so stale pages are dropped;
 * banners are merged only after a first page has loaded.
 */
package ru.pelraro.my.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.adapter.FeedAdapter;
import ru.pelraro.my.adapter.feed.EventDeletingListener;
import ru.pelraro.my.adapter.feed.FeedImageSizeCalculator;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.cache.DatabaseHelper;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.block.PromoBlock;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.data.Sync;

public abstract class FeedFragment extends BaseFeedFragment implements AsyncRequestListener,
        EventDeletingListener, AlertDialogFragment.AlertDialogFragmentClickListener {
    private static final String TAG = FeedFragment.class.getSimpleName();

    public static final int EVENTS_LIMIT = 20;
    /**
     * Limit on the entries in mEvents, counted after each appended page, beyond which appending is
     * switched off on platform versions before KitKat.
     */
    public static final int MAX_EVENTS_FOR_OLD_ANDROID = 200;

    private static final String STATE_APPENDING = "state_append";
    private static final String STATE_REFRESHING = "state_refresh";
    private static final String STATE_EVENTS = "state_events";
    private static final String STATE_LAST_BANNER_POSITION = "state_banner_position";
    private FeedImageSizeCalculator mImageSizes;

    /**
     * Result of one stream.get call: the parsed events, plus friendsUpdateTime, which stays 0
     * unless a first-page response carried a numeric X-LastFriendsTime header.
     */
    protected static class FeedResponse {
        public List<FeedEvent> events;
        public long friendsUpdateTime; // last friends update time
    }

    /**
     * Volley request for one feed page. isFirstPage decides whether a delivery replaces or extends
     * mEvents, and forceRefresh lets a fresh delivery follow an intermediate one.
     */
    protected class FeedRequest extends ApiRequest<FeedResponse> {
        private boolean isFirstPage;
        private final boolean mForceRefresh;

        public FeedRequest(Map<String, String> params, boolean isFirstPage, boolean forceRefresh) {
            super(Method.GET, "stream.get", params, null);
            mForceRefresh = forceRefresh;
            setShouldCache(true);
            this.isFirstPage = isFirstPage;
        }

        @Override
        protected void deliverResponse(FeedResponse response, boolean isIntermediate) {
            // Cancelled requests deliver nothing. The cancelRequest calls elsewhere in the class
            // rely on this to drop stale pages.
            if (!isCanceled()) {
                onFeedDownloadingSuccess(response, getUrlParams(), isFirstPage, isIntermediateDelivery());
                // prepare to receive the refreshed response after the intermediate one
                if (isIntermediate && mForceRefresh) {
                    resetDelivered();
                }
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            // Failure handling resets progress and flags, so it runs only for a live request whose
            // delivery is not marked intermediate.
            if (!isCanceled() && !isIntermediateDelivery()) {
                onFeedDownloadingFailure(error, isFirstPage);
            }
        }

        @Override
        public Response<FeedResponse> parseNetworkResponse(NetworkResponse response) {
            Response<FeedResponse> result = super.parseNetworkResponse(response);
            result.cacheEntry.serverDate = 0;

            // Only first-page responses record the header. A missing or empty header leaves the
            // default 0, and a non-numeric one also gives 0: "12345" gives 12345, while "abc"
            // gives 0.
            if (isFirstPage && result != null && result.isSuccess() && response.headers != null) {
                // save last feed refresh time
                String lastUpdateTime = response.headers.get("X-LastFriendsTime");
                if(!TextUtils.isEmpty(lastUpdateTime)) {
                    try {
                        result.result.friendsUpdateTime = Long.parseLong(lastUpdateTime);
                    } catch(NumberFormatException e) {
                        result.result.friendsUpdateTime = 0;
                    }
                }
            }

            return result;
        }

        @Override
        protected FeedResponse parseJson(String jsonData) throws JSONException {
            // friendsUpdateTime is left at 0 here; parseNetworkResponse fills it from the header
            // for first pages.
            FeedResponse response = new FeedResponse();
            response.events = mParser.parseStreamGet(jsonData);

            return response;
        }
    }

    /**
     * Backing list of the adapter and the LikeHelper. It is cleared and refilled rather than
     * reassigned, so both keep seeing the same object.
     */
    protected List<FeedEvent> mEvents = new ArrayList<>();

    /**
     * Pending first-page and next-page requests. This class only cancels and nulls them, and
     * cancelRequest accepts null.
     */
    protected FeedRequest mRefreshRequest;
    protected FeedRequest mAppendRequest;
    protected MyWorldResponseParserImpl mParser = new MyWorldResponseParserImpl();
    protected FeedAdapter mAdapter;

    /**
     * Time of the last final first-page load, or of restoring saved events. onResume passes it to
     * UpdateableContent.Micropost.needUpdate to decide whether to reload.
     */
    private long mLastUpdate;
    /**
     * True until the first final first-page response. Nothing sets it back, so after that,
     * intermediate deliveries are ignored for the life of this fragment.
     */
    private boolean mUseIntermediateData = true;
    /**
     * Set once a final first page is in mEvents, and reset by onRefresh. Until it is set,
     * onBannersLoadComplete leaves banners for the first-page handler to add.
     */
    private boolean mFeedFirstPageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored events count as fresh, so onResume does not reload them at once. The saved
        // refresh flag lets onViewCreated restart an interrupted refresh.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_EVENTS)) {
            mLastUpdate = System.currentTimeMillis();
            isRefreshing = savedInstanceState.getBoolean(STATE_REFRESHING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getAdapterWrapper() != null) {
            // An empty or stale list triggers a full reload. Both requests are cancelled and all
            // progress is reset before refresh(), so no old page is delivered into the new load.
            if(mEvents.isEmpty() || UpdateableContent.Micropost.needUpdate(mLastUpdate)) {
                cancelRequest(mRefreshRequest);
                mRefreshRequest = null;
                cancelRequest(mAppendRequest);
                mAppendRequest = null;
                isRefreshing = isAppending = false;
                appendComplete(false);
                refreshComplete();
                refresh();
            } else {
                // The result of Sync.updateFeedEvents can only set mIsDataSetChanged, never clear
                // it, so a change flagged earlier is still notified below.
                mIsDataSetChanged |= Sync.updateFeedEvents(mEvents);
                getAdapterWrapper().setAppendingEnabled(true);
            }
        }

        if (mIsDataSetChanged) {
            mIsDataSetChanged = false;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        MyWorldApp myWorld = MyWorldApp.getInstance();
        // App-wide one-shot flag. It is cleared before refreshing, so the next resume does not
        // refresh again.
        if(myWorld.forceRefreshPage) {
            myWorld.forceRefreshPage = false;
            refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter must exist before the appending flag is set on its wrapper. A saved state
        // without the key, or no saved state, leaves appending enabled.
        createAdapter();
        getAdapterWrapper().setAppendingEnabled((savedInstanceState == null) ? true :
                savedInstanceState.getBoolean(STATE_APPENDING, true));
        getListView().setDividerHeight(0);
        // триггер, по котором произойдет переиспользование View в адаптере
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                // nothing to unbind here
            }
        });
        // When isRefreshing is true here, for example after being restored in onCreate, the
        // earlier request no longer exists because onDestroyView cancels it, so the refresh is
        // started again.
        if(isRefreshing) {
            refresh();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_feed, menu);
    }

    @Override
    protected void initLikeHelper() {
        // Called from createAdapter after setListAdapter. LikeHelper needs the adapter wrapper, so
        // it is skipped until the wrapper exists.
        if(getAdapterWrapper() != null) {
            mLikeHelper = new LikeHelper<FeedEvent>(mEvents, getAdapterWrapper(), getActivity(), this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getAdapterWrapper() != null) {
            outState.putBoolean(STATE_APPENDING, getAdapterWrapper().isAppendingEnabled());
        }
        outState.putBoolean(STATE_REFRESHING, isRefreshing);
    }

    @Override
    public void onDestroyView() {
        // Requests are cancelled along with the view, so their callbacks, which touch the list
        // view, are dropped by the isCanceled checks in FeedRequest.
        cancelRequest(mRefreshRequest);
        mRefreshRequest = null;
        cancelRequest(mAppendRequest);
        mAppendRequest = null;
        isRefreshing = false;
        isAppending = false;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        ImageUtils.cancelImagePrecaching();
    }

    @Override
    public void onRefresh(boolean force) {
        super.onRefresh(force);

        // Banner completions are not merged again until this refresh's first page has arrived.
        mFeedFirstPageLoaded = false;

        // Only the refresh request is replaced; a pending append request keeps running.
        cancelRequest(mRefreshRequest);
        mRefreshRequest = null;

        isRefreshing = true;

        // refresh banners
        mBannerLoader.clear();
        mBannerLoader.loadBanners();

        startLoadRequest();
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        super.onAppend(adapter);
        // Keeps an append from overlapping a pending append, or a refresh that is about to replace
        // the whole list.
        if(!isAppending && !isRefreshing) {
            startAppendRequest();
            // banners load
            mBannerLoader.loadBanners();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEventDeletingTool.setErrorHandler(mErrorHandler);
        mImageSizes = new FeedImageSizeCalculator(getActivity());
    }

    protected abstract void startLoadRequest();

    protected abstract void startAppendRequest();

    protected abstract void addFeedInsets();

    protected void createAdapter() {
        FeedOptions feedOptions = new FeedOptions();
        // The adapter is given mEvents itself, so changes to that list show after a notify call.
        // Each new adapter starts with appending enabled.
        setListAdapter(mAdapter = new FeedAdapter(getActivity(), mEvents, true, this, feedOptions));
        getAdapterWrapper().setAppendingEnabled(true);
        initLikeHelper();
    }

    @Override
    public void onDeleteEventClick(FeedEvent event) {
        // A pending refresh is cancelled before deleting, so its response cannot refill mEvents
        // while the delete is in progress.
        cancelRequest(mRefreshRequest);
        mRefreshRequest = null;
        super.onDeleteEventClick(event);
    }

    @Override
    public void onEventDeleted(FeedEvent event) {
        // Removal uses FeedEvent equality, so an event that is not in the list changes nothing.
        mEvents.remove(event);
        getAdapterWrapper().notifyDataSetChanged();
    }

    protected void stopTask(AsyncRequestTask requestTask, boolean mayInterruptIfRunning) {
        if(requestTask != null) {
            requestTask.cancel(mayInterruptIfRunning);
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> request) {
        super.onRequestSuccess(requestType, data, request);
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception requestException, TreeMap<String, String> request) {
        super.onRequestFailure(requestType, requestException, request);
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(R.string.menu_feed);
    }

    protected void showEmptyFooterIfNeeded() {
        if(mEvents == null || mEvents.isEmpty()) {
            addFooterView(mEmptyFooter);
        } else {
            removeFooterView(mEmptyFooter);
        }
    }

    /**
     * Precaches each attached photo at the size the feed draws it. When there are several photos,
     * all of them use the multi-image cell size. A single photo uses the subevent width or the
     * full width, with a height taken from that photo. For example, an event with three photos
     * precaches all three at multiImageWidth by multiImageHeight; its subevent is then handled the
     * same way with isSubevent true.
     */
    private void preloadImages(FeedEvent event, boolean isSubevent) {
        FeedImageSizeCalculator sizeCalc = mImageSizes;

        if (event.attachedPhotos != null && event.attachedPhotos.size() > 0) {
            int width, height;

            if (event.attachedPhotos.size() > 1) {
                // >1 photos
                width = sizeCalc.multiImageWidth;
                height = sizeCalc.multiImageHeight;
            } else {
                // 1 photo
                width = isSubevent ? sizeCalc.singleSubeventImageWidth : sizeCalc.singleImageActualWidth;
                height = event.attachedPhotos.get(0).getFeedSinglePhotoHeight(sizeCalc);
            }

            for (PhotoInfo photo : event.attachedPhotos) {
                ImageUtils.precachePhoto(photo, width, height);
            }
        }

        if (event.subevent != null) {
            preloadImages(event.subevent, true);
        }
    }

    protected void onFeedDownloadingSuccess(FeedResponse data, Map<String, String> urlParams, boolean isFirst/*refreshing*/, boolean isIntermediate) {
        // Events from blocked users are removed from every delivery, intermediate or final. Null
        // data stays null and is treated like an empty page.
        List<FeedEvent> listReceived = filterFeeds(data.events);

        // An intermediate delivery only fills the list: no flags, progress or banners change.
        // Empty results are ignored, so an empty cache does not wipe events already shown.
        if(isIntermediate) {
            if(mUseIntermediateData && listReceived != null && !listReceived.isEmpty()) {
                if (isFirst) {
                    mEvents.clear();
                }

                mEvents.addAll(listReceived);

                if(getListAdapter() == null) {
                    createAdapter();
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
            return;
        } else {
            // The final first page replaces everything, ends the use of intermediate data and
            // resets all progress. An empty result switches appending off.
            if(isFirst) {
                // refreshing
                DebugLog.d(TAG, "Feed refreshing finished");
                mUseIntermediateData = false;
                mEvents.clear();
                if(listReceived != null && !listReceived.isEmpty()) {
                    mEvents.addAll(listReceived);
                    appendComplete(true);
                } else {
                    appendComplete(false); // trigger "you have no news in feed" state
                }

                addBannersIfNeeded(mEvents);
                addFeedInsets();

                mFeedFirstPageLoaded = true;

                if(getListAdapter() == null) {
                    createAdapter();
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                showEmptyFooterIfNeeded();

                isRefreshing = false;
                isAppending = false;
                refreshComplete();
                mLastUpdate = System.currentTimeMillis();
                getListView().setSelection(0);
            } else {
                // appending page
                isAppending = false;

                if(listReceived != null && !listReceived.isEmpty()) {
                    mEvents.addAll(listReceived);
                    appendComplete(true);
                } else {
                    appendComplete(false); // possible - last page
                }

                // Example: before KitKat, ten appended pages of 20 bring mEvents to 200 entries,
                // so appending is switched off even though appendComplete(true) was just called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT  &&
                        mEvents.size() >= MAX_EVENTS_FOR_OLD_ANDROID) {
                    // hard limit for old androids
                    appendComplete(false);
                }

                addBannersIfNeeded(mEvents);

                getAdapterWrapper().notifyDataSetChanged();
            }
        }

        DebugLog.d(TAG, "Total mEvents.size: " + mEvents.size());
    }

    protected void onFeedDownloadingFailure(VolleyError error, boolean isFirst) {
        // A first-page failure keeps any events already shown. The fail state appears only when no
        // adapter was ever created, and no error is passed to mErrorHandler.
        if(isFirst) {
            refreshComplete();
            isRefreshing = false;
            appendComplete(false); // hide progress
            isAppending = false;

            if(mAdapter == null) {
                setState(STATE_FAIL, true);
            }
            DebugLog.d(TAG, "Feed refreshing failed");
        } else {
            // A failed append switches appending off and reports the error; the loaded events
            // stay.
            appendComplete(false);
            isAppending = false;
            DebugLog.d(TAG, "Feed appending failed");
            mErrorHandler.handleError(error);
        }
    }

    protected void cancelRequest(Request<?> trackedRequest) {
        if(trackedRequest != null) {
            trackedRequest.cancel();
        }
    }

    /**
     * @return - events without blocked users, or null if events is null
     */
    private List<FeedEvent> filterFeeds(List<FeedEvent> events) {
        if (events == null) {
            return null;
        }

        List<FeedEvent> result = new ArrayList<>();

        // Blocked ids are read from the database on each call, so a block added since the last
        // delivery applies at once. They go into a HashSet for fast lookups.
        String[] blockedUsers = DatabaseHelper.getInstance(getContext()).readBlockedUserIds();
        Set<String> blockedUserIds = new HashSet<String>(Arrays.asList(blockedUsers));
        // Builds a new list and leaves the input unchanged; an empty input gives an empty list.
        for(FeedEvent event : events) {
            if(!hasBlockedAuthor(event, blockedUserIds)) {
                result.add(event);
            }
        }

        return result;
    }

    /**
     * @return - whether event or any subevent has a blocked user as author or disturber
     */
    private boolean hasBlockedAuthor(FeedEvent event, Set<String> blockedUserIds) {
        // An event is blocked if any author or the abuse "disturber" is blocked, at this level or
        // in any nested subevent. For example, an event by user A whose subevent is by blocked
        // user B returns true, so the whole event is dropped.
        if(event.authors != null) {
            for (User author : event.authors) {
                if (blockedUserIds.contains(author.uid)) {
                    return true;
                }
            }
        }

        if(event.abuseParams != null) {
            String disturberUid = event.abuseParams.get("disturber");
            if(disturberUid != null) {
                if (blockedUserIds.contains(disturberUid)) {
                    return true;
                }
            }
        }

        if(event.subevent != null) {
            return hasBlockedAuthor(event.subevent, blockedUserIds);
        }

        return false;
    }

    @Override
    public void onBannersLoadComplete() {
        // Before a first page has loaded, banner arrival changes nothing here; the first-page
        // handler adds the banners later.
        if(mFeedFirstPageLoaded) {
            addBannersIfNeeded(mEvents);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The last event with a real id: promo blocks appended to a short page have none, so paging
     * skips past this one instead. Null when there is no such event.
     */
    protected FeedEvent getLastFeedEvent() {
        // Scans from the end: for e1, e2 followed by a promo block it returns e2, and a list
        // holding only promo blocks gives null.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (!(mEvents.get(i).block instanceof PromoBlock)) {
                return mEvents.get(i);
            }
        }
        return null;
    }
}
