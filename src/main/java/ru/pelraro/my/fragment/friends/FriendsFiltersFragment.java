/*
 * Lets the user pick friend-search filters (country, region, city, age index and sex) and hands
 * them back to the host activity as Intent extras. Country, region and city lists arrive
 * asynchronously from MyWorldServerManager as pairs of top and full lists, delivered through the
 * AsyncRequestListener callbacks. Each choice is made in FilterPickActivity, started for a result;
 * onActivityResult applies it and starts the dependent load: a country loads regions, a region
 * loads cities, and an empty region list loads cities for the whole country. Setters cascade, so a
 * new country clears the region and city, and a new region clears the city. Lists and choices
 * survive recreation through the saved-state Bundle.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FilterPickActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.widget.ButtonExt;

public class FriendsFiltersFragment extends BaseFragment implements View.OnClickListener,
        AsyncRequestListener, RadioGroup.OnCheckedChangeListener {
    /**
     * These keys serve several purposes: fragment arguments, the result Intent, FilterPickActivity
     * extras, and the saved-state Bundle, where country, region, city, age and sex reuse the same
     * names.
     */
    public static final String EXTRA_GEOPARAM = "Geoparam";
    public static final String EXTRA_GEOPARAMS_TOP = "GeoparamsTop";
    public static final String EXTRA_GEOPARAMS_ALL = "GeoparamsAll";
    public static final String EXTRA_REGION = "Region";
    public static final String EXTRA_COUNTRY = "Country";
    public static final String EXTRA_CITY = "City";
    public static final String EXTRA_AGE_INDEX = "AgeIndex";
    public static final String EXTRA_SEX = "Sex";

    /**
     * Every picker uses this one request code, and onActivityResult tells them apart by the mode
     * extra the picker returns.
     */
    private static final int REQUEST_CODE_GET_FILTER = 1101;

    /**
     * Each list pair is saved under two keys: FIRST for the top list and SECOND for the full list.
     */
    private static final String STATE_COUNTRIES_FIRST = "state_countries_first";
    private static final String STATE_COUNTRIES_SECOND = "state_countries_second";
    private static final String STATE_REGIONS_FIRST = "state_regions_first";
    private static final String STATE_REGIONS_SECOND = "state_regions_second";
    private static final String STATE_CITIES_FIRST = "state_cities_first";
    private static final String STATE_CITIES_SECOND = "state_cities_second";

    private ButtonExt mReadyButton;
    private ButtonExt mCountryButton;
    private ViewGroup mRegionLayout;
    private ButtonExt mRegionButton;
    private ViewGroup mCityLayout;
    private ButtonExt mCityButton;
    private ButtonExt mAgeButton;

    /**
     * first is the top list and second is the full list, matching how the pickers pass them as
     * EXTRA_GEOPARAMS_TOP and EXTRA_GEOPARAMS_ALL. null means the list is not loaded, is still
     * loading, or failed, and the matching picker will not open.
     */
    private Pair<List<GeoParam>, List<GeoParam>> mCountries;
    private Pair<List<GeoParam>, List<GeoParam>> mRegions;
    private Pair<List<GeoParam>, List<GeoParam>> mCities;

    /**
     * Index into mAges; 0 is both the default and the value clearFilters sets.
     */
    private int mAgeIndex;
    private String[] mAges;

    private RadioGroup mSexRadioGroup;

    // select sex: -1 (any), 1 (female), 0 (male)
    private int mSex = -1;

    // current filters
    private GeoParam mCity;
    private GeoParam mRegion;
    private GeoParam mCountry;

    /**
     * Handles for the pending region and city requests, kept so a newer selection can cancel a
     * stale request before starting another.
     */
    private AsyncRequestTask mRegionsTask;
    private AsyncRequestTask mCitiesTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_friends_filters, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here because onViewCreated, which runs later, calls setAge, and setAge indexes
        // this array.
        mAges = getResources().getStringArray(R.array.ages);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before restoring state, because the setters below write to these views.
        initViews();

        if (savedInstanceState != null) {
            ArrayList<GeoParam> top;
            ArrayList<GeoParam> all;

            top = savedInstanceState.getParcelableArrayList(STATE_COUNTRIES_FIRST);
            all = savedInstanceState.getParcelableArrayList(STATE_COUNTRIES_SECOND);
            // A pair is rebuilt if either half was saved. When no country list was saved,
            // countries are reloaded; this happens before regions and cities are restored, so
            // loadCountries' clearing of those lists cannot wipe the restored values.
            if (top != null || all != null) {
                mCountries = new Pair<List<GeoParam>, List<GeoParam>>(top, all);
            } else {
                loadCountries();
            }

            top = savedInstanceState.getParcelableArrayList(STATE_REGIONS_FIRST);
            all = savedInstanceState.getParcelableArrayList(STATE_REGIONS_SECOND);
            if (top != null || all != null) {
                mRegions = new Pair<List<GeoParam>, List<GeoParam>>(top, all);
            }

            top = savedInstanceState.getParcelableArrayList(STATE_CITIES_FIRST);
            all = savedInstanceState.getParcelableArrayList(STATE_CITIES_SECOND);
            if (top != null || all != null) {
                mCities = new Pair<List<GeoParam>, List<GeoParam>>(top, all);
            }

            // Country and region are assigned directly rather than through setCountry and
            // setRegion, which would null the region and city lists just restored.
            mCountry = savedInstanceState.getParcelable(EXTRA_COUNTRY);
            if (mCountry == null) {
                mCountryButton.setText(R.string.any_country);
            } else {
                mCountryButton.setText(mCountry.name);
            }

            mRegion = savedInstanceState.getParcelable(EXTRA_REGION);
            if (mRegion == null) {
                // Hide the region row only when no region is chosen and both restored region
                // lists are empty. Otherwise the button shows "any".
                if (mRegions != null && mRegions.first != null && mRegions.first.isEmpty()
                        && mRegions.second != null && mRegions.second.isEmpty()) {
                    mRegionLayout.setVisibility(View.GONE);
                } else {
                    mRegionButton.setText(R.string.any);
                }
            } else {
                mRegionButton.setText(mRegion.name);
            }

            // The saved state always holds age and sex, because onSaveInstanceState writes both
            // unconditionally.
            setCity((GeoParam) savedInstanceState.getParcelable(EXTRA_CITY));
            setAge(savedInstanceState.getInt(EXTRA_AGE_INDEX));
            setSex(savedInstanceState.getInt(EXTRA_SEX));
        } else {
            // First creation: start loading countries and take the initial filters from the
            // fragment arguments.
            loadCountries();
            readArgs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCountries != null) {
            // These casts need the lists to be ArrayLists, which holds for lists restored from a
            // Bundle; a list of another type would throw ClassCastException here.
            outState.putParcelableArrayList(STATE_COUNTRIES_FIRST, (ArrayList<? extends Parcelable>) mCountries.first);
            outState.putParcelableArrayList(STATE_COUNTRIES_SECOND, (ArrayList<? extends Parcelable>) mCountries.second);
        }

        if (mRegions != null) {
            outState.putParcelableArrayList(STATE_REGIONS_FIRST, (ArrayList<? extends Parcelable>) mRegions.first);
            outState.putParcelableArrayList(STATE_REGIONS_SECOND, (ArrayList<? extends Parcelable>) mRegions.second);
        }

        if (mCities != null) {
            outState.putParcelableArrayList(STATE_CITIES_FIRST, (ArrayList<? extends Parcelable>) mCities.first);
            outState.putParcelableArrayList(STATE_CITIES_SECOND, (ArrayList<? extends Parcelable>) mCities.second);
        }

        outState.putInt(EXTRA_SEX, mSex);
        outState.putInt(EXTRA_AGE_INDEX, mAgeIndex);
        outState.putParcelable(EXTRA_COUNTRY, mCountry);
        outState.putParcelable(EXTRA_REGION, mRegion);
        outState.putParcelable(EXTRA_CITY, mCity);
    }

    private void initViews() {
        // getView() is non-null here because this is only called from onViewCreated.
        View v = getView();

        mReadyButton = (ButtonExt) v.findViewById(R.id.ready_button);
        mReadyButton.setOnClickListener(this);

        mCountryButton = (ButtonExt) v.findViewById(R.id.country_button);
        mCountryButton.setOnClickListener(this);

        mRegionLayout = (ViewGroup) v.findViewById(R.id.region_layout);
        mRegionButton = (ButtonExt) v.findViewById(R.id.region_button);
        mRegionButton.setOnClickListener(this);

        mCityLayout = (ViewGroup) v.findViewById(R.id.city_layout);
        mCityButton = (ButtonExt) v.findViewById(R.id.city_button);
        mCityButton.setOnClickListener(this);

        mAgeButton = (ButtonExt) v.findViewById(R.id.age_button);
        mAgeButton.setOnClickListener(this);

        mSexRadioGroup = (RadioGroup) v.findViewById(R.id.sex_radio_group);
        mSexRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Cancels pending region and city requests with interruption and clears all three lists. It
     * then requests countries without keeping a task handle, so this request cannot be cancelled
     * later.
     */
    private void loadCountries() {
        if (mRegionsTask != null) {
            mRegionsTask.cancel(true);
            mRegionsTask = null;
        }

        if (mCitiesTask != null) {
            mCitiesTask.cancel(true);
            mCitiesTask = null;
        }

        mCountries = null;
        mRegions = null;
        mCities = null;

        MyWorldServerManager.getInstance().getCountries(this);
    }

    /**
     * setCountry runs before setRegion because it resets the region; setCity comes last because
     * both of those reset the city. Sex defaults to -1 (any) when absent, and age defaults to
     * index 0.
     */
    private void readArgs() {
        setCountry((GeoParam) getArguments().getParcelable(EXTRA_COUNTRY));
        setRegion((GeoParam) getArguments().getParcelable(EXTRA_REGION));

        if (mCountry != null) {
            // loadRegions clears mCities and cancels the city task, so loadCities must follow it.
            // loadCities then queries by region if one was passed, otherwise by country.
            loadRegions();
            loadCities();
        }

        setCity((GeoParam) getArguments().getParcelable(EXTRA_CITY));
        setAge(getArguments().getInt(EXTRA_AGE_INDEX));
        setSex(getArguments().getInt(EXTRA_SEX, -1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ready_button:
                Intent data = new Intent();

                // Only entries with a non-empty id are returned. The "any country" entry added in
                // onRequestSuccess has only its name set there, so choosing it returns no country.
                // Sex and age are always sent.
                if (mCountry != null && !TextUtils.isEmpty(mCountry.id)) {
                    data.putExtra(EXTRA_COUNTRY, mCountry);
                }

                if (mRegion != null && !TextUtils.isEmpty(mRegion.id)) {
                    data.putExtra(EXTRA_REGION, mRegion);
                }

                if (mCity != null && !TextUtils.isEmpty(mCity.id)) {
                    data.putExtra(EXTRA_CITY, mCity);
                }

                data.putExtra(EXTRA_SEX, mSex);
                data.putExtra(EXTRA_AGE_INDEX, mAgeIndex);

                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
            case R.id.country_button:
                selectCountry();
                break;
            case R.id.region_button:
                selectRegion();
                break;
            case R.id.city_button:
                selectCity();
                break;
            case R.id.age_button:
                selectAge();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_filters, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            clearFilters();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides resetting every choice, shows the region and city rows again, because empty lists
     * may have hidden them. The lists themselves stay null until a new country is picked.
     */
    private void clearFilters() {
        setCountry(null);
        setRegion(null);
        setCity(null);
        setAge(0);
        setSex(-1);
        mCityLayout.setVisibility(View.VISIBLE);
        mRegionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the radio buttons to the mSex codes. RadioGroup.check in setSex also fires this
     * listener when the checked id changes.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.any_sex_button:
                mSex = -1;
                break;
            case R.id.female_button:
                mSex = 1;
                break;
            case R.id.male_button:
                mSex = 0;
                break;
        }
    }

    private void selectAge() {
        Intent intent = new Intent(getActivity(), FilterPickActivity.class);
        // mode 3: ages
        intent.putExtra("FilterPickActivity.Mode", FilterPickActivity.Mode.AGE);
        intent.putExtra(EXTRA_AGE_INDEX, mAgeIndex);
        startActivityForResult(intent, REQUEST_CODE_GET_FILTER);
    }

    /**
     * The prerequisite checks apply only when no city is chosen yet. Countries loaded but no
     * country with an id selected shows one dialog; regions loaded but no region with an id
     * selected shows another. If mCities is still null, the click does nothing.
     */
    private void selectCity() {
        if (mCity == null) {
            if (mCountries != null && !mCountries.second.isEmpty() &&
                    (mCountry == null || TextUtils.isEmpty(mCountry.id))) {
                new AlertDialogFragment.Builder()
                        .setMessage(R.string.error_select_country_city)
                        .setPositiveButton(R.string.dialog_ok)
                        .show(this);
                return;
            }

            if (mRegions != null && !mRegions.second.isEmpty() &&
                    (mRegion == null || TextUtils.isEmpty(mRegion.id))) {
                new AlertDialogFragment.Builder()
                        .setMessage(R.string.error_select_region_city)
                        .setPositiveButton(R.string.dialog_ok)
                        .show(this);
                return;
            }
        }

        if (mCities != null) {
            // select city
            Intent intent = new Intent(getActivity(), FilterPickActivity.class);
            intent.putExtra("FilterPickActivity.Mode", FilterPickActivity.Mode.CITY);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_ALL, (ArrayList<? extends Parcelable>) mCities.second);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_TOP, (ArrayList<? extends Parcelable>) mCities.first);
            if (mCity != null) {
                intent.putExtra(EXTRA_GEOPARAM, mCity);
            }
            if (mCity != null) {
                intent.putExtra(EXTRA_GEOPARAM, mCity);
            }
            startActivityForResult(intent, REQUEST_CODE_GET_FILTER);
        }
    }

    /**
     * Blocks region picking with a dialog while countries are loaded but no country with an id is
     * selected. If mRegions is null (not loaded, still loading, or failed), the click does
     * nothing.
     */
    private void selectRegion() {
        if (mCountries != null && !mCountries.second.isEmpty() &&
                (mCountry == null || TextUtils.isEmpty(mCountry.id))) {
            new AlertDialogFragment.Builder()
                    .setMessage(R.string.error_select_country_region)
                    .setPositiveButton(R.string.dialog_ok)
                    .show(this);
            return;
        }

        if (mRegions != null) {
            // select region
            Intent intent = new Intent(getActivity(), FilterPickActivity.class);
            intent.putExtra("FilterPickActivity.Mode", FilterPickActivity.Mode.REGION);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_ALL, (ArrayList<? extends Parcelable>) mRegions.second);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_TOP, (ArrayList<? extends Parcelable>) mRegions.first);
            if (mRegion != null) {
                intent.putExtra(EXTRA_GEOPARAM, mRegion);
            }
            startActivityForResult(intent, REQUEST_CODE_GET_FILTER);
        }
    }

    /**
     * Does nothing until the country request has succeeded and filled mCountries.
     */
    private void selectCountry() {
        if (mCountries != null) {
            // select country
            Intent intent = new Intent(getActivity(), FilterPickActivity.class);
            intent.putExtra("FilterPickActivity.Mode", FilterPickActivity.Mode.COUNTRY);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_ALL, (ArrayList<? extends Parcelable>) mCountries.second);
            intent.putParcelableArrayListExtra(EXTRA_GEOPARAMS_TOP, (ArrayList<? extends Parcelable>) mCountries.first);
            if (mCountry != null) {
                intent.putExtra(EXTRA_GEOPARAM, mCountry);
            }
            startActivityForResult(intent, REQUEST_CODE_GET_FILTER);
        }
    }

    /**
     * Cancels pending tasks without interrupting them, clears the region and city lists, and
     * requests regions for the current country if there is one.
     */
    private void loadRegions() {
        if (mRegionsTask != null) {
            mRegionsTask.cancel(false);
            mRegionsTask = null;
        }
        if (mCitiesTask != null) {
            mCitiesTask.cancel(false);
            mCitiesTask = null;
        }

        mRegions = null;
        mCities = null;

        if (mCountry != null) {
            mRegionsTask = MyWorldServerManager.getInstance().getRegions(this, mCountry.id);
        }
    }

    /**
     * Queries cities by region when one is chosen, otherwise by country. With neither, no request
     * starts and mCities stays null, so the city picker will not open.
     */
    private void loadCities() {
        if (mCitiesTask != null) {
            mCitiesTask.cancel(false);
            mCitiesTask = null;
        }
        mCities = null;

        ServerManager sm = MyWorldServerManager.getInstance();
        if (mRegion != null) {
            mCitiesTask = sm.getCitiesInRegion(this, mRegion.id);
        } else if (mCountry != null) {
            mCitiesTask = sm.getCitiesInCountry(this, mCountry.id);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GET_FILTER && resultCode == Activity.RESULT_OK) {
            // A result that lacks the mode extra is treated as a country pick.
            int mode = data.getIntExtra("FilterPickActivity.Mode", FilterPickActivity.Mode.COUNTRY);

            switch (mode) {
                case FilterPickActivity.Mode.COUNTRY: { // countries
                    GeoParam geoparam = data.getParcelableExtra(EXTRA_GEOPARAM);
                    // setCountry runs even for the "any" entry or null, clearing region and city.
                    // Regions load only for a real id, so picking "any" leaves mRegions null and
                    // the region picker closed.
                    setCountry(geoparam);
                    if (geoparam != null && !TextUtils.isEmpty(geoparam.id)) {
                        loadRegions();
                    }
                    break;
                }
                case FilterPickActivity.Mode.REGION: { // regions
                    GeoParam geoparam = data.getParcelableExtra(EXTRA_GEOPARAM);
                    // As with countries, cities load only for a region with a non-empty id. A null
                    // region also clears the city choice and list.
                    setRegion(geoparam);
                    if (geoparam != null && !TextUtils.isEmpty(geoparam.id)) {
                        loadCities();
                    }
                    break;
                }
                case FilterPickActivity.Mode.CITY: { // cities
                    GeoParam geoparam = data.getParcelableExtra(EXTRA_GEOPARAM);
                    setCity(geoparam);
                    break;
                }
                case FilterPickActivity.Mode.AGE: { // ages
                    int ageIndex = data.getIntExtra(EXTRA_AGE_INDEX, 0);
                    // The returned index is used unchecked; it must lie within mAges.
                    mAgeIndex = ageIndex;
                    mAgeButton.setText(mAges[ageIndex]);
                    break;
                }
            }
        }
    }

    /**
     * A null city shows the "any" label.
     */
    private void setCity(GeoParam geoparam) {
        mCity = geoparam;
        if (geoparam == null) {
            mCityButton.setText(R.string.any);
        } else {
            mCityButton.setText(mCity.name);
        }
    }
    /**
     * Clears the city choice and the city list, but starts no reload; callers such as
     * onActivityResult start loadCities themselves.
     */
    private void setRegion(GeoParam geoparam) {
        mRegion = geoparam;
        mCities = null;
        setCity(null);

        if (mRegion == null) {
            mRegionButton.setText(R.string.any);
        } else {
            mRegionButton.setText(mRegion.name);

        }
    }
    /**
     * Clears both dependent lists and the region and city choices, so after this the region and
     * city pickers stay closed until loadRegions succeeds.
     */
    private void setCountry(GeoParam geoparam) {
        mCountry = geoparam;
        mCities = null;
        mRegions = null;
        setRegion(null);
        setCity(null);

        if (mCountry == null) {
            mCountryButton.setText(R.string.any_country);
        } else {
            mCountryButton.setText(mCountry.name);
        }
    }
    /**
     * A value other than -1, 0 or 1 is stored in mSex but leaves the radio group unchanged.
     */
    private void setSex(int sex) {
        mSex = sex;
        switch (mSex) {
            case -1:
                mSexRadioGroup.check(R.id.any_sex_button);
                break;
            case 0:
                mSexRadioGroup.check(R.id.male_button);
                break;
            case 1:
                mSexRadioGroup.check(R.id.female_button);
                break;
        }
    }
    /**
     * No bounds check: an index outside mAges throws ArrayIndexOutOfBoundsException.
     */
    private void setAge(int ageIndex) {
        mAgeIndex = ageIndex;
        mAgeButton.setText(mAges[mAgeIndex]);
    }

    /**
     * Results that arrive after the fragment is detached are dropped. Every failure resets the
     * country, which also clears the region, city and their lists; a failed city request therefore
     * drops the selected country too.
     */
    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> triggers) {
        if (!isAdded()) {
            return;
        }

        switch (requestType) {
            case GET_COUNTRIES: {
                mCountries = null;
                setCountry(null);
                break;
            }
            case GET_REGIONS: {
                mRegions = null;
                setCountry(null);
                break;
            }
            case GET_CITIES: {
                mCities = null;
                setCountry(null);
                break;
            }
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> triggers) {
        if (!isAdded()) {
            return;
        }

        switch (requestType) {
            case GET_COUNTRIES: {
                mCountries = (Pair<List<GeoParam>, List<GeoParam>>) result;
                // Only this placeholder's name is set here, so the id checks in onClick and the
                // pickers treat it as no selection.
                GeoParam geoparamAny = new GeoParam();
                geoparamAny.name = getString(R.string.any_country);

                List<GeoParam> top = mCountries.first;
                List<GeoParam> all = mCountries.second;

                // The placeholder goes at the head of the top list if that list is non-empty, else
                // at the head of the full list; with both empty, none is added. The lists are
                // changed in place, so the result must be a mutable list.
                if (!top.isEmpty()) {
                    top.add(0, geoparamAny);
                } else if (!all.isEmpty()) {
                    all.add(0, geoparamAny);
                }
                break;
            }
            case GET_REGIONS: {
                mRegions = (Pair<List<GeoParam>, List<GeoParam>>) result;
                // For a country with no regions, mRegion is null because setCountry cleared it, so
                // loadCities falls back to getCitiesInCountry.
                if (mRegions.first.isEmpty() && mRegions.second.isEmpty()) {
                    mRegionLayout.setVisibility(View.GONE);
                    // if regions absent, load all cities in country
                    loadCities();
                } else {
                    mRegionLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case GET_CITIES: {
                mCities = (Pair<List<GeoParam>, List<GeoParam>>) result;
                // Hides the city row when both city lists are empty, and shows it again otherwise.
                if (mCities.first.isEmpty() && mCities.second.isEmpty()) {
                    mCityLayout.setVisibility(View.GONE);
                } else {
                    mCityLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Cached data is ignored; only onRequestSuccess fills the lists.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> triggers) {
    }
}
