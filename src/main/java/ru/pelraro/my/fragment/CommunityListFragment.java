/*
 * Shows a paged list of communities loaded from the "groups.show" API, filtered to one user when a
 * "user_id" argument is given. A refresh resets the offset to zero and replaces the whole list. An
 * append asks for the page after the offset the server last returned and adds it to the list. Both
 * paths share mCommunityList, mOffset and the isRefreshing/isAppending flags, which keep a refresh
 * and an append from overlapping. The list and offset are kept across recreation in the saved
 * bundle, onStart forces a reload when UpdateableContent.Groups says the data is stale, and
 * failures from either request go to onErrorResponse.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.CommunityAdapter;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UpdateableContent;

public class CommunityListFragment extends RefreshableListFragment
                                   implements Response.ErrorListener {

    /**
     * Page size, sent as "limit" with every refresh and append.
     */
    private static final int DOWNLOAD_LIMIT = 15;

    private static final String STATE_COMMUNITY_LIST = "CommunityListFragment.list";
    private static final String STATE_APPENDING_ENABLED = "CommunityListFragment.Appending";
    private static final String STATE_OFFSET = "OnlineFriendsFragment.offset";

    /**
     * One list instance backs the adapter, so refresh clears and refills it in place and append
     * adds to it; each change is followed by notifyDataSetChanged.
     */
    private ArrayList<Community> mCommunityList;
    private CommunityAdapter mAdapter;


    /**
     * Taken from the "user_id" argument; when non-empty it is sent as "uid2".
     */
    private String mUid;

    /**
     * Kept so it can be cancelled: forceRefresh cancels both pending requests, and onRefresh
     * cancels a pending append.
     */
    private ApiRequest mRefreshRequest;
    private ApiRequest mAppendRequest;

    /**
     * Offset of the next page, copied from the server's next_offset rather than counted locally;
     * reset to 0 whenever a refresh starts.
     */
    private int mOffset;

    private ErrorHandler mErrorHandler;
    /**
     * Set only when a refresh response is delivered; onStart passes it to
     * UpdateableContent.Groups.needUpdate.
     */
    private long mLastUpdateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        if (getArguments() != null) {
            mUid = getArguments().getString("user_id", null);
        }

        // Only the list and offset are restored here; the saved appending flag is applied in
        // onViewCreated, where the adapter is set.
        if (savedInstanceState != null) {
            mCommunityList = savedInstanceState.getParcelableArrayList(STATE_COMMUNITY_LIST);
            mOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_community_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A non-empty restored list gets a new adapter without a network call; appending defaults
        // to true when no flag was saved.
        if (mCommunityList != null && mCommunityList.size() > 0) {
            mAdapter = new CommunityAdapter(mCommunityList);
            setListAdapter(mAdapter);
            boolean appendingEnabled = savedInstanceState == null ? true :
                    savedInstanceState.getBoolean(STATE_APPENDING_ENABLED, true);
            getAdapterWrapper().setAppendingEnabled(appendingEnabled);
        }

        setEmptyText(R.string.community_search_empty_text);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (UpdateableContent.Groups.needUpdate(mLastUpdateTime)) {
            forceRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when there is data and a wrapper, so an empty or failed list loads
        // again from the network after recreation.
        if (mCommunityList != null && mCommunityList.size() > 0 && getAdapterWrapper() != null) {
            outState.putParcelableArrayList(STATE_COMMUNITY_LIST, mCommunityList);
            outState.putBoolean(STATE_APPENDING_ENABLED, getAdapterWrapper().isAppendingEnabled());
            outState.putInt(STATE_OFFSET, mOffset);
        }
    }

    @Override
    public void onDestroyView() {
        // With mAdapter null, a late append response is dropped, and a late refresh response
        // builds a new adapter instead of notifying the old one.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the activity started with request code 241 triggers a refresh.
        if (requestCode == 241 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item is read straight from the adapter by position and opened as a community
        // profile.
        Community community = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("user_id", community.uid);
        intent.putExtra("is_community", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onRefresh(boolean manual) {
        // Ignored while a refresh runs; a pending append is cancelled because its page was
        // requested with the old offset and would be added to a list the refresh is about to
        // replace.
        if (!isRefreshing) {
            isRefreshing = true;
            if (mAppendRequest != null) {
                mAppendRequest.cancel();
            }
            isAppending = false;
            mOffset = 0;
            mRefreshRequest = new GroupsRefreshRequest(getGroupsRequestParams());
            VolleySingleton.getRequestQueue().add(mRefreshRequest);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // Skipped during a refresh or another append, so the same offset is never requested twice
        // at once.
        if (!isRefreshing && !isAppending) {
            isAppending = true;
            mAppendRequest = new GroupsAppendRequest(getGroupsRequestParams());
            VolleySingleton.getRequestQueue().add(mAppendRequest);
        }
    }

    /**
     * Unlike onRefresh, this clears both flags first, so the guard in onRefresh passes even while
     * a request is still in flight.
     */
    private void forceRefresh(){
        if (mRefreshRequest != null) {
            mRefreshRequest.cancel();
        }
        if (mAppendRequest != null) {
            mAppendRequest.cancel();
        }
        isAppending = false;
        isRefreshing = false;
        onRefresh(true);
    }

    private Map<String, String> getGroupsRequestParams() {
        // TreeMap keeps the parameters sorted by key. For example, mOffset 30 and mUid "42" give
        // limit=15, offset=30, uid2=42, plus a comma-joined "category" for unregistered users.
        Map<String, String> map = new TreeMap<String, String>();
        map.put("limit", String.valueOf(DOWNLOAD_LIMIT));
        map.put("offset", String.valueOf(mOffset));
        if (PrefUtils.isUnregUser()) {
            map.put("category", TextUtils.join(",", PrefUtils.getCategories()));
        }
        if (!TextUtils.isEmpty(mUid)) {
            map.put("uid2", mUid);
        }
        return map;
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.community_title);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The failure state is shown only when no adapter has been set yet; an already visible
        // list keeps its data. Both flags are cleared so the next refresh or append can start.
        if (getListAdapter() == null) {
            setState(STATE_FAIL, true);
        }
        mErrorHandler.handleError(error, false);
        isRefreshing = false;
        isAppending = false;
    }

    private class GroupsRefreshRequest extends GroupsRequest {
        public GroupsRefreshRequest(Map<String, String> params) {
            super(params);
            // Only refresh requests are cacheable; append requests are not.
            setShouldCache(true);
        }

        @Override
        protected void deliverResponse(PaginationResponse<ArrayList<Community>> response, boolean fromCache) {
            if (!isAdded()) {
                return;
            }

            mOffset = response.offset;
            // The first load adopts response.data as the backing list; later loads copy into the
            // existing list, so the adapter's reference stays valid.
            if (mAdapter == null) {
                mCommunityList = response.data;
                mAdapter = new CommunityAdapter(mCommunityList);
                setListAdapter(mAdapter);
            } else {
                mCommunityList.clear();
                mCommunityList.addAll(response.data);
                mAdapter.notifyDataSetChanged();
            }

            refreshComplete();
            // Appending stays on while the total is above the next offset: total 40 with next
            // offset 15 enables it, and next offset 45 disables it.
            getAdapterWrapper().setAppendingEnabled(response.totalCount > response.offset);

            isRefreshing = false;
            mLastUpdateTime = System.currentTimeMillis();
        }
    }

    private class GroupsAppendRequest extends GroupsRequest {
        public GroupsAppendRequest(Map<String, String> params) {
            super(params);
        }

        @Override
        protected void deliverResponse(PaginationResponse<ArrayList<Community>> response, boolean fromCache) {
            if (!isAdded()) {
                return;
            }

            // A page that arrives after the view was destroyed is discarded; only the flag is
            // cleared so later appends can run.
            if (mAdapter == null) {
                isAppending = false;
                return;
            }

            mOffset = response.offset;
            mCommunityList.addAll(response.data);
            mAdapter.notifyDataSetChanged();
            // Same rule as refresh: more pages exist while totalCount exceeds the returned offset.
            appendComplete(response.totalCount > response.offset);
            isAppending = false;
        }
    }

    /**
     * Shared base for refresh and append: a GET to "groups.show" whose errors go to this
     * fragment's onErrorResponse.
     */
    private abstract class GroupsRequest extends ApiRequest<PaginationResponse<ArrayList<Community>>> {

        public GroupsRequest(Map<String, String> params) {
            super(Request.Method.GET, "groups.show",
                    params, null, CommunityListFragment.this);
        }

        @Override
        protected PaginationResponse<ArrayList<Community>> parseJson(String json) throws JSONException {
            JSONObject jsonObject = new JSONObject(json);
            // A missing count or offset reads as 0, so appending turns off; a missing "groups"
            // array throws JSONException instead.
            int totalCount = jsonObject.optInt("groups_count");
            int next_offset = jsonObject.optInt("next_offset");
            ArrayList list = MyWorldResponseParserImpl.parseUsersJsonArray(jsonObject.getJSONArray("groups"));
            return new PaginationResponse<ArrayList<Community>>(next_offset, totalCount, list);
        }
    }
}
