/*
 * Edits one education entry of the profile inherited from the parent fragment, either by picking
 * an existing entry from mPerson.educations or by appending a blank one to both mPerson and
 * mVirginPerson. The form is a cascade of country, city, institution, faculty and cathedra fields,
 * plus a start and leave year. Each autocomplete field asks MyWorldServerManager for suggestions
 * on first focus, and the results come back through onRequestSuccess, which installs the adapters.
 * Typing or picking writes straight into mEducation and resets every field below it in the
 * cascade. Save and delete requests run behind a progress dialog, and on success the educations
 * are re-sorted and handed to AnketaActivity.onAnketaSaved.
 */
package ru.pelraro.my.fragment.anketa;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.adapter.SuggestItemListAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.SuggestItem;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DebugLog;

/**
 * Also receives the delete-confirmation dialog result through onDialogButtonClick, matched by
 * DIALOG_DELETE_EDUCATION.
 */
public class EducationEditFragment extends AnketaEditFragment implements AlertDialogFragment.AlertDialogFragmentClickListener {

    public static final String EXTRA_EDUCATION_ID = "extra_edu";
    /**
     * Holds the ordinal of a Person.Education.Type. Undefined means edit an existing entry found
     * by EXTRA_EDUCATION_ID; any other type means add a new entry of that type.
     */
    public static final String EXTRA_EDUCATION_TYPE = "extra_type";
    public static final String EXTRA_EDUCATION_NEW = "extra_new";

    /**
     * Saves the position of mEducation in mPerson.educations rather than the object itself, so
     * restoring picks the same array slot again.
     */
    private static final String STATE_EDU_INDEX = "edu_index";
    private static final String TAG = "EducationEditFragment";
    /**
     * Years only: every date on screen is shown and compared as a four-digit year string, which
     * getYear parses back into an int.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy");
    /**
     * The picker's upper bound is this many years past the current year, so a current year Y
     * allows picks up to Y + 15.
     */
    private static final int DATE_YEAR_MAXIMUM_INCREMENT = 15;
    /**
     * Earliest year offered for the start field, and for the leave field when no start year is
     * set; the bound is February 1 of this year.
     */
    private static final int DATE_YEAR_MINIMUM = 1930;
    private static final int DIALOG_DELETE_EDUCATION = 11;

    private ViewGroup mContainer;
    
    /**
     * A reference into mPerson.educations, so every field written here changes the person's array
     * directly.
     */
    private Person.Education mEducation;
    /**
     * Selects which suggest request loads institutions. School skips the faculty and cathedra
     * levels everywhere they are reset or shown.
     */
    private Person.Education.Type mType;

    /**
     * Suggestion lists from the last successful load. The reset methods null them together with
     * the field adapters, so the next focus loads them again.
     */
    private ArrayList<SuggestItem> mInstitutions;
    private ArrayList<SuggestItem> mFaculties;
    private ArrayList<SuggestItem> mCathedras;

    private View mCityCaption;
    private AutoCompleteTextView mInstitutionEdit;
    private View mInstitutionCaption;
    private AutoCompleteTextView mFacultyEdit;
    private View mFacultyCaption;
    private AutoCompleteTextView mCathedraEdit;
    private View mCathedraCaption;

    private View mTimeContainer;
    private TextView mStartTime;
    private TextView mLeaveTime;
    private View mLeaveTimeHint;
    private TextView mLeaveTimeDivider;

    private AutoCompleteTextView mCountryEdit;
    private AutoCompleteTextView mCityEdit;

    private TextView mDeleteButton;
    private CheckBox mCurrentEducation;

    /**
     * Pending suggest requests. isSuggestsLoading checks all three, so while one is running no
     * field starts another load. resetInstitution and resetFaculty cancel theirs.
     */
    private AsyncRequestTask mInstitutionLoadTask;
    private AsyncRequestTask mFacultyLoadTask;
    private AsyncRequestTask mCathedraLoadTask;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index depends on mPerson keeping the same array order until onCreate reads it back.
        outState.putInt(STATE_EDU_INDEX, findEducationById(mEducation.id, mPerson));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int index;
        
        // Restore path: the entry at the saved index and its own type are used, whatever the
        // arguments say.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_EDU_INDEX)) {
            index = savedInstanceState.getInt(STATE_EDU_INDEX);
            mEducation = mPerson.educations[index];
            mType = mEducation.type;
        } else {
            // Fresh start. For a concrete type, a blank entry is appended to mPerson and to
            // mVirginPerson, so both arrays stay the same length. initEducation relies on this
            // when it reads mVirginPerson's last index as the new entry's twin.
            mType = Person.Education.Type.values()[getArguments().getInt(EXTRA_EDUCATION_TYPE)];
            
            if (mType == Person.Education.Type.Undefined) {
                index = findEducationById(getArguments().getInt(EXTRA_EDUCATION_ID), mPerson);
                mEducation = mPerson.educations[index];
                mType = mEducation.type;
            } else {
                addEducationToPerson(mPerson);
                mEducation = mPerson.educations[mPerson.educations.length - 1];
                addEducationToPerson(mVirginPerson);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new entry has no name yet, so the add title is shown. An existing entry shows its
        // institution name.
        String title = (TextUtils.isEmpty(mEducation.name)) ? getString(R.string.anketa_add_title) : mEducation.name;
        getActivity().getActionBar().setTitle(title);
    }
    
    /**
     * Grows the array by one copy and puts a new Education carrying mType at the end; a null array
     * becomes a one-element array. initEducation treats an entry whose id is still 0 as add mode.
     */
    private void addEducationToPerson(Person person) {
        Person.Education education = new Person.Education();
        education.type = mType;
        int size;
        
        if (person.educations == null) {
            person.educations = new Person.Education[1];
            person.educations[0] = education;
        } else {
            size = person.educations.length;
            person.educations = Arrays.copyOf(person.educations, size + 1);
            person.educations[size] = education;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_anketa_education, container, false);
        
        mContainer = (ViewGroup) root.findViewById(R.id.container);

        mCityCaption = root.findViewById(R.id.city_caption);
        mInstitutionEdit = (AutoCompleteTextView) root.findViewById(R.id.institution);
        mInstitutionCaption = root.findViewById(R.id.institution_caption);
        mFacultyEdit = (AutoCompleteTextView) root.findViewById(R.id.faculty);
        mFacultyCaption = root.findViewById(R.id.faculty_caption);
        mCathedraEdit = (AutoCompleteTextView) root.findViewById(R.id.cathedra);
        mCathedraCaption = root.findViewById(R.id.cathedra_caption);

        mTimeContainer = root.findViewById(R.id.time_container);
        mStartTime = (TextView) root.findViewById(R.id.time_start);
        mLeaveTime = (TextView) root.findViewById(R.id.time_leave);
        mLeaveTimeDivider = (TextView) root.findViewById(R.id.mdash);
        mLeaveTimeHint = root.findViewById(R.id.time_hint);

        mCountryEdit = (AutoCompleteTextView) root.findViewById(R.id.country);
        mCityEdit = (AutoCompleteTextView) root.findViewById(R.id.city);

        mDeleteButton = (TextView) root.findViewById(R.id.delete);
        mCurrentEducation = (CheckBox) root.findViewById(R.id.current_edu);

        // Runs before any listener below is attached, so the setText calls made while filling the
        // form do not fire the text watchers. Those watchers would otherwise reset the faculty and
        // cathedra and call onPersonEdited.
        initEducation();

        mInstitutionEdit.setOnFocusChangeListener(mInstitutionFocusListener);
        mInstitutionEdit.addTextChangedListener(mInstitutionTextWatcher);
        mInstitutionEdit.setOnItemClickListener(mInstitutionClickListener);

        mFacultyEdit.setOnFocusChangeListener(mFacultyFocusListener);
        mFacultyEdit.addTextChangedListener(mFacultyTextWatcher);
        mFacultyEdit.setOnItemClickListener(mFacultyClickListener);

        mCathedraEdit.setOnFocusChangeListener(mCathedraFocusListener);
        mCathedraEdit.addTextChangedListener(mCathedraTextWatcher);
        mCathedraEdit.setOnItemClickListener(mCathedraClickListener);

        mStartTime.setOnClickListener(mDateClickListener);
        mLeaveTime.setOnClickListener(mDateClickListener);

        mDeleteButton.setOnClickListener(mDeleteClickListener);
        mCurrentEducation.setOnCheckedChangeListener(mCurrentBoxListener);
        
        return root;
    }

    private void showFacultyEdit() {
        mFacultyEdit.setVisibility(View.VISIBLE);
        mFacultyCaption.setVisibility(View.VISIBLE);
    }
    
    private void hideFacultyEdit() {
        mFacultyEdit.setVisibility(View.GONE);
        mFacultyCaption.setVisibility(View.GONE);
    }

    private void showCathedraEdit() {
        mCathedraEdit.setVisibility(View.VISIBLE);
        mCathedraCaption.setVisibility(View.VISIBLE);
    }
    
    private void hideCathedraEdit() {
        mCathedraEdit.setVisibility(View.GONE);
        mCathedraCaption.setVisibility(View.GONE);
    }
    
    private void showTimeEdit() {
        mTimeContainer.setVisibility(View.VISIBLE);
    }
    
    private void hideTimeEdit() {
        mTimeContainer.setVisibility(View.GONE);
    }
    
    private void showLeaveTime() {
        mLeaveTime.setVisibility(View.VISIBLE);
        mLeaveTimeDivider.setVisibility(View.VISIBLE);
        mLeaveTimeHint.setVisibility(View.VISIBLE);
    }
    
    private void hideLeaveTime() {
        mLeaveTime.setVisibility(View.GONE);
        mLeaveTimeDivider.setVisibility(View.GONE);
        mLeaveTimeHint.setVisibility(View.GONE);
    }

    @Override
    protected void onCountryChanged(int id, String name) {
        super.onCountryChanged(id, name);
        mEducation.countryId = id;
        mEducation.country = name;
        mEducation.cityId = 0;
        mEducation.city = null;
        mCityEdit.setText("");
        mCountryEdit.setError(null);
        mCityEdit.setError(null);
        resetInstitution();
        hideInstitutionEdit();
    }
    
    @Override
    protected void onCityChanged(int id, String name) {
        super.onCityChanged(id, name);
        mEducation.cityId = id;
        mEducation.city = name;
        mCityEdit.setError(null);
        resetInstitution();
        if (id != 0) {
            showInstitutionEdit();
            mInstitutionEdit.requestFocus();
        }
    }

    private void hideInstitutionEdit() {
        mInstitutionEdit.setVisibility(View.GONE);
        mInstitutionCaption.setVisibility(View.GONE);
    }

    private void showInstitutionEdit() {
        mInstitutionEdit.setVisibility(View.VISIBLE);
        mInstitutionCaption.setVisibility(View.VISIBLE);
    }
    
    /**
     * Edit mode fills the fields step by step: faculty only when there is a name and the type is
     * not School, cathedra only when a faculty name exists, and times only when there is a name. A
     * leaveDate equal to Constants.HIGHEST_DATE checks the current-education box and hides the
     * leave field. An id of Integer.MAX_VALUE marks an entry that was added but never saved, so
     * delete stays hidden for it.
     */
    private void initEducation() {
        //in edit mode
        if (mEducation.id != 0) {
            mCountryEdit.setText(mEducation.country);
            if (TextUtils.isEmpty(mEducation.city)) {
                hideCityEdit();
            } else {
                mCityEdit.setText(mEducation.city);
            }

            mInstitutionEdit.setText(mEducation.name);
            
            if (mType != Person.Education.Type.School && !TextUtils.isEmpty(mEducation.name)) {
                showFacultyEdit();
                mFacultyEdit.setText(mEducation.facultyName);
            }
            
            if (mType != Person.Education.Type.School && !TextUtils.isEmpty(mEducation.facultyName)) {
                showCathedraEdit();
                mCathedraEdit.setText(mEducation.cathedraName);
            }
            
            if (!TextUtils.isEmpty(mEducation.name)) {
                showTimeEdit();
                
                mStartTime.setText(TIME_FORMAT.format(mEducation.enterDate));
                
                if (!mEducation.leaveDate.equals(Constants.HIGHEST_DATE)) {
                    showLeaveTime();
                    mCurrentEducation.setChecked(false);
                    mLeaveTime.setText(TIME_FORMAT.format(mEducation.leaveDate));
                } else {
                    hideLeaveTime();
                    mCurrentEducation.setChecked(true);
                }
            }
            
            if (mEducation.id != Integer.MAX_VALUE) {
               mDeleteButton.setVisibility(View.VISIBLE); 
            }
        //in add mode
        } else {
            // Last slot of mVirginPerson.educations, which onCreate appended in step with mPerson.
            // The copies below give that twin the same prefilled country, city, id and dates that
            // mEducation receives.
            int pos = mVirginPerson.educations.length - 1;
            
            if (!TextUtils.isEmpty(mPerson.country)) {
                // onCountryChanged writes the person's country into mEducation first, which is why
                // the twin copies its values from mEducation afterwards.
                onCountryChanged(mPerson.countryId, mPerson.country);
                mCountryEdit.setText(mPerson.country);
                mVirginPerson.educations[pos].country = mEducation.country;
                mVirginPerson.educations[pos].countryId = mEducation.countryId;
            }
            
            if (!TextUtils.isEmpty(mPerson.city)) {
                onCityChanged(mPerson.cityId, mPerson.city);
                mCityEdit.setText(mPerson.city);
                mVirginPerson.educations[pos].city = mEducation.city;
                mVirginPerson.educations[pos].cityId = mEducation.cityId;
                
            } else {
                // Without a city on the person, the institution field is shown directly. Its focus
                // listener returns early while cityId is 0, so no institution suggestions load in
                // this state.
                hideCityEdit();
                showInstitutionEdit();
            }
            
            // Integer.MAX_VALUE marks the entry as unsaved. A successful save replaces it with the
            // id returned by the server, unless that id is -1.
            mEducation.id = Integer.MAX_VALUE;
            mVirginPerson.educations[pos].id = mEducation.id;
            resetTime();
            mVirginPerson.educations[pos].enterDate = mEducation.enterDate;
            mVirginPerson.educations[pos].leaveDate = mEducation.leaveDate;
        }
        
        // Gives focus to a neutral view so that no autocomplete field starts out focused, which
        // would trigger its suggest load as soon as the form opens.
        mContainer.findViewById(R.id.focus_stealer).requestFocus();
    }

    private void hideCityEdit() {
        mCityEdit.setVisibility(View.GONE);
        mCityCaption.setVisibility(View.GONE);
    }

    /**
     * Clearing the adapter matters because the focus listener loads suggestions only while the
     * adapter is null. The faculty cascade is reset only for non-school types, since schools have
     * no faculty.
     */
    private void resetInstitution() {
        if (mInstitutionLoadTask != null) {
            mInstitutionLoadTask.cancel(false);
        }
        
        mEducation.instituteId = 0;
        mEducation.name = null;
        mInstitutions = null;
        mInstitutionEdit.setAdapter(null);
        mInstitutionEdit.setText("");
        hideTimeEdit();
        resetTime();
        
        if (mType != Person.Education.Type.School) {
            resetFaculty();
            hideFacultyEdit();
        }
    }
    
    private void resetTime() {
        // With the current year Y, the start becomes Y - 4 (same month and day) and the leave date
        // becomes HIGHEST_DATE, the marker for an ongoing education. The current-education
        // checkbox is not changed here.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 4);
        mStartTime.setText(TIME_FORMAT.format(calendar.getTime()));
        mLeaveTime.setText("");
        mEducation.enterDate = calendar.getTime();
        mEducation.leaveDate = Constants.HIGHEST_DATE;
    }

    /**
     * The cathedra belongs to a faculty, so it is reset and hidden along with it.
     */
    private void resetFaculty() {
        if (mFacultyLoadTask != null) {
            mFacultyLoadTask.cancel(false);
        }
        mEducation.facultyId = 0;
        mEducation.facultyName = null;
        mFacultyEdit.setAdapter(null);
        mFacultyEdit.setText("");
        mFaculties = null;
        
        resetCathedra();
        hideCathedraEdit();
    }

    private void resetCathedra() {
        mEducation.cathedraId = 0;
        mEducation.cathedraName = null;
        mCathedraEdit.setAdapter(null);
        mCathedraEdit.setText("");
        mCathedras = null;
    }

    @Override
    protected boolean isAnketaCorrect() {
        boolean correct = true;
        
        if (mInstitutionEdit.getText().toString().trim().length() == 0) {
            correct = false;
            mInstitutionEdit.setError(getString(R.string.anketa_error_hint));
        }
        
        if (mEducation.countryId == 0) {
            correct = false;
            mCountryEdit.setError(getString(R.string.anketa_error_hint));
        }
        
        if (mEducation.cityId == 0 && isCityRequired()) {
            correct = false;
            mCityEdit.setError(getString(R.string.anketa_error_hint));
        }
        
        if (TextUtils.isEmpty(mStartTime.getText().toString())) {
            correct = false;
            mStartTime.setError(getString(R.string.anketa_error_hint));
        }

        return correct;
    }

    @Override
    protected void sendAnketaToServer() {
        // The dialog is dismissed in the SAVE_EDUCATION branches of onRequestSuccess and
        // onRequestFailure.
        showProgressDialog();
        MyWorldServerManager.getInstance().saveEducation(this, mEducation);
    }

    @Override
    public void onDateSelected(int viewId, long time) {
        TextView date = (TextView) mContainer.findViewById(viewId);
        if (date != null) {
            date.setText(TIME_FORMAT.format(time));
        }
        if (date.equals(mStartTime)) {
            mEducation.enterDate = new Date(time);
        } else if (date.equals(mLeaveTime)) {
            mEducation.leaveDate = new Date(time);
        }
        
        onPersonEdited();
    }
    
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only asks for confirmation. The delete request is sent from onDialogButtonClick when
            // the positive button is pressed.
            new AlertDialogFragment.Builder()
                    .setId(DIALOG_DELETE_EDUCATION)
                    .setMessage(R.string.anketa_education_delete_confirm)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.cancel)
                    .show(EducationEditFragment.this);
        }
    };

    private View.OnClickListener mDateClickListener = new View.OnClickListener() {
        
        // Parses the year shown in a date field. An empty field gives 0, which callers treat as
        // "no year set".
        private int getYear(View view) {
            int year;
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
            calendar.set(Calendar.DATE, 1);
            
            String timeString = ((TextView) view).getText().toString();
            if (!TextUtils.isEmpty(timeString)) {
                year = Integer.parseInt(timeString);
            } else {
                year = 0;
            }
            
            return year;
        }
        
        @Override
        public void onClick(View v) {
            // The picker opens on February 1 of the shown year, or of the current year when the
            // field is empty.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
            calendar.set(Calendar.DATE, 1);
            
            int currentYear = calendar.get(Calendar.YEAR);
            int year;
            year = getYear(v);
            if (year != 0) {
                calendar.set(Calendar.YEAR, year);
            }

            // The start field's lower bound is February 1 of DATE_YEAR_MINIMUM. The leave field's
            // lower bound is February 1 of the shown start year, so leaving cannot be picked
            // before entering; it falls back to DATE_YEAR_MINIMUM when the start field is empty.
            Calendar minCal = new GregorianCalendar();
            Calendar maxCal = new GregorianCalendar();
            
            if (v.equals(mStartTime)) {
                minCal.set(DATE_YEAR_MINIMUM, Calendar.FEBRUARY, 1, 0, 0, 0);
            } else if (v.equals(mLeaveTime)) {
                int startYear = getYear(mStartTime);
                
                if (startYear != 0) {
                    minCal.set(startYear, Calendar.FEBRUARY, 1, 0, 0, 0);
                } else {
                    minCal.set(DATE_YEAR_MINIMUM, Calendar.FEBRUARY, 1, 0, 0, 0);
                }
            }
            
            // set(year, month, day, h, m, s) does not touch milliseconds, so they are zeroed to
            // make the bound exactly midnight.
            minCal.set(Calendar.MILLISECOND, 0);
            
            // maxCal starts at the current moment, so only the year, day and time are changed.
            // With current year Y and month M, the bound is day 2 of M in year Y + 15 at 23:59:59.
            currentYear += DATE_YEAR_MAXIMUM_INCREMENT;
            maxCal.set(Calendar.YEAR, currentYear);
            maxCal.set(Calendar.DATE, 2);
            maxCal.set(Calendar.HOUR_OF_DAY, 23);
            maxCal.set(Calendar.MINUTE, 59);
            maxCal.set(Calendar.SECOND, 59);
            
            ((AnketaActivity) getActivity()).pickDate(
                    v.getId(),
                    calendar.getTimeInMillis(), 
                    minCal.getTimeInMillis(),
                    maxCal.getTimeInMillis(),
                    AnketaActivity.DatePickerFragment.Format.YEAR);
        }
    };
    
    /*
     * Institution
     */
    private View.OnFocusChangeListener mInstitutionFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Loads only when the field has no adapter yet and no suggest request is running, and
            // only once a city is chosen, since the city id is the query key. The type picks the
            // request; any other type loads nothing. Once an adapter exists, focusing just reopens
            // the dropdown.
            AutoCompleteTextView autocomplete = (AutoCompleteTextView)v;
            if (hasFocus && autocomplete.getAdapter() == null && !isSuggestsLoading()) {
                if (mEducation.cityId == 0) return;
                String cityId = Integer.toString(mEducation.cityId);
                switch (mType) {
                case School:
                    mInstitutionLoadTask = MyWorldServerManager.getInstance().suggestSchool(
                            EducationEditFragment.this, cityId);
                    break;
                case College:
                    mInstitutionLoadTask = MyWorldServerManager.getInstance().suggestCollege(
                            EducationEditFragment.this, cityId);
                    break;
                case Institute:
                    mInstitutionLoadTask = MyWorldServerManager.getInstance().suggestInstitute(
                            EducationEditFragment.this, cityId);
                    break;
                default:
                    break;
                }
            } else if(hasFocus) {
                mInstitutionEdit.showDropDown();
            }
        }
    };

    private TextWatcher mInstitutionTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // The equality check skips text that matches the stored name, such as a name already
            // written by the item click listener. A real change resets the faculty cascade for
            // non-school types and shows the faculty field only for non-empty text. It also sets
            // instituteId to 0, because typed text no longer matches a suggestion.
            if (!s.toString().equals(mEducation.name)) {
                if (mType != Person.Education.Type.School) {
                    resetFaculty();
                    if (TextUtils.isEmpty(s)) {
                        hideFacultyEdit();
                    } else {
                        showFacultyEdit();
                    }
                }
                
                mEducation.name = s.toString();
                mEducation.instituteId = 0;
                mInstitutionEdit.setError(null);
                onPersonEdited();
            }
            
            // Shows the times for any non-empty text, changed or not. Emptying the field does not
            // hide them.
            if (s.toString().length() > 0) {
                showTimeEdit();
            }
        }
    };

    private AdapterView.OnItemClickListener mInstitutionClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's row id is stored as the institution id, narrowed to int; the item's
            // string form becomes the name.
            mEducation.instituteId = (int) id;
            mEducation.name = parent.getAdapter().getItem(position).toString();
            
            if (mType != Person.Education.Type.School) {
                showFacultyEdit();
                mFacultyEdit.requestFocus();
            }
            showTimeEdit();
            mInstitutionEdit.setError(null);
            onPersonEdited();
        }
    };

    /*
     * Faculty
     */
    private View.OnFocusChangeListener mFacultyFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AutoCompleteTextView autocomplete = (AutoCompleteTextView)v;
            // The query key is instituteId, which is 0 after a typed institution name. This field
            // is shown only for non-school types, so no type check is needed here.
            if (hasFocus && autocomplete.getAdapter() == null && !isSuggestsLoading()) {
                String instituteId = Integer.toString(mEducation.instituteId);
                mFacultyLoadTask = MyWorldServerManager.getInstance().suggestFaculty(
                        EducationEditFragment.this, instituteId);
            } else if(hasFocus) {
                mFacultyEdit.showDropDown();
            }
        }
    };

    private TextWatcher mFacultyTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Same pattern as the institution watcher, one level down: a changed faculty name
            // clears the cathedra, sets facultyId to 0, and shows the cathedra field only for
            // non-empty text.
            if (!s.toString().equals(mEducation.facultyName)) {
                resetCathedra();
                
                if (TextUtils.isEmpty(s)) {
                    hideCathedraEdit();
                } else {
                    showCathedraEdit();
                }
                
                mEducation.facultyName = s.toString();
                mEducation.facultyId = 0;
                onPersonEdited();
            }
        }
    };

    private AdapterView.OnItemClickListener mFacultyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mEducation.facultyId = (int) id;
            mEducation.facultyName = parent.getAdapter().getItem(position).toString();

            showCathedraEdit();
            mCathedraEdit.requestFocus();
            onPersonEdited();
        }
    };

    /*
     * Cathedra
     */
    private View.OnFocusChangeListener mCathedraFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AutoCompleteTextView autocomplete = (AutoCompleteTextView)v;
            // The cathedra query needs both the institution id and the faculty id, and either may
            // be 0 when the name was typed instead of picked.
            if (hasFocus && autocomplete.getAdapter() == null && !isSuggestsLoading()) {
                String instituteId = Integer.toString(mEducation.instituteId);
                String facultyId = Integer.toString(mEducation.facultyId);
                mCathedraLoadTask = MyWorldServerManager.getInstance().suggestCathedra(
                        EducationEditFragment.this, instituteId, facultyId);
            }
        }
    };

    private TextWatcher mCathedraTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // A typed cathedra name clears the id, because it no longer matches a suggestion.
            if (!s.toString().equals(mEducation.cathedraName)) {
                mEducation.cathedraName = s.toString();
                mEducation.cathedraId = 0;
                onPersonEdited();
            }
        }
    };

    private AdapterView.OnItemClickListener mCathedraClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mEducation.cathedraId = (int) id;
            mEducation.cathedraName = parent.getAdapter().getItem(position).toString();
            onPersonEdited();
        }
    };

    private CompoundButton.OnCheckedChangeListener mCurrentBoxListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box marks the education as ongoing by storing HIGHEST_DATE. Unchecking
            // only shows the leave field; leaveDate stays HIGHEST_DATE until a year is picked
            // through onDateSelected.
            if (isChecked) {
                hideLeaveTime();
                mEducation.leaveDate = Constants.HIGHEST_DATE;
                mLeaveTime.setText("");
            } else {
                showLeaveTime();
            }
            
            onPersonEdited();
        }
    };
    
    @Override
    protected int getSelectedCountryId() {
        return mEducation.countryId;
    };
    
    @Override
    protected int getSelectedCityId() {
        return mEducation.cityId;
    };

    /**
     * True while any of the three suggest requests is running, so a focus on any field is ignored
     * until that request finishes.
     */
    private boolean isSuggestsLoading() {
        return (mInstitutionLoadTask != null && mInstitutionLoadTask.getStatus() == AsyncTask.Status.RUNNING) ||
                (mFacultyLoadTask != null && mFacultyLoadTask.getStatus() == AsyncTask.Status.RUNNING) ||
                (mCathedraLoadTask != null && mCathedraLoadTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    private void setSuggestAdapter(AutoCompleteTextView autocomplete, ArrayList<SuggestItem> list) {
        // Suggest results can arrive after the fragment has been detached, when getActivity would
        // be null.
        if (!isAdded()) return;
        
        autocomplete.setAdapter(new SuggestItemListAdapter(getActivity(), list));
        autocomplete.showDropDown();
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        super.onRequestSuccess(type, result, params);
        switch (type) {
        case SUGGEST_SCHOOL:
        case SUGGEST_COLLEGE:
        case SUGGEST_INSTITUTE:
            mInstitutions = (ArrayList<SuggestItem>) result;
            mInstitutionLoadTask = null;
            if (mInstitutions != null && mInstitutions.size() > 0) {
                setSuggestAdapter(mInstitutionEdit, mInstitutions);
            }
            break;
            case SUGGEST_FACULTY:
                mFaculties = (ArrayList<SuggestItem>) result;
                mFacultyLoadTask = null;
                if (mFaculties != null && mFaculties.size() > 0) {
                    setSuggestAdapter(mFacultyEdit, mFaculties);
                }
                break;
            case SUGGEST_CATHEDRA:
                mCathedras = (ArrayList<SuggestItem>) result;
                mCathedraLoadTask = null;
                if (mCathedras != null && mCathedras.size() > 0) {
                    setSuggestAdapter(mCathedraEdit, mCathedras);
                }
                break;
            case SAVE_EDUCATION:
                // The sort runs before the isAdded check, so mPerson is reordered even when the
                // fragment is already detached. The result is an Integer, and -1 signals failure.
                // Any other value replaces the Integer.MAX_VALUE marker with the server's id.
                sortEducations();
                
                if (!isAdded()) return;
                
                Integer educationId = (Integer) result;
                if (educationId != -1) {//not an error
                    mEducation.id = (Integer) result;
                }
                dismissProgressDialog();
                ((AnketaActivity) getActivity()).onAnketaSaved(mPerson);
                break;
            case DELETE_EDUCATION:
                if (!isAdded()) return;
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.anketa_delete_success, Toast.LENGTH_SHORT).show();
                // The entry is removed from mPerson by its id, and the remaining entries are
                // re-sorted before the activity receives the person.
                deleteEducationFromPerson(mEducation.id);
                sortEducations();
                ((AnketaActivity) getActivity()).onAnketaSaved(mPerson);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception reason, TreeMap<String, String> params) {
        super.onRequestFailure(type, reason, params);
        switch (type) {
            case SUGGEST_SCHOOL:
            case SUGGEST_COLLEGE:
            case SUGGEST_INSTITUTE:
            case SUGGEST_FACULTY:
            case SUGGEST_CATHEDRA:
                // Suggest failures are only logged. The field's adapter stays null, so focusing it
                // again retries the load.
                DebugLog.d(TAG, "Failed to load suggests: " + type.name());
                break;
            case SAVE_EDUCATION:
                if (!isAdded()) return;
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.anketa_save_fail, Toast.LENGTH_SHORT).show();
                break;
            case DELETE_EDUCATION:
                if (!isAdded()) return;
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.anketa_delete_fail, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Sort educations from newest to oldest and correct last education in person
     * 
     */
    private void sortEducations() {
        // With no educations there is no last education, so the field is cleared. In the
        // comparator, a later leaveDate comes first, so ongoing entries with HIGHEST_DATE lead.
        // Equal leave dates are ordered by the later enterDate. For example, an ongoing entry
        // sorts ahead of one that ended in year Y - 1, and educations[0] becomes lastEducation.
        if (mPerson.educations == null || mPerson.educations.length == 0) {
            mPerson.lastEducation = null;
            return;
        }
        
        Arrays.sort(mPerson.educations, new Comparator<Person.Education>() {
            @Override
            public int compare(Person.Education e1, Person.Education e2) {
                int result = e2.leaveDate.compareTo(e1.leaveDate);

                if (result == 0) {
                    result = e2.enterDate.compareTo(e1.enterDate);
                }

                return result;
            }
        });
        
        mPerson.lastEducation = mPerson.educations[0];
    }

    @Override
    public void onDialogButtonClick(int id, int which) {
        switch (id) {
            case DIALOG_DELETE_EDUCATION:
                // The negative button, or any other button, only closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showProgressDialog();
                    MyWorldServerManager.getInstance().deleteEducation(
                            EducationEditFragment.this,
                            mEducation);
                }
                break;
            default:
                DebugLog.e(TAG, "invalid dialog");
        }
    }

    /**
     * Linear scan for the first entry with a matching id. Returns -1 when there is none or when
     * the array is null or empty.
     */
    private int findEducationById(int id, Person person) {
        if (person.educations == null || person.educations.length <= 0) return -1;
        
        for (int i = 0; i < person.educations.length; i++) {
            if (id == person.educations[i].id) {
                return i;
            }
        }
        return -1;
    }

    private void deleteEducationFromPerson(int id) {
        try {
            // Builds an array one shorter than the current one and fills it, in order, with clones
            // of every entry whose id differs from the given one. mEducation itself is not part of
            // the new array.
            Person.Education[] educations = new Person.Education[mPerson.educations.length - 1];
            int endIndex = 0;
            for (int i = 0; i < mPerson.educations.length; i++) {
                if (mPerson.educations[i].id != id) {
                    educations[endIndex] = new Person.Education();
                    educations[endIndex] = mPerson.educations[i].clone();
                    endIndex++;
                }
            }
            mPerson.educations = educations;
        } catch (CloneNotSupportedException e) {
        }
    }
}
