/*
 * Shows a feed in a fragment built on FeedFragment, with an action bar list navigation that picks
 * a stream filter whose link goes out as "filter_group" with every feed request. Each load queues
 * an info-block request alongside the refresh feed request. When the feed is ready, addFeedInsets
 * splices info blocks, a local banner, a config banner and an RbBannerLoader banner into mEvents
 * at their positions. Info blocks may arrive before or after the feed, so the mStreamGetIsFirst
 * and mInfoBlocksAdded flags decide which path merges them. Filters, the selected position and
 * info blocks are kept across recreation in the saved-instance bundle.
 */
package ru.pelraro.my.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.cache.DatabaseHelper;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.StreamFilter;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.remote.model.block.ListInfoBlock;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.ParamsBuilder;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.LocalBannerUtil;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.ads.RbBannerLoader;
import ru.pelraro.my.util.prefs.FeedPrefs;

/**
 * Implements OnNavigationListener so the action bar's filter spinner reports selections back to
 * onNavigationItemSelected.
 */
public class UserFeedFragment extends FeedFragment implements ActionBar.OnNavigationListener {

    private static final String TAG = "UserFeedFragment";

    /**
     * Bundle key for info blocks; it is written only when the list is non-empty.
     */
    private static final String STATE_INFO_BLOCKS = "state_info_blocks";

    /**
     * Filter-state keys; onSaveInstanceState writes these three together, and only when both the
     * default filter and the filter list exist.
     */
    private static final String STATE_SELECTED_FILTER_POS = "state_selected_filter_pos";
    private static final String STATE_DEFAULT_FILTER = "filter_default";
    private static final String STATE_FILTERS = "filters_all";

    /**
     * Pending requests are kept so onDestroyView can cancel them; the info-block request is
     * replaced on each startLoadRequest.
     */
    private CountryCodeRequest mCountryCodeRequest;
    private InfoBlocksRequest mInfoBlocksRequest;

    /**
     * Info blocks from the last download, with blocked users already removed, or from saved state.
     */
    private List<Block> infoBlocks = new ArrayList<>();

    /**
     * The default filter, which initFilters places first in mStreamFilters.
     */
    private StreamFilter mDefaultFilter;
    private FiltersAdapter mFiltersAdapter;
    /**
     * -1 means no selection yet, so applyFiltersState skips restoring one.
     */
    private int mSelectedFilterPos = -1;
    private List<StreamFilter> mStreamFilters;
    /**
     * Current filter link, sent as filter_group and matched against the config's banner filter
     * list.
     */
    private String mFilterLink;

    /**
     * Set by addFeedInsets when the feed came without info blocks, so a later info-block response
     * merges them itself; startLoadRequest clears it.
     */
    private boolean mStreamGetIsFirst;
    /**
     * Stops mergeInfoBlocksIntoStream from inserting the same blocks twice in one load;
     * addFeedInsets resets it.
     */
    private boolean mInfoBlocksAdded;
    /**
     * Block of the last inserted RbBannerLoader banner, used to skip a new insert while that one
     * is still in mEvents.
     */
    private BannerBlock mRbBannerBlock;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getParcelableArrayList returns null for a missing key, and the key is absent when the
        // list was empty at save time, so infoBlocks can be null here; callers check before
        // merging.
        if (savedInstanceState != null) {
            infoBlocks = savedInstanceState.getParcelableArrayList(STATE_INFO_BLOCKS);
        }

        mFilterLink = FeedPrefs.getFeedFilterLink();

        // A fixed link is the fallback when preferences hold none.
        if (TextUtils.isEmpty(mFilterLink)) {
            mFilterLink = "android3";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        // List mode must be set before initFilters, because applyFiltersState restores a selection
        // only in this mode.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Show the title only in landscape orientation or on tablets
        actionBar.setDisplayShowTitleEnabled(UIUtils.isLandscape() || UIUtils.isTablet());

        // Restored filters make initFilters skip rebuilding them. If the filter keys were not
        // saved, the filters come back null and getInt gives 0.
        if (savedInstanceState != null) {
            mDefaultFilter = savedInstanceState.getParcelable(STATE_DEFAULT_FILTER);
            mStreamFilters = savedInstanceState.getParcelableArrayList(STATE_FILTERS);
            mSelectedFilterPos = savedInstanceState.getInt(STATE_SELECTED_FILTER_POS);
        }

        initFilters();
    }

    @Override
    protected boolean isBannersNeeded(ApplicationConfig config) {
        // Both conditions must hold: with a link absent from getBannerForFeedFilters the result is
        // false whatever the base class says.
        boolean feedHasBannerOnCurrFilter = config.getBannerForFeedFilters().contains(mFilterLink);
        return super.isBannersNeeded(config) && feedHasBannerOnCurrFilter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the publisher item is handled; other items return false so the activity or other
        // fragments can take them.
        if (item.getItemId() == R.id.menu_publisher) {
            startActivityForResult(new Intent(getActivity(), NewPostActivity.class), 235);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        // Both deliverResponse methods check isCanceled, so cancelling here keeps late responses
        // from touching the feed after the view is gone.
        cancelRequest(mCountryCodeRequest);
        mCountryCodeRequest = null;

        cancelRequest(mInfoBlocksRequest);
        mInfoBlocksRequest = null;

        // Standard mode is restored so the filter spinner does not stay on screens after this
        // fragment.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        super.onDestroyView();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // mStreamFilters is the same list the adapter shows, so the spinner position indexes it
        // directly. setFeedFilter reloads only when the link changes, so a restored selection of
        // the active filter does not trigger a refresh.
        StreamFilter selected = mStreamFilters.get(itemPosition);
        if (selected != null) {
            mSelectedFilterPos = itemPosition;
            setFeedFilter(selected);
            return true;
        }

        return false;
    }

    private void initFilters() {
        // Rebuilt only when state was not restored: the first filter flagged default goes first,
        // then all others in their original order, so [A, B(default), C] becomes [B, A, C]. With
        // no default, the list keeps its original order, mDefaultFilter stays null and the next
        // call rebuilds again.
        if (mDefaultFilter == null || mStreamFilters == null) {
            List<StreamFilter> filters = (((SessionTrackingActivity) getActivity()).getStreamFilters());

            if (filters != null) {
                mStreamFilters = new ArrayList<>();
                for (StreamFilter filter : filters) {
                    if (filter.isDefault()) {
                        mDefaultFilter = filter;
                        mStreamFilters.add(filter);
                        break;
                    }
                }

                for (StreamFilter filter : filters) {
                    if (filter != mDefaultFilter) {
                        mStreamFilters.add(filter);
                    }
                }
            }
        }

        // The adapter is made once and keeps the list instance present at that moment.
        if (mFiltersAdapter == null && mStreamFilters != null) {
            mFiltersAdapter = new FiltersAdapter(getActivity(), mStreamFilters);
        }

        // getActivity() is null while the fragment is detached, hence the guard.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setListNavigationCallbacks(mFiltersAdapter, this);
        }

        applyFiltersState();
    }

    private void applyFiltersState() {
        if (getActivity() != null && getActivity().getActionBar() != null) {
            // Needs both list mode and a chosen position; otherwise the action bar keeps its own
            // selection.
            if (getActivity().getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST &&
                    mSelectedFilterPos != -1) {
                getActivity().getActionBar().setSelectedNavigationItem(mSelectedFilterPos);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Filter state is saved only as a complete set, matching how onViewCreated reads it back.
        if (infoBlocks != null && !infoBlocks.isEmpty()) {
            outState.putParcelableArrayList(STATE_INFO_BLOCKS, (ArrayList<Block>) infoBlocks);
        }

        if (mDefaultFilter != null && mStreamFilters != null) {
            outState.putParcelable(STATE_DEFAULT_FILTER, mDefaultFilter);
            outState.putInt(STATE_SELECTED_FILTER_POS, mSelectedFilterPos);
            outState.putParcelableArrayList(STATE_FILTERS, (ArrayList<StreamFilter>) mStreamFilters);
        }

    }

    @Override protected void startLoadRequest() {
        // Clearing the flag first means a fast info-block response only stores its blocks; the two
        // requests run in parallel, and their completion order picks the merge path.
        mStreamGetIsFirst = false;
        mInfoBlocksRequest = new InfoBlocksRequest();
        VolleySingleton.getRequestQueue().add(mInfoBlocksRequest);

        mRefreshRequest = new FeedRequest(getRefreshFeedParams(), true, true);
        VolleySingleton.getRequestQueue().add(mRefreshRequest);
    }

    private Map<String, String> getRefreshFeedParams() {
        // A refresh sends no skip cursor, so it starts from the top of the filtered stream.
        return new ParamsBuilder()
                .limit(EVENTS_LIMIT)
                .withFiledUrl()
                .param("filter_group", mFilterLink)
                .build();
    }

    @Override protected void startAppendRequest() {
        // Appending needs the last event as a cursor, so an empty feed ends the append at once
        // through appendComplete(false).
        if (mEvents.size() > 0) {
            isAppending = true;
            mAppendRequest = new FeedRequest(getAppendFeedParams(), false, false);
            VolleySingleton.getRequestQueue().add(mAppendRequest);
            DebugLog.d(TAG, "Feed appending started");
        } else {
            appendComplete(false);
        }
    }

    private Map<String, String> getAppendFeedParams() {
        ParamsBuilder builder = new ParamsBuilder()
                .limit(EVENTS_LIMIT)
                .withFiledUrl()
                .param("filter_group", mFilterLink);

        // The last event's id is the skip cursor; when that id is null no skip is sent.
        if (mEvents.get(mEvents.size() - 1).id != null) {
            builder.param("skip", mEvents.get(mEvents.size() - 1).id);
        }

        return builder.build();
    }

    @Override protected void addFeedInsets() {
        // Order matters because each insert shifts later indices: info blocks go in first, then
        // the local banner at index 1, then the config banner, while the RbBannerLoader banner may
        // arrive later.
        mInfoBlocksAdded = false;
        if (infoBlocks != null && !infoBlocks.isEmpty()) {
            mergeInfoBlocksIntoStream();
        } else {
            // Feed arrived before any info blocks, so onInfoBlocksDownloadingSuccess will merge
            // them.
            mStreamGetIsFirst = true;
        }

        // config may be null; loadIcqBanner and loadRbFeedBanner return early in that case.
        ApplicationConfig config =
                ((SessionTrackingActivity) getActivity()).getApplicationConfig();

        loadLocalBanner();

        loadIcqBanner(config);

        loadRbFeedBanner(config);

    }


    private void loadIcqBanner(ApplicationConfig applicationConfig) {
        if (applicationConfig == null) {
            return;
        }

        if (!LocalBannerUtil.hasFeedBannerForMe(applicationConfig.getFeedBanner())) {
            return;
        }


        if (mEvents == null || mEvents.isEmpty()) {
            return;
        }

        // A position past the end skips the banner, e.g. position 10 with 8 events.
        if (applicationConfig.getFeedBanner().getConfig().getStreamPosition() >= mEvents.size()) {
            return;
        }

        // The same banner object already at its slot means it was inserted into this list before,
        // so it is not added twice.
        if (mEvents.get(applicationConfig.getFeedBanner().getConfig().getStreamPosition()).block == applicationConfig.getFeedBanner()) {
            return;
        }

        // The counted flag is reset each time the banner is inserted.
        applicationConfig.getFeedBanner().setCounted(false);

        FeedEvent icqFeedEvent = new FeedEvent();
        icqFeedEvent.type = FeedEvent.TYPE_BANNER;
        icqFeedEvent.block = applicationConfig.getFeedBanner();

        mEvents.add(applicationConfig.getFeedBanner().getConfig().getStreamPosition(), icqFeedEvent);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadRbFeedBanner(final ApplicationConfig config) {
        if (config == null || !config.isRbBannersEnabled()) {
            return;
        }

        RbBannerLoader.getInstance().loadFeedBanner(new RbBannerLoader.RbBannerLoadListener() {
            @Override public void onLoadCompleted(AdBanner adBanner) {
                // A cached banner comes at once, also for a feed with no events yet.
                if (adBanner == null || mEvents.isEmpty()) {
                    return;
                }

                // Clamped to the last index: with position 5 and 3 events, bannerPos is 2, so the
                // banner lands before the last event.
                int bannerPos = Math.min(config.getRbFeedBannerPosition(), mEvents.size() - 1);
                BannerBlock bannerBlock = new BannerBlock(bannerPos, adBanner.getIconUrl(), adBanner.getLink(), null, 0);

                // While the previous banner block is still in mEvents nothing is added; once a
                // reload has dropped it, the new one goes in.
                if (mRbBannerBlock != null) {
                    for (FeedEvent event : mEvents) {
                        if (event.block == mRbBannerBlock) {
                            return;
                        }
                    }
                }

                FeedEvent bannerEvent = new FeedEvent();
                bannerEvent.type = FeedEvent.TYPE_BANNER;
                bannerEvent.block = bannerBlock;

                mEvents.add(bannerPos, bannerEvent);
                mRbBannerBlock = bannerBlock;
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    private void onInfoBlocksDownloadingSuccess(List<Block> blocks) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
        // Blocked ids go into a set so each user check is a constant-time lookup.
        String[] blockedIds = databaseHelper.readBlockedUserIds();

        //remove contacts that have been blocked already
        Set<String> blockedIdsSet = new HashSet<>(Arrays.asList(blockedIds));

        // Lists are edited in place: a block with users [u1, u2] and u2 blocked keeps [u1], and
        // with both blocked the block is dropped. A ListInfoBlock whose content is empty on
        // arrival is dropped too, while non-list blocks are kept unchanged.
        for (Iterator<Block> blockListIterator = blocks.listIterator(); blockListIterator.hasNext();) {
            Block block = blockListIterator.next();
            if (block instanceof ListInfoBlock) {
                List<?> content = ((ListInfoBlock) block).getContent();
                for (Iterator<?> objectListIterator = content.listIterator(); objectListIterator.hasNext();) {
                    Object obj = objectListIterator.next();
                    if (obj instanceof User)
                    {
                        if(blockedIdsSet.contains(((User) obj).uid))
                        {
                            objectListIterator.remove();
                        }
                    }
                }
                if (content.isEmpty()) {
                    blockListIterator.remove();
                }
            }
        }

        // The filtered blocks are kept for the next addFeedInsets. They are merged at once only if
        // the feed already came first and the adapter wrapper exists, and then the list and empty
        // footer are refreshed.
        infoBlocks = blocks;
        if (mStreamGetIsFirst && infoBlocks != null && !infoBlocks.isEmpty() && getAdapterWrapper() != null) {
            mergeInfoBlocksIntoStream();
            mStreamGetIsFirst = true;
            getAdapterWrapper().notifyDataSetChanged();
            showEmptyFooterIfNeeded();
        }
    }

    private void onCountryCodeDownloaded(Integer countryCode) {
        // A null code leaves the saved country unchanged and adds no local banner this time.
        if (countryCode != null) {
            LocalBannerUtil.saveCountryCode(countryCode);
            addLocalBanner();
        }
    }

    private void mergeInfoBlocksIntoStream() {
        // Returns early after one merge per load, since addFeedInsets and the info-block response
        // can both call it.
        if (mInfoBlocksAdded || infoBlocks.isEmpty()) {
            return;
        }

        mInfoBlocksAdded = true;
        // Blocks go in list order and each insert shifts later events: for positions 5 then 2 in
        // ten events, the first lands at 5, and the second at 2 pushes it to 6.
        for (Block block : infoBlocks) {

            int position = block.getConfig().getStreamPosition();
            FeedEvent feedEvent = new FeedEvent();

            feedEvent.type = FeedEvent.TYPE_INFO_BLOCK;
            feedEvent.block = block;

            // A position at or beyond the size appends instead, so a long position never throws.
            if (position < mEvents.size()) {
                mEvents.add(position, feedEvent);
            } else {
                mEvents.add(feedEvent);
            }

            DebugLog.d(TAG, "Infoblock: " + block.getConfig().getType() + " position: " + position);
        }
    }

    private void loadCountryCode() {
        // The result reaches onCountryCodeDownloaded through CountryCodeRequest.deliverResponse.
        mCountryCodeRequest = new CountryCodeRequest();
        VolleySingleton.getRequestQueue().add(mCountryCodeRequest);
    }

    private void loadLocalBanner() {
        // A saved country lets the banner be added right away; otherwise it is added when the
        // country code arrives.
        if (!LocalBannerUtil.isNeedLoadCountry()) {
            addLocalBanner();
        } else {
            loadCountryCode();
        }
    }

    private void addLocalBanner() {
        if (!LocalBannerUtil.hasBannerForMe()) {
            return;
        }

        if (mEvents == null || mEvents.isEmpty()) {
            return;
        }

        // Needs at least two events, since the marker goes after the first; with one event nothing
        // is added.
        if (1 >= mEvents.size()) {
            return;
        }

        // Stops a second marker from stacking at index 1.
        if (mEvents.get(1).type == FeedEvent.TYPE_LOCAL_BANNER) {
            return;
        }

        FeedEvent localBanner = new FeedEvent();
        localBanner.type = FeedEvent.TYPE_LOCAL_BANNER;

        mEvents.add(1, localBanner);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onSessionInfoChanged(ApplicationConfig config) {
        super.onSessionInfoChanged(config);

        // Reruns initFilters so filters missing earlier can be built now; existing lists stay,
        // since initFilters rebuilds only when one is null.
        initFilters();
    }

    private void setFeedFilter(StreamFilter filter) {
        // Null and the active link are ignored. Otherwise link and name go to FeedPrefs so
        // onCreate starts with them next time, and the feed reloads with the new filter_group.
        if (filter != null && !filter.getLink().equals(mFilterLink)) {
            mFilterLink = filter.getLink();
            String categoryName = filter.getName();

            FeedPrefs.setFeedFilterLink(mFilterLink);
            FeedPrefs.setFeedFilterName(categoryName);
            refresh();
        }
    }


    /**
     * Fetches info blocks with need_friends_count=1 and no caching. Errors are only logged, so the
     * feed then shows without info blocks.
     */
    private class InfoBlocksRequest extends ApiRequest<List<Block>> {

        public InfoBlocksRequest() {
            super(
                    Request.Method.GET,
                    "stream.getInfoBlocks",
                    new ParamsBuilder().param("need_friends_count", "1").build(),
                    null
            );
            setShouldCache(false);
        }

        @Override
        protected List<Block> parseJson(String json) throws JSONException {
            return mParser.parseGetInfoBlocks(json);
        }

        @Override
        protected void deliverResponse(List<Block> response, boolean cached) {
            // onDestroyView cancels this request, and the check keeps a late response from
            // reaching a destroyed view.
            if (!isCanceled()) {
                onInfoBlocksDownloadingSuccess(response);
            }
        }

        @Override public void deliverError(VolleyError error) {
            DebugLog.e(TAG, "stream get info blocks failed");
        }
    }

    /**
     * Asks a geo service for a country code: the body is decoded with the charset from the
     * response headers and parsed into an Integer. Encoding and JSON failures both become a
     * ParseError response.
     */
    private class CountryCodeRequest extends Request<Integer> {

        public CountryCodeRequest() {
            super(Request.Method.GET, "http://geo-service.example/platform/geo/rb", null);
            setShouldCache(false);
            DebugLog.d(TAG, "Request [" + getClass().getSimpleName() + "] created");
        }

        @Override
        protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
            DebugLog.d(TAG, "Request [ " + getClass().getSimpleName() + " ] finished with status: " + response.statusCode);
            Response<Integer> errorResp;
            try {
                String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(mParser.parseGetCountryCodeByIp(data), cacheEntry);
            } catch (UnsupportedEncodingException e) {
                errorResp = Response.error(new ParseError(e));
            } catch (JSONException e) {
                errorResp = Response.error(new ParseError(e));
            }
            return errorResp;
        }

        @Override
        protected void deliverResponse(Integer response) {
            if (!isCanceled()) {
                onCountryCodeDownloaded(response);
            }
        }
    }

    /**
     * Backs the action bar spinner and shares the list instance from initFilters, so its positions
     * match onNavigationItemSelected. getView draws the collapsed spinner and getDropDownView each
     * open row, each with its own layout and holder.
     */
    private static class FiltersAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<StreamFilter> mStreamFilters;

        private FiltersAdapter(Context context, List<StreamFilter> streamFilters) {
            mInflater = LayoutInflater.from(context);
            mStreamFilters = streamFilters;
        }

        @Override public int getCount() {
            return mStreamFilters.size();
        }

        @Override public StreamFilter getItem(int position) {
            return mStreamFilters.get(position);
        }

        @Override public long getItemId(int position) {
            // Every id is 0; onNavigationItemSelected relies on the position only.
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            MainViewHolder holder;

            // The holder is stored in the view's tag so recycled views skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_feed_filter_spinner, parent, false);
                holder = new MainViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MainViewHolder) convertView.getTag();
            }

            bindData(holder, getItem(position));

            return convertView;
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {

            DropDownViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_feed_filter_spinner_dropdown, parent, false);
                holder = new DropDownViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DropDownViewHolder) convertView.getTag();
            }

            bindData(holder, getItem(position));

            return convertView;
        }

        private void bindData(DropDownViewHolder holder, StreamFilter filter) {
            holder.mSubcategoryText.setText(filter.getName());
        }

        private void bindData(MainViewHolder holder, StreamFilter filter) {
            // Matches onViewCreated, which shows the action bar title in the same cases. Then only
            // the filter name appears in the category line; otherwise the category line shows the
            // feed label and the name goes on the subcategory line.
            if (UIUtils.isLandscape() || UIUtils.isTablet()) {
                holder.mSubcategoryText.setVisibility(View.GONE);
                holder.mCategoryText.setText(filter.getName());
            } else {
                holder.mSubcategoryText.setVisibility(View.VISIBLE);
                holder.mSubcategoryText.setText(filter.getName());
                holder.mCategoryText.setText(mInflater.getContext().getResources().getText(R.string.menu_feed));
            }
        }

        /**
         * Holder for the collapsed spinner item, which has a category line and a subcategory line.
         */
        private static class MainViewHolder {
            private TextView mCategoryText;
            private TextView mSubcategoryText;

            private MainViewHolder(View view) {
                mCategoryText = (TextView) view.findViewById(R.id.category_name);
                mSubcategoryText = (TextView) view.findViewById(R.id.subcategory_name);
            }
        }

        /**
         * Dropdown rows have only the subcategory line, filled with the filter name.
         */
        private static class DropDownViewHolder {
            private TextView mSubcategoryText;

            private DropDownViewHolder(View view) {
                mSubcategoryText = (TextView) view.findViewById(R.id.subcategory_name);
            }
        }
    }

}
