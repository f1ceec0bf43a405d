/*
 * Runs a people search that adds sex, age and location filters to the text query handled by
 * BaseSearchFragment. The filters are edited in FriendsFiltersActivity under request code 250,
 * kept in fields and the saved state, shown as a summary in mTvFilters, and sent with the query to
 * usersSearch in pages of SEARCH_LIMIT. onRefresh starts at offset zero and onAppend continues
 * from mSearchOffset. A SEARCH_USERS_LAST response replaces mFoundItems, and a
 * SEARCH_USERS_PREVIOUS response extends it. The friendship button on a row sends a friend request
 * through FriendsHelper; mUserAdded allows only one pending request at a time.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FriendsFiltersActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.PeopleAdapterAbs;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.fragment.BaseSearchFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FriendsAddResult;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.data.Sync;

public class ExtendedSearchFragment extends BaseSearchFragment<ListView, Person> implements
        View.OnClickListener, AsyncRequestListener, PeopleAdapterAbs.FriendshipListener<Person> {

    /**
     * Keys used both for the saved state and for the intent extras exchanged with
     * FriendsFiltersActivity.
     */
    public static final String EXTRA_SEX = "Sex";
    public static final String EXTRA_AGE_INDEX = "AgeIndex";
    public static final String EXTRA_COUNTRY = "Country";
    public static final String EXTRA_REGION = "Region";
    public static final String EXTRA_CITY = "City";

    /**
     * Page size for each usersSearch request.
     */
    private static final int SEARCH_LIMIT = 10;
    private static final String FILTER_DIVIDER = " | ";

    /**
     * -1 means any sex; getSexString maps 0 to male and 1 to female.
     */
    private int mSex = -1;
    /**
     * Indexes both mAgeIds and mAgeTitles; 0 shows no age title, but mAgeIds[0] is still sent.
     */
    private int mAgeIndex;
    private String[] mAgeIds;
    private String[] mAgeTitles;
    /**
     * Location filters; the summary shows only the most specific one that has an id.
     */
    private GeoParam mCountry;
    private GeoParam mRegion;
    private GeoParam mCity;
    private TextView mTvFilters;
    private PersonAdapter mAdapter;
    /**
     * The person whose friend request is pending, or null when none is pending.
     */
    private User mUserAdded;


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because buildTask indexes this array for every request.
        mAgeIds = getResources().getStringArray(R.array.age_ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fr_filtered_friends, container, false);

        mTvFilters = (TextView) v.findViewById(R.id.tv__filters);
        mTvFilters.setOnClickListener(this);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SEX, mSex);
        outState.putInt(EXTRA_AGE_INDEX, mAgeIndex);
        outState.putParcelable(EXTRA_COUNTRY, mCountry);
        outState.putParcelable(EXTRA_REGION, mRegion);
        outState.putParcelable(EXTRA_CITY, mCity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mSex = savedInstanceState.getInt(EXTRA_SEX);
            mAgeIndex = savedInstanceState.getInt(EXTRA_AGE_INDEX);
            mCountry = savedInstanceState.getParcelable(EXTRA_COUNTRY);
            mRegion = savedInstanceState.getParcelable(EXTRA_REGION);
            mCity = savedInstanceState.getParcelable(EXTRA_CITY);
            // Rebuilds the summary text from the restored filters.
            displaySearchFilters();
        }
        setSearchHint(R.string.people_search_hint);
        setEmptyText(R.string.people_search_empty_text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // update data if there can be some changes
        if (mFoundItems != null && Sync.updateUsers(mFoundItems))
            mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void invalidateSearch() {
        super.invalidateSearch();
        // Resets to the same defaults onActivityResult uses when an extra is absent: -1 for sex
        // and 0 for age.
        mSex = -1;
        mAgeIndex = 0;
        mCountry = null;
        mRegion = null;
        mCity = null;
        displaySearchFilters();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv__filters) {
            Intent intent = new Intent(getActivity(), FriendsFiltersActivity.class);
            intent.putExtra(EXTRA_COUNTRY, mCountry);
            intent.putExtra(EXTRA_REGION, mRegion);
            intent.putExtra(EXTRA_CITY, mCity);
            intent.putExtra(EXTRA_AGE_INDEX, mAgeIndex);
            intent.putExtra(EXTRA_SEX, mSex);

            // 250 is matched in onActivityResult; profile opens use 249, which it does not handle.
            startActivityForResult(intent, 250);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 250:
                    // The returned filters replace the old ones; the summary is then rebuilt and
                    // the search restarts from offset zero.
                    mCountry = (GeoParam) data.getParcelableExtra(EXTRA_COUNTRY);
                    mRegion = (GeoParam) data.getParcelableExtra(EXTRA_REGION);
                    mCity = (GeoParam) data.getParcelableExtra(EXTRA_CITY);
                    mAgeIndex = data.getIntExtra(EXTRA_AGE_INDEX, 0);
                    mSex = data.getIntExtra(EXTRA_SEX, -1);

                    displaySearchFilters();
                    onRefresh(false);
                    break;
            }
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // A page starts only when no search is running, so repeated append calls do not send
        // overlapping requests; it continues from mSearchOffset.
        if (mSearchTask == null) {
            mSearchTask = buildTask();
        }
    }

    @Override
    public void onRefresh(boolean forced) {
        // cancel prev task and start a new one
        if (mSearchTask != null) {
            // A running search is cancelled and the offset is reset, so the new request fetches
            // the first page with the current filters.
            mSearchTask.cancel(false);
        }
        mSearchOffset = 0;
        mSearchTask = buildTask();
    }

    @Override
    protected void showFragment() {
        super.showFragment();
        mTvFilters.setVisibility(View.VISIBLE);
        Animation slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
        mTvFilters.startAnimation(slideInAnimation);
        onSearchParamsChanged(false);
    }

    @Override
    protected void hideFragment() {
        super.hideFragment();
        Animation slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
        mTvFilters.startAnimation(slideOutAnimation);
        mTvFilters.setVisibility(View.GONE);
    }

    @Override
    protected void restoreInstanceStateVisibility(int savedViewsVisibility) {
        super.restoreInstanceStateVisibility(savedViewsVisibility);
        // Matches the base visibility: the filter bar shows with results or the empty state, and
        // hides when search is invisible.
        switch (savedViewsVisibility) {
            case SEARCH_STATE_EMPTY:
            case SEARCH_STATE_RESULTS:
                mTvFilters.setVisibility(View.VISIBLE);
                break;
            case SEARCH_STATE_INVISIBLE:
                mTvFilters.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        User user = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("user_id", user.uid);
        // Communities open the profile in community mode.
        if (user instanceof Community) {
            intent.putExtra("is_community", true);
        }
        startActivityForResult(intent, 249);
    }

    private void displaySearchFilters() {
        // City wins over region, and region over country, each only when its id is not empty.
        // Every part gets a trailing " | ", and the last one is cut off by its length: "A | B | "
        // becomes "A | B".
        StringBuilder sb = new StringBuilder();
        //noinspection ConstantConditions
        if (mCity != null && !TextUtils.isEmpty(mCity.id)) {
            sb.append(mCity.name).append(FILTER_DIVIDER);
        } else //noinspection ConstantConditions
            if (mRegion != null && !TextUtils.isEmpty(mRegion.id)) {
                sb.append(mRegion.name).append(FILTER_DIVIDER);
            } else //noinspection ConstantConditions
                if (mCountry != null && !TextUtils.isEmpty(mCountry.id)) {
                    sb.append(mCountry.name).append(FILTER_DIVIDER);
                }
        String ageTitle = getAgeTitle(mAgeIndex);
        if (!TextUtils.isEmpty(ageTitle)) {
            sb.append(ageTitle).append(FILTER_DIVIDER);
        }
        String sexTitle = getSexString(mSex);
        if (!TextUtils.isEmpty(sexTitle)) {
            sb.append(sexTitle).append(FILTER_DIVIDER);
        }

        if (sb.length() == 0) {
            mTvFilters.setText("");
        } else {
            mTvFilters.setText(sb.substring(0, sb.length() - FILTER_DIVIDER.length()));
        }
    }

    private String getSexString(int sex) {
        String sexString = null;
        // Any other value, including -1, gives null, so no sex part is added.
        switch (sex) {
            case 1:
                sexString = getResources().getString(R.string.female);
                break;
            case 0:
                sexString = getResources().getString(R.string.male);
                break;
        }
        return sexString;
    }

    private String getAgeTitle(int index) {
        // Index 0 means no age filter, so nothing is shown.
        if (index == 0) return null;

        // Loaded on first use and kept for later calls.
        if (mAgeTitles == null)
            mAgeTitles = getResources().getStringArray(R.array.ages);

        return mAgeTitles[index];
    }

    private AsyncRequestTask buildTask() {
        // Filters that were never chosen are sent as null ids.
        String countryId = mCountry != null ? mCountry.id : null;
        String regionId = mRegion != null ? mRegion.id : null;
        String cityId = mCity != null ? mCity.id : null;

        return MyWorldServerManager.getInstance().usersSearch(this,
                getQuery(),
                mSex,
                mAgeIds[mAgeIndex],
                countryId,
                regionId,
                cityId,
                SEARCH_LIMIT,
                mSearchOffset,
                false);
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {
        if (!isAdded()) return;
        switch (type) {
            case SEARCH_USERS_LAST:
                mSearchTask = null;
                // A failed first page leaves an empty result list; a failed later page keeps what
                // was already loaded.
                mFoundItems = new ArrayList<>();
                mErrorHandler.handleError(error);
                break;
            case SEARCH_USERS_PREVIOUS:
                mSearchTask = null;
                mErrorHandler.handleError(error);
                break;
            case FRIENDS_ADD:
                // Clearing the pending request lets the friendship button be used again, and the
                // refresh redraws the row.
                mUserAdded = null;
                getAdapterWrapper().notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object response, TreeMap<String, String> params) {

    }

    @Override
    public void onRequestSuccess(RequestType type, Object response, TreeMap<String, String> params) {
        if (!isAdded()) return;
        Pair<Integer, ArrayList<Person>> result;
        switch (type) {
            case SEARCH_USERS_LAST:
                mSearchTask = null;
                //noinspection unchecked
                result = ((Pair<Integer, ArrayList<Person>>) response);
                int total = result.first;
                // When the server reports a total of 0 but returns items, the item count is used
                // instead; a total of 0 with 7 items becomes 7, so appending stays off because 7
                // is not more than 7.
                if (total == 0 && result.second != null && result.second.size() > 0) {
                    total = result.second.size();
                }
                if (total > 0) {
                    mFoundItems = result.second;
                } else {
                    mFoundItems = new ArrayList<>();
                }
                // The offset equals the loaded count; with a total of 25 and 10 items, the next
                // page starts at 10 and appending is on.
                mSearchOffset = mFoundItems.size();
                // Records the query taken from the request params.
                mLastSuccessfulQuery = params.get("query");
                initAdapter();
                getAdapterWrapper().setAppendingEnabled(total > mFoundItems.size());
                break;

            case SEARCH_USERS_PREVIOUS:
                mSearchTask = null;
                boolean appendingEnabled = false;
                //noinspection unchecked
                result = (Pair<Integer, ArrayList<Person>>) response;
                // Any non-empty page keeps appending on, and only an empty page turns it off; with
                // 25 results, pages of 10, 10 and 5 are followed by one empty request.
                if (result != null && result.second.size() > 0) {
                    mSearchOffset += result.second.size();
                    if (mFoundItems == null) {
                        mFoundItems = new ArrayList<>();
                    }
                    mFoundItems.addAll(result.second);
                    appendingEnabled = true;
                }
                getAdapterWrapper().setAppendingEnabled(appendingEnabled);
                getAdapterWrapper().notifyDataSetChanged();
                break;
            case FRIENDS_ADD:
                FriendsAddResult friendsAddResult = (FriendsAddResult) response;
                // The state is updated only on success, and mUserAdded is cleared either way so
                // another request can start.
                if (friendsAddResult.isSucceeded()) {
                    mUserAdded.friendshipState = friendsAddResult.getAchievedFriendshipState();
                }
                mUserAdded = null;
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onFriendshipClick(Person item) {
        if (PrefUtils.isUnregUser()) {
            UnregPopupActivity.show(getActivity(), R.string.unreg_popup_friend);
        } else {
            // A request is sent only from the None or InvitationReceived state, and only when no
            // other request is pending.
            if ((item.friendshipState == User.FriendshipState.None
                    || item.friendshipState == User.FriendshipState.InvitationReceived)
                    && mUserAdded == null) {
                mUserAdded = item;
                new FriendsHelper(getActivity(), this).addFriend(mUserAdded, false);
            }
        }
    }

    @Override
    public boolean isFriendshipInProgress(Person item) {
        // Compares by identity, so only the row holding the pending person reports progress.
        return mUserAdded == item;
    }

    @Override
    protected void initAdapter() {
        // A new adapter is built over mFoundItems for each first page; later pages are added to
        // the same list and shown through notifyDataSetChanged.
        mAdapter = new PersonAdapter(false, this, mFoundItems);
        setListAdapter(mAdapter);
    }
}
