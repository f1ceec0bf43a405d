/*
 * Base for profile edit screens. It keeps an untouched original of the person from the arguments
 * and a working copy, and enables the save menu item only while the two differ. The country and
 * city auto-complete fields drive server loads: focusing the country field fetches the country
 * lists, and picking a country requests that country's cities. Typing in the country field wipes
 * the city. The city field is shown only when the loaded city list is non-empty. Results come back
 * through the request listener callbacks, which install adapters and clear the task handles.
 * Subclasses supply validation and the selected ids, and are told of changes through the country
 * and city hooks.
 */
package ru.pelraro.my.fragment.anketa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.adapter.GeoParamAdapter;
import ru.pelraro.my.adapter.GeoParamTopListAdapter;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;

public abstract class AnketaEditFragment extends BaseFragment implements AsyncRequestListener {

    private static final String STATE_CITIES = "cities";
    private static final String STATE_ALL_COUNTRIES = "all_countries";
    private static final String STATE_TOP_COUNTRIES = "top_countries";
    private static final String STATE_PERSON = "person";

    /**
     * Cities of the selected country; null until loaded and reset to null whenever the country
     * text changes.
     */
    protected ArrayList<GeoParam> mCities;
    /**
     * First holds the top countries and second the full list; both go to GeoParamTopListAdapter,
     * and an empty second list counts as not loaded.
     */
    protected Pair<ArrayList<GeoParam>, ArrayList<GeoParam>> mCountries;
    /**
     * Set true as soon as a country is picked, then recomputed from whether that country's city
     * list came back non-empty.
     */
    private boolean mCityRequired;
    /**
     * The unedited person from the arguments, used only as the baseline for isAnketaEquals.
     */
    protected Person mVirginPerson;
    protected Person mPerson;

    private AutoCompleteTextView mCountryEdit;
    private AutoCompleteTextView mCityEdit;
    private View mCityTitleView;

    /**
     * Each handle is nulled when its request succeeds or fails, so the loading checks below let a
     * later focus event retry without firing duplicate requests.
     */
    private AsyncRequestTask mCountriesLoadTask;
    private AsyncRequestTask mCitiesLoadTask;

    /**
     * Null until the options menu is created, which is why onPersonEdited checks it.
     */
    private MenuItem mSaveMenuItem;

    /**
     * Countries load lazily on first focus when no adapter is set and no load is running. The
     * dropdown opens only when no country is selected yet and the field is attached to a window,
     * which showDropDown needs.
     */
    private View.OnFocusChangeListener mCountryEditFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AutoCompleteTextView autocompleteTextView = (AutoCompleteTextView) v;
            if (hasFocus && autocompleteTextView.getAdapter() == null &&
                    !isCountriesLoading()) {
                mCountriesLoadTask = MyWorldServerManager.getInstance().getCountries(AnketaEditFragment.this);
            }
            if (hasFocus && getSelectedCountryId() == 0 && mCountryEdit.getAdapter() != null
                    && mCountryEdit.getWindowToken() != null) {
                mCountryEdit.showDropDown();
            }
        }
    };

    private TextWatcher mCountryTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Selecting a dropdown item replaces the field text, so this also runs on selection; the
        // click listener then reports the real id. Clearing the city text here also fires the city
        // watcher, resetting the city id to 0.
        @Override
        public void afterTextChanged(Editable s) {
            mCities = null;
            mCityEdit.setAdapter(null);
            mCityEdit.setText("");
            hideCityEdit();
            if (isCitiesLoading()) {
                // A city load for the previous country is cancelled without interrupting its
                // thread, and the handle is dropped so a new load can start.
                mCitiesLoadTask.cancel(false);
            }
            mCitiesLoadTask = null;
            onCountryChanged(0, s.toString());
            onPersonEdited();
        }
    };

    /**
     * The item id from the adapter is cast to int and used both as the country id and as the key
     * for that country's city request.
     */
    private AdapterView.OnItemClickListener mCountryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCountryEdit.setError(null);
            onCountryChanged((int) id, mCountryEdit.getAdapter().getItem(position).toString());
            onPersonEdited();

            // Assumes a city is needed until the city result says the country has none.
            mCityRequired = true;
            mCitiesLoadTask = MyWorldServerManager.getInstance()
                    .getProfileCitiesInCountry(AnketaEditFragment.this, String.valueOf(id));
        }
    };

    /**
     * Cities load on focus only if a country is selected (id above 0), no adapter is set and no
     * city load is running.
     */
    private View.OnFocusChangeListener mCityEditFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AutoCompleteTextView autocompleteTextView = (AutoCompleteTextView) v;
            if (getSelectedCountryId() > 0 && hasFocus && autocompleteTextView.getAdapter() == null &&
                    !isCitiesLoading()) {
                mCitiesLoadTask = MyWorldServerManager.getInstance()
                        .getProfileCitiesInCountry(AnketaEditFragment.this, String.valueOf(getSelectedCountryId()));
            }
            if (hasFocus && getSelectedCityId() == 0 && mCityEdit.getAdapter() != null
                    && mCityEdit.getWindowToken() != null) {
                mCityEdit.showDropDown();
            }
        }
    };

    private TextWatcher mCityTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Free typing resets the city id to 0 until an item is picked from the list.
        @Override
        public void afterTextChanged(Editable s) {
            onCityChanged(0, s.toString());
            onPersonEdited();
        }
    };

    private AdapterView.OnItemClickListener mCityClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCityEdit.setError(null);
            onCityChanged((int) id, mCityEdit.getAdapter().getItem(position).toString());
            onPersonEdited();
        }
    };

    /**
     * The original person always comes from the "extra_user" argument. On recreation, the edited
     * copy and the loaded lists come from saved state; otherwise the original is cloned so edits
     * never touch the baseline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVirginPerson = getArguments().getParcelable("extra_user");
        if (savedInstanceState != null) {
            mPerson = savedInstanceState.getParcelable(STATE_PERSON);
            ArrayList<GeoParam> topCountries = savedInstanceState.getParcelableArrayList(STATE_TOP_COUNTRIES);
            ArrayList<GeoParam> allCountries = savedInstanceState.getParcelableArrayList(STATE_ALL_COUNTRIES);
            // Countries are restored only when both lists were saved, keeping the pair whole.
            if (topCountries != null && allCountries != null) {
                mCountries = new Pair<>(topCountries, allCountries);
            }
            mCities = savedInstanceState.getParcelableArrayList(STATE_CITIES);
        } else {
            try {
                mPerson = mVirginPerson.clone();
            } catch (CloneNotSupportedException ignored) {
            }

        }
        // Countries are requested when nothing was restored or the full list is empty.
        if (mCountries == null || mCountries.second.isEmpty()) {
            mCountriesLoadTask = MyWorldServerManager.getInstance().getCountries(this);
        }

        setHasOptionsMenu(true);

        // mKeyboardShown comes from BaseFragment; the soft input mode is set to match it, keeping
        // the keyboard as it was.
        if (mKeyboardShown) {
            getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_anketa_edit, menu);
        mSaveMenuItem = menu.findItem(R.id.menu_save);
        // For example, on a fresh screen the copy equals the original, so save starts disabled.
        mSaveMenuItem.setEnabled(!isAnketaEquals());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            UIUtils.hideKeyboard(getActivity());
            saveAnketa();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listeners are attached first, then any restored lists become adapters. If a country is
     * already selected, restored cities are reused, or else they are fetched again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCountryEdit = (AutoCompleteTextView) view.findViewById(R.id.country);
        mCityTitleView = view.findViewById(R.id.city_caption);
        mCityEdit = (AutoCompleteTextView) view.findViewById(R.id.city);

        mCountryEdit.setOnFocusChangeListener(mCountryEditFocusListener);
        mCountryEdit.addTextChangedListener(mCountryTextWatcher);
        mCountryEdit.setOnItemClickListener(mCountryClickListener);

        mCityEdit.setOnFocusChangeListener(mCityEditFocusListener);
        mCityEdit.addTextChangedListener(mCityTextWatcher);
        mCityEdit.setOnItemClickListener(mCityClickListener);

        if (mCountries != null) {
            setCountriesAdapter();
        }
        if (getSelectedCountryId() > 0) {
            if (mCities != null && !mCities.isEmpty()) {
                setCitiesAdapter();
            } else {
                mCitiesLoadTask = MyWorldServerManager.getInstance()
                        .getProfileCitiesInCountry(this, String.valueOf(getSelectedCountryId()));
            }
        }
    }

    /**
     * Saving the loaded lists lets recreation skip the server round trips in onCreate and
     * onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PERSON, mPerson);

        if (mCountries != null) {
            outState.putParcelableArrayList(STATE_TOP_COUNTRIES, mCountries.first);
            outState.putParcelableArrayList(STATE_ALL_COUNTRIES, mCountries.second);
        }
        if (mCities != null) {
            outState.putParcelableArrayList(STATE_CITIES, mCities);
        }
    }

    /**
     * On tablets the parent container's top and bottom margins switch to the keyboard dimension;
     * onKeyboardHidden switches them back to the standard one.
     */
    @Override
    public void onKeyboardShown() {
        if (UIUtils.isTablet()) {
            int margin = this.getResources().getDimensionPixelSize(R.dimen.dialog_activity_vmargin_with_keyboard);

            View vg = (View) getView().getParent();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vg.getLayoutParams();

            lp.topMargin = margin;
            lp.bottomMargin = margin;

            vg.requestLayout();
        }
    }

    @Override
    public void onKeyboardHidden() {
        if (UIUtils.isTablet()) {
            int margin = this.getResources().getDimensionPixelSize(R.dimen.dialog_activity_vmargin);

            View vg = (View) getView().getParent();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vg.getLayoutParams();

            lp.topMargin = margin;
            lp.bottomMargin = margin;

            vg.requestLayout();
        }
    }

    /**
     * First and last names use equals, so both must be non-null in the working copy. The partner
     * fields compare null-safely through TextUtils.equals. Jobs and educations compare element by
     * element with Arrays.equals. For example, changing only cityId makes this false and enables
     * save.
     */
    public boolean isAnketaEquals() {
        return mPerson.firstName.equals(mVirginPerson.firstName)
                && mPerson.lastName.equals(mVirginPerson.lastName)
                && mPerson.isMale == mVirginPerson.isMale
                && mPerson.birthday == mVirginPerson.birthday
                && mPerson.showAge == mVirginPerson.showAge
                && mPerson.countryId == mVirginPerson.countryId
                && mPerson.cityId == mVirginPerson.cityId
                && mPerson.relationshipState == mVirginPerson.relationshipState
                && TextUtils.equals(mPerson.partnerId, mVirginPerson.partnerId)
                && TextUtils.equals(mPerson.partnerFirstName, mVirginPerson.partnerFirstName)
                && TextUtils.equals(mPerson.partnerLastName, mVirginPerson.partnerLastName)
                && Arrays.equals(mPerson.jobs, mVirginPerson.jobs)
                && Arrays.equals(mPerson.educations, mVirginPerson.educations);
    }

    /**
     * Called after every field change to keep the save item's enabled state in step with the
     * edits.
     */
    protected void onPersonEdited() {
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setEnabled(!isAnketaEquals());
        }
    }

    /**
     * A task counts as loading until its status is FINISHED, so a cancelled task that has not yet
     * finished still blocks a new request.
     */
    protected boolean isCountriesLoading() {
        return mCountriesLoadTask != null && mCountriesLoadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    protected boolean isCitiesLoading() {
        return mCitiesLoadTask != null && mCitiesLoadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void showCityEdit() {
        mCityTitleView.setVisibility(View.VISIBLE);
        mCityEdit.setVisibility(View.VISIBLE);
    }

    private void hideCityEdit() {
        mCityTitleView.setVisibility(View.GONE);
        mCityEdit.setVisibility(View.GONE);
    }

    /**
     * Validation is left to the subclass. On success, fullName is rebuilt from the name parts
     * before sending; otherwise a dialog asks the user to correct mistakes.
     */
    private void saveAnketa() {
        if (isAnketaCorrect()) {
            mPerson.fullName = mPerson.getUserFullName();
            sendAnketaToServer();
        } else {
            new AlertDialogFragment.Builder()
                    .setMessage(R.string.anketa_correct_mistakes)
                    .setPositiveButton(R.string.ok)
                    .show(AnketaEditFragment.this);
        }
    }

    /**
     * The progress dialog shown here is dismissed in the SAVE_ANKETA success or failure callback.
     */
    protected void sendAnketaToServer() {
        showProgressDialog();
        MyWorldServerManager.getInstance().saveAnketa(this, mPerson);
    }

    protected abstract boolean isAnketaCorrect();

    /**
     * Callers here treat 0 as no city selected.
     */
    protected abstract int getSelectedCityId();

    /**
     * Callers here treat 0 (or less) as no country selected, which blocks city loading and keeps
     * the dropdown opening.
     */
    protected abstract int getSelectedCountryId();

    /**
     * Called with id 0 while the user types and with the item id when an entry is picked.
     */
    protected void onCountryChanged(int id, String title) {
    }

    protected void onCityChanged(int id, String title) {
    }

    @Override
    public void onRequestSuccess(RequestType requestId, Object data, TreeMap<String, String> extra) {
        // Results arriving after the fragment is detached are dropped, since its views may be
        // gone. A save result is still handled so the saved profile is stored locally.
        if (!isAdded() && requestId != RequestType.SAVE_ANKETA) {
            return;
        }

        switch (requestId) {
            case GET_COUNTRIES:
                // The cast relies on the country request delivering a pair of top and full lists.
                mCountries = (Pair<ArrayList<GeoParam>, ArrayList<GeoParam>>) data;
                mCountriesLoadTask = null;
                // An empty full list leaves the field without an adapter, so the next focus
                // requests countries again.
                if (mCountries.second.size() > 0) {
                    setCountriesAdapter();
                }
                break;
            case GET_PROFILE_CITIES:
                mCities = (ArrayList<GeoParam>) data;
                mCitiesLoadTask = null;
                // For example, a country with 0 cities hides the field and clears mCityRequired,
                // so subclasses can skip city validation.
                mCityRequired = mCities.size() > 0;
                if (mCityRequired) {
                    setCitiesAdapter();
                    showCityEdit();
                    // Focus moves on to the city only while the user is still in the country
                    // field, so focus elsewhere is left alone.
                    if (mCountryEdit.hasFocus()) {
                        mCityEdit.requestFocus();
                    }
                } else {
                    hideCityEdit();
                }
                break;
            case SAVE_ANKETA:
                // The saved profile is stored before the attachment check, so it persists even if
                // the screen is gone.
                PrefUtils.saveUserInfo(mPerson);
                dismissProgressDialog();
                if (isAdded()) {
                    ((AnketaActivity) getActivity()).onAnketaSaved(mPerson);
                }
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestId, Object data, TreeMap<String, String> extra) {
    }

    @Override
    public void onRequestFailure(RequestType requestId, Exception ex, TreeMap<String, String> extra) {
        switch (requestId) {
            // Only the handle is cleared, letting the next focus on the country field retry.
            case GET_COUNTRIES:
                mCountriesLoadTask = null;
                break;
            case GET_PROFILE_CITIES:
                mCitiesLoadTask = null;
                // Without an adapter, the next focus on the city field triggers a fresh city
                // request.
                mCityEdit.setAdapter(null);
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.anketa_city_load_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case SAVE_ANKETA:
                if (isAdded()) {
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), R.string.anketa_save_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Both adapter setters are called from async callbacks and need the fragment attached, because
     * the adapters take the activity as context.
     */
    private void setCountriesAdapter() {
        if (isAdded()) {
            mCountryEdit.setAdapter(new GeoParamTopListAdapter(getActivity(), R.layout.item_autocomplete,
                    mCountries.first, mCountries.second));
        }
    }

    private void setCitiesAdapter() {
        if (isAdded()) {
            mCityEdit.setAdapter(new GeoParamAdapter(getActivity(), R.layout.item_autocomplete, mCities));
        }
    }

    /**
     * Reflects the latest country pick or city load result; see mCityRequired.
     */
    protected boolean isCityRequired() {
        return mCityRequired;
    }

    public abstract void onDateSelected(int field, long value);

}
