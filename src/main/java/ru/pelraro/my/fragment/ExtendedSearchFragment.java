/*
 * Runs a user search screen: a form in the list header collects a text query, gender, age and a
 * country, region and city cascade, and its results fill a paged list below. startSearch requests
 * the first page, and onAppend requests later pages with the parameters of the search on display.
 * Every server reply, including the geo lists and friend adds, comes back through onRequestSuccess
 * or onRequestFailure and is handled by its RequestType. The geo lists and the last results are
 * held in fields that outlive the view. onDestroyView snapshots the form into mSavedState so that
 * the next onCreateView can rebuild the header and restore it without reloading.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.AddFriendListener;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.GeoAdapter;
import ru.pelraro.my.adapter.SearchAdapter;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.FlurryHelper;
import ru.pelraro.my.util.FriendsHelper;

public class ExtendedSearchFragment extends RefreshableListFragment implements View.OnClickListener, AsyncRequestListener,
        EndlessAdapterWrapper.OnAppendListener, TextWatcher, AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener, AddFriendListener, AdapterView.OnItemClickListener {

    private static final String TAG = ExtendedSearchFragment.class.getSimpleName();

    /**
     * Page size for every usersSearch call, for both the first page and each appended page.
     */
    private static final int SEARCH_LIMIT = 10;

    /**
     * Keys for the form snapshot in mSavedState; the query key is also read from the fragment
     * arguments on first build.
     */
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_AGE_POS = "age_pos";
    private static final String EXTRA_CITY_POS = "city_pos";
    private static final String EXTRA_COUNTRY_POS = "country_pos";
    private static final String EXTRA_REGION_POS = "region_pos";
    private static final String EXTRA_GENDER = "gender_btn_id";

    /**
     * Pending first-page search; startSearch cancels it before sending a new one.
     */
    private AsyncRequestTask mSearchTask;

    private EditText mSearchView;
    private ImageButton mResetQueryBtn;
    private Button mSearchBtn;

    private String[] mAgeIds;
    private Spinner mAgeSpinner;

    private Spinner mCountrySpinner;
    private Spinner mRegionSpinner;
    private Spinner mCitySpinner;

    private RadioGroup mGenderView;

    /**
     * Loaded users in display order. Appended pages are added to this list in place and followed
     * by notifyDataSetChanged, while a new first page replaces it through setData.
     */
    private List<User> mUsers = new ArrayList<>();
    /**
     * Total result count reported by the server for the last first-page search, which may exceed
     * the loaded users.
     */
    private int mResultCount;

    private ErrorHandler mErrorHandler;

    /**
     * Request parameters of the search whose results are shown, so paging keeps repeating that
     * search even after the form has been edited.
     */
    private Map<String, String> mDisplayedSearchParams;

    private AsyncRequestTask mAppendTask;

    /**
     * Form snapshot taken in onDestroyView and used in place of a system bundle when the header is
     * rebuilt; onItemSelected removes keys from it once a restored position has been seen.
     */
    private Bundle mSavedState;

    private AsyncRequestTask mCitiesTask;

    private AsyncRequestTask mRegionsTask;

    /**
     * A null geo list means not loaded. An empty mRegions means the selected country has no
     * regions and its cities are fetched directly.
     */
    private List<GeoParam> mCities;

    private List<GeoParam> mRegions;

    private List<GeoParam> mCountries;

    /**
     * Cleared in buildHeader so that onItemSelected ignores the first selection event each spinner
     * fires after its view is rebuilt.
     */
    private boolean isCountrySpinnerInitialized;

    private boolean isRegionSpinnerInitialized;

    private FriendsHelper mFriendsHelper;

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_extended_search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The search form is added as a list header before setListAdapter, because older platform
        // versions reject headers added after the adapter is set.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // add header with search form
        View header = buildHeader(mSavedState);
        listView.addHeaderView(header);

        SearchAdapter adapter = new SearchAdapter(getActivity(), mUsers, mResultCount, 1);
        adapter.setAddFriendListener(this);
        setListAdapter(adapter);
        // Records an analytics event through FlurryHelper each time the view is created.
        FlurryHelper.logEvent("\u041d\u0430\u0439\u0442\u0438 \u0434\u0440\u0443\u0437\u0435\u0439",
                "\u0422\u0438\u043f",
                "\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u044b\u0439 \u043f\u043e\u0438\u0441\u043a");

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, not per view, so it survives view recreation.
        mFriendsHelper = new FriendsHelper(getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // disable pull-to-refresh
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);

        // Clicks go through onItemClick, which looks items up through the adapter and so sees
        // header positions too.
        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {

        // A new snapshot replaces the previous one each time the view is destroyed. Geo lists and
        // results stay in fields, so only the selections and text need saving.
        mSavedState = new Bundle();

        mSavedState.putString(EXTRA_QUERY, mSearchView.getText().toString());
        mSavedState.putInt(EXTRA_COUNTRY_POS, mCountrySpinner.getSelectedItemPosition());
        mSavedState.putInt(EXTRA_REGION_POS, mRegionSpinner.getSelectedItemPosition());
        mSavedState.putInt(EXTRA_CITY_POS, mCitySpinner.getSelectedItemPosition());
        mSavedState.putInt(EXTRA_AGE_POS, mAgeSpinner.getSelectedItemPosition());
        // getCheckedRadioButtonId gives -1 when no button is checked; buildHeader restores only
        // positive ids.
        mSavedState.putInt(EXTRA_GENDER, mGenderView.getCheckedRadioButtonId());

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    /**
     * Requires the fragment to have arguments; it is read only when no snapshot exists.
     */
    private String readQueryFromParams() {
        Bundle params = getArguments();
        return params.getString(EXTRA_QUERY);
    }

    /**
     * The bundle here is mSavedState, null on the first build. View references are reassigned on
     * every build, so all other methods act on the latest header.
     */
    private View buildHeader(Bundle savedInstanceState) {
        View header = View.inflate(getActivity(), R.layout.header_extended_search, null);

        // read views
        mSearchView = (EditText) header.findViewById(R.id.search_view);
        mCountrySpinner = (Spinner) header.findViewById(R.id.country_spinner);
        mRegionSpinner = (Spinner) header.findViewById(R.id.region_spinner);
        mCitySpinner = (Spinner) header.findViewById(R.id.city_spinner);
        mAgeSpinner = (Spinner) header.findViewById(R.id.age_spinner);
        mGenderView = (RadioGroup) header.findViewById(R.id.gender_view);
        mSearchBtn = (Button) header.findViewById(R.id.search_btn);
        mResetQueryBtn = (ImageButton) header.findViewById(R.id.reset_query_btn);

        View searchPanel = header.findViewById(R.id.search_panel);

        // assign listeners
        searchPanel.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
        mSearchView.addTextChangedListener(this);
        mSearchView.setOnEditorActionListener(this);
        mResetQueryBtn.setOnClickListener(this);

        // set initial values
        String query;
        // First build takes the query from the arguments. A rebuild restores the text and the
        // checked gender from the snapshot.
        if (savedInstanceState == null) {
            query = readQueryFromParams();
        } else {
            query = savedInstanceState.getString(EXTRA_QUERY);
            int genderBtnId = savedInstanceState.getInt(EXTRA_GENDER);
            // 0 is not a valid resource identifier so it means there is no checked button
            if (genderBtnId > 0) {
                mGenderView.check(genderBtnId);
            }
        }
        mSearchView.setText(query);
        // The reset button starts enabled only when there is text; onTextChanged keeps it in step
        // afterwards.
        if (TextUtils.isEmpty(query)) {
            mResetQueryBtn.setEnabled(false);
        } else {
            mResetQueryBtn.setEnabled(true);
        }

        // init spinners
        initAgeSpinner(savedInstanceState);

        // Cached lists refill the spinners. A missing or empty list leaves that spinner disabled
        // in mode 0.
        initGeoSpinner(mCountrySpinner, mCountries, savedInstanceState, EXTRA_COUNTRY_POS);

        initGeoSpinner(mRegionSpinner, mRegions, savedInstanceState, EXTRA_REGION_POS);

        initGeoSpinner(mCitySpinner, mCities, savedInstanceState, EXTRA_CITY_POS);

        // download the geo data that is still missing
        if (mCountries == null) {
            downloadCountries();
        } else if (mRegions == null) {
            downloadRegions();
        } else if (mRegions.isEmpty()) {
            downloadCityInCountry();
        } else if (mCities == null) {
            downloadCityInRegion();
        }

        // Spinners will issue OnItemSelectedEvent, which triggers downloading. We don't want to
        // re-download data after rotations, so the first selection event of each spinner is skipped.
        isCountrySpinnerInitialized = false;
        isRegionSpinnerInitialized = false;

        // Listeners are attached after adapters and restored selections are set.
        mCountrySpinner.setOnItemSelectedListener(this);
        mRegionSpinner.setOnItemSelectedListener(this);

        return header;
    }

    /**
     * Each rebuild gets a new GeoAdapter, since the header views are new. A stored position is
     * applied only when data exists; -1, the default for a missing key, restores nothing.
     */
    private void initGeoSpinner(Spinner spinner, List<GeoParam> data, Bundle savedInstanceState, String extraName) {
        GeoAdapter adapter = new GeoAdapter(getActivity());
        spinner.setAdapter(adapter);

        if (data != null && !data.isEmpty()) {
            adapter.setData(data);
            adapter.switchMode(2);
            // restore position
            if (savedInstanceState != null) {
                int pos = savedInstanceState.getInt(extraName, -1);
                if (pos >= 0) {
                    spinner.setSelection(pos);
                }
            }
        } else {
            // mode none
            setGeoSpinnerMode(spinner, 0, false);
        }
    }

    private void initAgeSpinner(Bundle savedInstanceState) {
        // Positions in R.array.ages must line up with R.array.age_ids, because getSelectedAgeId
        // indexes the ids by the spinner position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.ages,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mAgeSpinner.setAdapter(adapter);

        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt(EXTRA_AGE_POS, -1);
            if (position >= 0) {
                mAgeSpinner.setSelection(position);
            }
        }
    }

    /**
     * Cancels any first-page and append requests still pending, so only the new search is in
     * flight, then sends a request at offset 0 built from the current form.
     */
    private void startSearch() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }

        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }

        ServerManager manager = MyWorldServerManager.getInstance();

        // read form data
        String query = mSearchView.getText().toString();
        if (TextUtils.isEmpty(query)) {
            // An empty field is sent as a single space rather than an empty string.
            query = " ";
        }
        int sex = getSelectedGender();
        String ageId = getSelectedAgeId();
        // Each geo id is null unless that spinner is in mode 2 with more than one entry.
        String countryId = getSelectedGeoParamId(mCountrySpinner);
        String regionId = getSelectedGeoParamId(mRegionSpinner);
        String cityId = getSelectedGeoParamId(mCitySpinner);

        mSearchTask = manager.usersSearch(this, query, sex, ageId, countryId, regionId, cityId,
                SEARCH_LIMIT, 0);

        hideKeyboard();

        // Shows the refresh indicator; both reply handlers call refreshComplete for the first-page
        // search.
        getPullToRefreshListView().setRefreshing();
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> initialParams) {

        DebugLog.printStackTrace(exception);

        switch (requestType) {
            case SEARCH_USERS_LAST:
                mSearchTask = null;

                refreshComplete();

                SearchAdapter searchAdapter = (SearchAdapter) getListAdapter();

                // A failed first-page search empties the shown list and sets the count to 0.
                mUsers = new ArrayList<>();

                searchAdapter.setData(mUsers, 0);

                mErrorHandler.handleError(exception);
                break;

            case SEARCH_USERS_PREVIOUS:
                // Clearing the flag lets a later onAppend run again; false is passed to
                // appendComplete wherever no further page is expected.
                isAppending = false;
                appendComplete(false);
                mErrorHandler.handleError(exception);
                break;

            case GET_COUNTRIES:
                setGeoSpinnerMode(mCountrySpinner, 0, false);
                setGeoSpinnerMode(mRegionSpinner, 0, false);
                setGeoSpinnerMode(mCitySpinner, 0, false);
                mErrorHandler.handleError(exception);
                break;

            case GET_REGIONS:
                setGeoSpinnerMode(mRegionSpinner, 0, false);
                setGeoSpinnerMode(mCitySpinner, 0, false);
                mErrorHandler.handleError(exception);
                break;

            case GET_CITIES:
                setGeoSpinnerMode(mCitySpinner, 0, false);
                mErrorHandler.handleError(exception);
                break;

            case FRIENDS_ADD:
                mErrorHandler.handleError(exception);
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> initialParams) {

        Pair<Integer, List<User>> searchResult;

        switch (requestType) {
            case SEARCH_USERS_LAST:

                DebugLog.d(TAG, "Search finished");

                mSearchTask = null;
                // A new first page makes any append in flight belong to the old results, so it is
                // cancelled.
                if (mAppendTask != null) {
                    mAppendTask.cancel(true);
                    mAppendTask = null;
                }

                refreshComplete();

                SearchAdapter searchAdapter = (SearchAdapter) getListAdapter();

                searchResult = (Pair<Integer, List<User>>) result;
                if (searchResult != null) {
                    mResultCount = searchResult.first;
                    // For example, a total of 25 with 10 users returned gives 25 > 10, so
                    // appending stays on; a total of 7 with 7 users turns it off.
                    if (mResultCount > 0) {
                        mUsers = searchResult.second;
                        if (mResultCount > mUsers.size()) {
                            appendComplete(true);
                        } else {
                            appendComplete(false);
                        }
                    } else {
                        // search returned no results
                        mUsers = new ArrayList<>();
                        appendComplete(false);
                    }
                } else {
                    // A null result keeps the previous list but still stops paging.
                    if (mUsers == null) {
                        mUsers = new ArrayList<>();
                    }
                    appendComplete(false);
                }

                isAppending = false;

                // These parameters are read back by onAppend, so later pages repeat exactly this
                // search.
                mDisplayedSearchParams = initialParams;

                searchAdapter.setData(mUsers, mResultCount);
                break;

            case SEARCH_USERS_PREVIOUS:

                DebugLog.d(TAG, "Search appending finished");
                mAppendTask = null;

                searchResult = (Pair<Integer, List<User>>) result;

                isAppending = false;

                if (searchResult != null) {
                    // Appending stays on while fewer users than the total are loaded. An empty
                    // page or a null response stops paging.
                    if (searchResult.first > 0 && !searchResult.second.isEmpty()) {
                        mUsers.addAll(searchResult.second);
                        appendComplete(mUsers.size() < searchResult.first);
                    } else {
                        appendComplete(false);
                    }
                } else {
                    appendComplete(false);
                }

                // The wrapper is notified because mUsers was changed in place.
                getAdapterWrapper().notifyDataSetChanged();
                break;

            case GET_COUNTRIES:
                GeoAdapter geoAdapter = (GeoAdapter) mCountrySpinner.getAdapter();
                //noinspection unchecked
                mCountries = (List<GeoParam>) result;
                // A null result leaves the spinner in the mode and disabled state set before the
                // download.
                if (mCountries != null) {
                    geoAdapter.setData(mCountries);

                    setGeoSpinnerMode(mCountrySpinner, 2, true);
                }
                break;

            case GET_REGIONS:
                geoAdapter = (GeoAdapter) mRegionSpinner.getAdapter();
                //noinspection unchecked
                mRegions = (List<GeoParam>) result;
                if (mRegions != null) {
                    geoAdapter.setData(mRegions);
                    // An empty region list is kept as empty rather than null, so a rebuilt header
                    // also goes straight to cities in the country.
                    if (!mRegions.isEmpty()) {
                        setGeoSpinnerMode(mRegionSpinner, 2, true);
                    } else {
                        // country has no regions, load its cities directly
                        setGeoSpinnerMode(mRegionSpinner, 0, false);
                        downloadCityInCountry();
                    }

                }
                break;

            case GET_CITIES:
                geoAdapter = (GeoAdapter) mCitySpinner.getAdapter();
                //noinspection unchecked
                mCities = (List<GeoParam>) result;
                if (mCities != null) {
                    geoAdapter.setData(mCities);

                    setGeoSpinnerMode(mCitySpinner, 2, true);
                }
                break;

            case FRIENDS_ADD:
                // Refreshes the rows after a friend is added; this is the last case, so it needs
                // no break.
                getAdapterWrapper().notifyDataSetChanged();
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
        // we don't use cache in this fragment
    }

    /**
     * Maps the checked button to 0 or 1. The any button, no checked button or an unknown id all
     * give -1.
     */
    private int getSelectedGender() {
        int gender = -1;
        int id = mGenderView.getCheckedRadioButtonId();
        switch (id) {
            case R.id.male_btn:
                gender = 0;
                break;

            case R.id.female_btn:
                gender = 1;
                break;

            case R.id.any_btn:
                gender = -1;
                break;

        }
        return gender;
    }

    /**
     * Loads the ids on first use and returns the one at the spinner's position.
     */
    private String getSelectedAgeId() {
        if (mAgeIds == null) {
            mAgeIds = getResources().getStringArray(R.array.age_ids);
        }

        int selectedPos = mAgeSpinner.getSelectedItemPosition();
        return mAgeIds[selectedPos];
    }

    /**
     * Returns the id only when the adapter is in mode 2 and holds more than one entry, indexing
     * the adapter data by the spinner position; otherwise null, which is passed to usersSearch as
     * that filter.
     */
    private String getSelectedGeoParamId(Spinner spinner) {
        String selectedId = null;

        GeoAdapter adapter = (GeoAdapter) spinner.getAdapter();
        if (adapter.getMode() == 2) {
            List<GeoParam> data = adapter.getData();
            if (data != null && data.size() > 1) {
                GeoParam geoParam = data.get(spinner.getSelectedItemPosition());
                selectedId = geoParam.id;
            }
        }

        return selectedId;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.search_panel:
                // focus the input field
                mSearchView.requestFocus();
                showKeyboard();
                break;

            case R.id.reset_query_btn:
                hideKeyboard();
                mSearchView.setText(null);
                mResetQueryBtn.setEnabled(false);
                break;

            case R.id.search_btn:
                startSearch();
                break;
        }
    }

    /**
     * Called by EndlessAdapterWrapper when more rows are wanted. It requests the next page at
     * offset mUsers.size(), so with 10 users loaded the request starts at 10.
     */
    @Override
    public void onAppend(ListAdapter wrappedAdapter) {

        if (isAppending) {
            // do nothing. prevent simultaneous appending
            return;
        }

        // Without shown results or the parameters that produced them there is nothing to continue,
        // so paging is turned off.
        if (mUsers == null || mUsers.isEmpty() || mDisplayedSearchParams == null) {
            appendComplete(false);
            return;
        }

        isAppending = true;

        ServerManager manager = MyWorldServerManager.getInstance();

        // read initial form data
        String query = mDisplayedSearchParams.get("query");
        int sex = sexToInt(mDisplayedSearchParams.get("sex"));
        String ageId = mDisplayedSearchParams.get("age_interval");
        String countryId = mDisplayedSearchParams.get("country");
        String regionId = mDisplayedSearchParams.get("region");
        String cityId = mDisplayedSearchParams.get("city");

        mAppendTask = manager.usersSearch(this, query, sex, ageId, countryId, regionId, cityId,
                SEARCH_LIMIT, mUsers.size());
    }

    /**
     * Null or non-numeric text gives -1, the same value getSelectedGender uses for any gender.
     */
    private int sexToInt(String sexStr) {
        int sex = -1;
        if (sexStr != null) {
            try {
                sex = Integer.parseInt(sexStr);
            } catch (NumberFormatException e) {
                // keep the undefined value
            }
        }
        return sex;
    }

    /**
     * Resets the whole cascade: lower-level requests are cancelled, all three lists are cleared,
     * countries go to mode 1 and the two lower levels to mode 0.
     */
    private void downloadCountries() {
        stopRegionsTask();
        stopCitiesTask();

        setGeoSpinnerMode(mCountrySpinner, 1, false);
        setGeoSpinnerMode(mRegionSpinner, 0, false);
        setGeoSpinnerMode(mCitySpinner, 0, false);

        mCountries = mRegions = mCities = null;

        ServerManager manager = MyWorldServerManager.getInstance();

        // TODO progress bar
        manager.getCountries(this);
    }

    private void downloadRegions() {
        stopCitiesTask();

        setGeoSpinnerMode(mRegionSpinner, 1, false);
        setGeoSpinnerMode(mCitySpinner, 0, false);

        mRegions = mCities = null;

        // Position 0 never starts a request; other positions index mCountries directly, so adapter
        // positions and list positions must coincide.
        int countryPos = mCountrySpinner.getSelectedItemPosition();
        if (countryPos > 0 && mCountries != null && !mCountries.isEmpty()) {
            String countryId = mCountries.get(countryPos).id;

            ServerManager manager = MyWorldServerManager.getInstance();

            // TODO progress bar
            mRegionsTask = manager.getRegions(this, countryId);

        }
    }

    /**
     * Fetches cities for the selected region, with the same position rule as downloadRegions.
     */
    private void downloadCityInRegion() {
        stopCitiesTask();

        setGeoSpinnerMode(mCitySpinner, 1, false);

        mCities = null;

        int regionPos = mRegionSpinner.getSelectedItemPosition();
        if (regionPos > 0 && mRegions != null && !mRegions.isEmpty()) {
            String regionId = mRegions.get(regionPos).id;

            ServerManager manager = MyWorldServerManager.getInstance();

            // TODO progress bar
            mCitiesTask = manager.getCitiesInRegion(this, regionId);
        }
    }

    /**
     * Fetches cities for the whole selected country; it is used when the country has no regions.
     */
    private void downloadCityInCountry() {
        stopCitiesTask();

        setGeoSpinnerMode(mCitySpinner, 1, false);

        mCities = null;

        int countryPos = mCountrySpinner.getSelectedItemPosition();
        if (countryPos > 0 && mCountries != null && !mCountries.isEmpty()) {
            String countryId = mCountries.get(countryPos).id;

            ServerManager manager = MyWorldServerManager.getInstance();

            // TODO progress bar
            mCitiesTask = manager.getCitiesInCountry(this, countryId);
        }
    }

    private void stopRegionsTask() {
        if (mRegionsTask != null) {
            mRegionsTask.cancel(true);
            mRegionsTask = null;
        }
    }

    private void stopCitiesTask() {
        if (mCitiesTask != null) {
            mCitiesTask.cancel(true);
            mCitiesTask = null;
        }
    }

    /**
     * Changes the enabled state only when it differs, then switches the adapter mode.
     */
    private void setGeoSpinnerMode(Spinner spinner, int mode, boolean isEnabled) {
        if (spinner.isEnabled() != isEnabled) {
            spinner.setEnabled(isEnabled);
        }

        GeoAdapter adapter = (GeoAdapter) spinner.getAdapter();
        adapter.switchMode(mode);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no actions required
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent == mCountrySpinner) {
            if (isCountrySpinnerInitialized) {
                if (mCountrySpinner.getSelectedItemPosition() > 0) {
                    if (mSavedState != null && mSavedState.getInt(EXTRA_COUNTRY_POS, -1) == position) {
                        // do nothing, it's just a restored spinner position
                        mSavedState.remove(EXTRA_COUNTRY_POS);
                    } else {
                        // item selected, download regions
                        if (mSavedState != null) {
                            mSavedState.remove(EXTRA_COUNTRY_POS);
                            mSavedState.remove(EXTRA_REGION_POS);
                        }
                        clearRegions();
                        clearCities();
                        stopRegionsTask();
                        stopCitiesTask();
                        downloadRegions();
                    }
                } else {
                    // first option selected, clear dependent spinners
                    if (mSavedState != null) {
                        mSavedState.remove(EXTRA_COUNTRY_POS);
                        mSavedState.remove(EXTRA_REGION_POS);
                    }
                    clearRegions();
                    clearCities();
                    stopRegionsTask();
                    stopCitiesTask();
                }
            }
            isCountrySpinnerInitialized = true;
        } else if (parent == mRegionSpinner) {
            if (isRegionSpinnerInitialized) {
                if (mRegionSpinner.getSelectedItemPosition() > 0) {
                    if (mSavedState != null && mSavedState.getInt(EXTRA_REGION_POS, -1) == position) {
                        // do nothing, it's just a restored spinner position
                        mSavedState.remove(EXTRA_REGION_POS);
                    } else {
                        // item selected, download cities
                        if (mSavedState != null) {
                            mSavedState.remove(EXTRA_REGION_POS);
                        }
                        clearCities();
                        // A region pick also cancels any region request, so a late region list
                        // can't replace the one being used.
                        stopRegionsTask();
                        stopCitiesTask();
                        downloadCityInRegion();
                    }
                } else {
                    // first option selected, clear dependent spinner
                    if (mSavedState != null) {
                        mSavedState.remove(EXTRA_REGION_POS);
                    }
                    clearCities();
                    stopRegionsTask();
                    stopCitiesTask();
                }
            }

            isRegionSpinnerInitialized = true;
        }

    }

    /**
     * Clears the list and adapter data and disables the spinner in mode 0, so
     * getSelectedGeoParamId returns null for it.
     */
    private void clearRegions() {
        mRegions = null;
        GeoAdapter geoAdapter = (GeoAdapter) mRegionSpinner.getAdapter();
        geoAdapter.setData(null);
        setGeoSpinnerMode(mRegionSpinner, 0, false);
    }

    private void clearCities() {
        mCities = null;
        GeoAdapter geoAdapter = (GeoAdapter) mCitySpinner.getAdapter();
        geoAdapter.setData(null);
        setGeoSpinnerMode(mCitySpinner, 0, false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no need to use it now
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes the button state only when the text switches between empty and non-empty.
        if (s.length() == 0 && mResetQueryBtn.isEnabled()) {
            mResetQueryBtn.setEnabled(false);
        } else if (s.length() > 0 && !mResetQueryBtn.isEnabled()) {
            mResetQueryBtn.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // no need to use it now
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so it needs the header view to exist; onPause
        // relies on this.
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(mSearchView, 0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Because && binds tighter than ||, Enter counts only on key down. A null event, or the
        // search or done action, always starts a search.
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            hideKeyboard();
            startSearch();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onAddFriend(User user) {
        // Null users are ignored; the request itself goes through mFriendsHelper.
        if (user != null) {
            mFriendsHelper.addFriend(user);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are fetched through the list's own adapter, so header positions are accounted for,
        // and anything that isn't a User is ignored.
        MainActivity activity = (MainActivity) getActivity();
        Object item = parent.getAdapter().getItem(position);
        if (item != null && item instanceof User) {
            User user = (User) item;
            activity.openProfile(user.uid, true);
        }
    }

}
