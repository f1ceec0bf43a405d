/*
 * Edits one job entry of the inherited profile mPerson: an existing job found by id, a job
 * restored by index, or a new blank job appended to both mPerson and mVirginPerson. onCreate must
 * resolve mJob before onCreateView, whose initJob fills the fields from it or seeds defaults from
 * the person's country and city. Listeners write each edit straight into mJob and call
 * onPersonEdited, and company text sends a server suggestion request once a city is set. Save and
 * delete go through MyWorldServerManager, and their results arrive in onRequestSuccess or
 * onRequestFailure, which re-sort the jobs, update lastJob and report to AnketaActivity.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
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
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class JobEditFragment extends AnketaEditFragment implements AlertDialogFragment.AlertDialogFragmentClickListener {

    /**
     * Earliest year the date pickers allow: they start at February 1 of this year unless a start
     * date gives a later bound.
     */
    public static final int MINIMUM_JOB_YEAR = 1925;
    public static final String EXTRA_JOB_NEW = "extra_new";
    /**
     * Requested person's job id
     */
    public static final String EXTRA_JOB_ID = "extra_job_id";
    @SuppressWarnings("deprecation")
    private static SimpleDateFormat JOB_FORMAT;
    /**
     * Bundle key for the job's position in mPerson.jobs.
     */
    private static final String STATE_JOB_INDEX = "job_index";
    private static final String TAG = "JobEditFragment";

    /**
     * Pending company suggestion request, or null when none has been started or its response has
     * arrived.
     */
    private AsyncRequestTask mJobLoadTask;
    /**
     * The same object as an element of mPerson.jobs, so every change made here also changes the
     * person's array.
     */
    private Person.Job mJob;
    private AutoCompleteTextView mJobEdit;
    private CheckBox mCurrentJob;
    private TextView mStartTime;
    private TextView mLeaveTime;
    private View mLeaveTimeDivider;
    private ArrayList<SuggestItem> mJobs;
    private AutoCompleteTextView mCountryEdit;
    private AutoCompleteTextView mCityEdit;
    private ViewGroup mContainer;
    private View mCityCaption;
    private TextView mJobTitleEdit;
    private Button mDeleteButton;

    public JobEditFragment() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index, found by id, so it relies on ids being unique in mPerson.jobs. A new
        // job already carries Integer.MAX_VALUE from initJob, so it is found as well.
        int index = findJobById(mJob.id, mPerson);
        outState.putInt(STATE_JOB_INDEX, index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the job in one of three ways: the saved index, the id from the arguments, or a
        // fresh blank job appended at the end.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt(STATE_JOB_INDEX);
            mJob = mPerson.jobs[index];
        } else if (getArguments().containsKey(EXTRA_JOB_ID)) {
            int id = getArguments().getInt(EXTRA_JOB_ID);
            int index = findJobById(id, mPerson);
            mJob = mPerson.jobs[index];
        } else {
            // Appending to both persons keeps their arrays the same length, so initJob can write
            // the same defaults into mVirginPerson's last entry.
            addJobToPerson(mPerson);
            mJob = mPerson.jobs[mPerson.jobs.length - 1];
            addJobToPerson(mVirginPerson);
        }
        // Must be set before onCreateView, because initJob formats dates with it.
        JOB_FORMAT = new SimpleDateFormat("MMMM yyyy", DateUtil.getDateSymbols());
    }

    /**
     * Grows the array by one and puts the new job last. For example, 2 jobs become a copy of
     * length 3 with the blank job at index 2. A null array becomes a one-element array.
     */
    private void addJobToPerson(Person person) {
        // add job
        Person.Job newJob = new Person.Job();
        if (person.jobs == null) {
            person.jobs = new Person.Job[1];
            person.jobs[0] = newJob;
        } else {
            int length = person.jobs.length;
            person.jobs = Arrays.copyOf(person.jobs, length + 1);
            person.jobs[length] = newJob;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title;
        // An empty company means a new or unnamed job, which gets the generic add title.
        if (TextUtils.isEmpty(mJob.company)) {
            title = getString(R.string.anketa_add_title);
        } else {
            title = mJob.company;
        }
        getActivity().getActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_anketa_job, container, false);
        mContainer = (ViewGroup) root.findViewById(R.id.container);
        mCityCaption = root.findViewById(R.id.city_caption);
        mJobEdit = (AutoCompleteTextView) root.findViewById(R.id.job_place);
        mJobTitleEdit = (TextView) root.findViewById(R.id.job_title);
        mStartTime = (TextView) root.findViewById(R.id.time_start);
        mLeaveTime = (TextView) root.findViewById(R.id.time_leave);
        mLeaveTimeDivider = root.findViewById(R.id.mdash);
        mCountryEdit = (AutoCompleteTextView) root.findViewById(R.id.country);
        mCityEdit = (AutoCompleteTextView) root.findViewById(R.id.city);
        mDeleteButton = (Button) root.findViewById(R.id.delete);
        mCurrentJob = (CheckBox) root.findViewById(R.id.current_job);
        // Registered before initJob, so each setChecked call there runs this listener, and
        // onPersonEdited with it, whenever it changes the box's state.
        mCurrentJob.setOnCheckedChangeListener(mCurrentBoxListener);

        initJob();

        // Text, focus and click listeners are attached only after initJob. Filling the fields from
        // mJob therefore starts no suggestion request and marks nothing as edited.
        mJobEdit.setOnFocusChangeListener(mJobFocusListener);
        mJobEdit.addTextChangedListener(mJobTextWatcher);
        mJobEdit.setOnItemClickListener(mJobClickListener);

        mJobTitleEdit.addTextChangedListener(mJobTitleTextWatcher);

        mStartTime.setOnClickListener(mDateClickListener);
        mLeaveTime.setOnClickListener(mDateClickListener);
        mDeleteButton.setOnClickListener(mDeleteClickListener);

        return root;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCountryChanged(int countryId, String countryTitle) {
        super.onCountryChanged(countryId, countryTitle);
        // A new country clears the city id, name and field, so a city from the previous country
        // does not stay with the job.
        mJob.countryId = countryId;
        mJob.country = countryTitle;
        mJob.cityId = 0;
        mJob.city = null;
        mCityEdit.setText("");

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCityChanged(int cityId, String cityTitle) {
        super.onCityChanged(cityId, cityTitle);
        mJob.cityId = cityId;
        mJob.city = cityTitle;
        // A pending suggestion request was made for the old city, so it is cancelled.
        resetJob();
    }

    @Override
    protected int getSelectedCountryId() {
        return mJob.countryId;
    }

    @Override
    protected int getSelectedCityId() {
        return mJob.cityId;
    }

    @SuppressWarnings("deprecation")
    private void initJob() {
        // Id 0 is the blank job from onCreate. Any other id is a saved job, or Integer.MAX_VALUE
        // for a new job that initJob has already set up, for example after a restore.
        if (mJob.id != 0) {
            // edit existing job
            mCountryEdit.setText(mJob.country);
            mCityEdit.setText(mJob.city);
            mJobEdit.setText(mJob.company);
            mJobTitleEdit.setText(mJob.position);
            mStartTime.setText(JOB_FORMAT.format(mJob.enterDate));
            // Constants.HIGHEST_DATE as the leave date marks a current job: the leave field is
            // hidden and the box is checked.
            if (!mJob.leaveDate.equals(Constants.HIGHEST_DATE)) {
                showLeaveTime();
                mCurrentJob.setChecked(false);
                mLeaveTime.setText(JOB_FORMAT.format(mJob.leaveDate));
            } else {
                hideLeaveTime();
                mCurrentJob.setChecked(true);
            }
            // Only jobs with a real server id get the delete button.
            if (mJob.id != Integer.MAX_VALUE) {
                mDeleteButton.setVisibility(View.VISIBLE);
            }

        } else {
            // add new job
            int lastJob = mVirginPerson.jobs.length - 1;
            // Fills in the person's country and city as defaults and copies each one into
            // mVirginPerson's matching entry, so both copies hold the same default.
            if (mJob.countryId == 0 && !TextUtils.isEmpty(mPerson.country)) {
                onCountryChanged(mPerson.countryId, mPerson.country);
                mCountryEdit.setText(mPerson.country);
                mVirginPerson.jobs[lastJob].countryId = mJob.countryId;
                mVirginPerson.jobs[lastJob].country = mJob.country;
            }
            if (mJob.cityId == 0 && !TextUtils.isEmpty(mPerson.city)) {
                onCityChanged(mPerson.cityId, mPerson.city);
                mCityEdit.setText(mPerson.city);
                mVirginPerson.jobs[lastJob].cityId = mJob.cityId;
                mVirginPerson.jobs[lastJob].city = mJob.city;
            } else if (mJob.cityId == 0) {
                mCityEdit.setVisibility(View.GONE);
                mCityCaption.setVisibility(View.GONE);
            }
            // The default start date is today minus four years, shown as month and year. The
            // HIGHEST_DATE leave date marks the job as current.
            if (mJob.enterDate == null) {
                // set default enter date
                Calendar defaultEnterDate = Calendar.getInstance();
                defaultEnterDate.set(Calendar.YEAR, defaultEnterDate.get(Calendar.YEAR) - 4);
                mJob.enterDate = defaultEnterDate.getTime();
                mJob.leaveDate = Constants.HIGHEST_DATE;
                mVirginPerson.jobs[lastJob].enterDate = mJob.enterDate;
                mVirginPerson.jobs[lastJob].leaveDate = mJob.leaveDate;
                mStartTime.setText(JOB_FORMAT.format(defaultEnterDate.getTime()));
            }
            // Integer.MAX_VALUE marks a new job that has been set up. It lets findJobById locate
            // the job when state is saved, keeps the delete button hidden, and sends a later
            // initJob into the edit branch.
            mJob.id = Integer.MAX_VALUE;
            mVirginPerson.jobs[lastJob].id = mJob.id;
        }
    }

    /**
     * Linear search that returns the first matching index, or -1 when there is no match or the
     * array is null or empty. Callers use the result directly as an array index.
     */
    private int findJobById(int id, Person person) {
        int index = -1;
        if (person.jobs != null && person.jobs.length > 0) {
            for (int i = 0; i < person.jobs.length; i++) {
                if (id == person.jobs[i].id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private void showLeaveTime() {
        mLeaveTime.setVisibility(View.VISIBLE);
        mLeaveTimeDivider.setVisibility(View.VISIBLE);
    }

    private void hideLeaveTime() {
        mLeaveTime.setVisibility(View.GONE);
        mLeaveTimeDivider.setVisibility(View.GONE);
    }

    /**
     * cancel(false) does not interrupt a running request. Unlike cancelJobsLoadTask, the field
     * keeps its reference.
     */
    private void resetJob() {
        if (mJobLoadTask != null) {
            mJobLoadTask.cancel(false);
        }
    }

    @Override
    protected void sendAnketaToServer() {
        // The progress dialog is dismissed in the SAVE_JOB branch of either request callback, if
        // the fragment is still attached.
        showProgressDialog();
        MyWorldServerManager.getInstance().saveJob(this, mJob);
    }

    @Override
    protected boolean isAnketaCorrect() {
        boolean correct = true;
        if (mJobEdit.getText().toString().trim().length() == 0) {
            correct = false;
            mJobEdit.setError(getString(R.string.anketa_error_hint));
        }
        if (TextUtils.isEmpty(mStartTime.getText().toString())) {
            correct = false;
            mStartTime.setError(getString(R.string.anketa_error_hint));
        }
        if (mJob.countryId == 0) {
            correct = false;
            mCountryEdit.setError(getString(R.string.anketa_error_hint));
        }
        if (mJob.cityId == 0 && isCityRequired()) {
            correct = false;
            mCityEdit.setError(getString(R.string.anketa_error_hint));
        }
        return correct;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDateSelected(int id, long millis) {
        // The id is the view id that mDateClickListener passed to pickDate, so the date returns to
        // the field that was tapped. The same millis become the job's enter or leave date.
        TextView view = (TextView) mContainer.findViewById(id);
        if (view != null) {
            view.setText(JOB_FORMAT.format(millis));
        }
        if (view.equals(mStartTime)) {
            mJob.enterDate = new Date(millis);
        } else if (view.equals(mLeaveTime)) {
            mJob.leaveDate = new Date(millis);
        }
        onPersonEdited();
    }

    private boolean isSuggestsLoading() {
        // Only a running request holds back the dropdown; a finished or cancelled task does not.
        return mJobLoadTask != null && mJobLoadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void setSuggestAdapter(AutoCompleteTextView where, ArrayList<SuggestItem> suggests) {
        where.setAdapter(new SuggestItemListAdapter(getActivity(), suggests));
        where.showDropDown();
    }

    @Override
    public void onRequestSuccess(RequestType type, Object response, TreeMap<String, String> errors) {
        super.onRequestSuccess(type, response, errors);
        switch (type) {
            case DELETE_JOB:
                if (isAdded()) {
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), R.string.anketa_delete_success, Toast.LENGTH_SHORT).show();
                    // Removes the deleted job and re-sorts, so lastJob is recalculated before the
                    // person goes to the activity.
                    deleteJobFromPerson(mJob.id);
                    sortJobs();
                    ((AnketaActivity) getActivity()).onAnketaSaved(mPerson);
                }
                break;
            case SUGGEST_JOB:
                // Clearing the task marks that no request is pending. The dropdown opens only for
                // a non-empty result.
                mJobs = (ArrayList<SuggestItem>) response;
                mJobLoadTask = null;
                if (mJobs != null && mJobs.size() > 0) {
                    setSuggestAdapter(mJobEdit, mJobs);
                }
                break;
            case SAVE_JOB:
                // Sorting and saving to preferences run even when the fragment is detached. Only
                // the UI work and the id update depend on isAdded.
                sortJobs();
                PrefUtils.saveUserInfo(mPerson);
                if (isAdded()) {
                    // The response carries the server id, which replaces the Integer.MAX_VALUE
                    // marker. A value of -1 leaves the current id.
                    int id = (Integer) response;
                    if (id != -1) {
                        mJob.id = id;
                    }
                    dismissProgressDialog();
                    ((AnketaActivity) getActivity()).onAnketaSaved(mPerson);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception ex, TreeMap<String, String> errors) {
        super.onRequestFailure(type, ex, errors);
        switch (type) {
            case DELETE_JOB:
                if (isAdded()) {
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), R.string.anketa_delete_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            case SUGGEST_JOB:
                DebugLog.d(TAG, "Failed to load suggests: " + type.name());
                break;
            case SAVE_JOB:
                if (isAdded()) {
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), R.string.anketa_save_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Orders jobs by leave date, latest first, so current jobs with HIGHEST_DATE come first. Ties
     * go to the later enter date. For example, of two current jobs, the one started more recently
     * becomes jobs[0] and therefore lastJob.
     */
    private void sortJobs() {
        if (mPerson.jobs != null && mPerson.jobs.length != 0) {
            Arrays.sort(mPerson.jobs, new Comparator<Person.Job>() {

                @Override
                public int compare(Person.Job lhs, Person.Job rhs) {
                    int res = rhs.leaveDate.compareTo(lhs.leaveDate);
                    if (res == 0) {
                        res = rhs.enterDate.compareTo(lhs.enterDate);
                    }
                    return res;
                }
            });
            mPerson.lastJob = mPerson.jobs[0];
        } else {
            mPerson.lastJob = null;
        }
    }

    private View.OnFocusChangeListener mJobFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View aView, boolean focused) {
            AutoCompleteTextView editText = (AutoCompleteTextView) aView;
            // On focus, reopens the previous suggestions unless a request is still running. On
            // focus loss, non-empty text is stored as the company; empty text is handled by
            // mJobTextWatcher.
            if (focused && editText.getAdapter() != null && !isSuggestsLoading()) {
                mJobEdit.showDropDown();
            } else if (!focused) {
                if (!TextUtils.isEmpty(mJobEdit.getText())) {
                    mJob.company = mJobEdit.getText().toString();
                }

            }
        }
    };

    private void cancelJobsLoadTask() {
        if (mJobLoadTask != null) {
            mJobLoadTask.cancel(false);
            mJobLoadTask = null;
        }
    }

    private TextWatcher mJobTextWatcher = new TextWatcher() {

        @SuppressWarnings("deprecation")
        @Override
        public void afterTextChanged(Editable text) {
            // Acts only on non-empty text that differs from the stored company while the field has
            // focus, so changes made in code to an unfocused field send no request.
            if (text.length() > 0 && !text.toString().equals(mJob.company) && mJobEdit.hasFocus()) {
                // Without a city, no request is sent and the typed text is not stored.
                if (mJob.cityId == 0) {
                    // allow work only cityId selected
                    return;
                }
                if (mJobLoadTask != null) {
                    mJobLoadTask.cancel(false);
                }
                String cityId = null;
                if (mJob.cityId != 0) {
                    cityId = Integer.toString(mJob.cityId);
                }
                mJobLoadTask = MyWorldServerManager.getInstance().suggestJob(JobEditFragment.this, text.toString(), cityId);
                mJobEdit.setError(null);
                mJob.company = text.toString();
                onPersonEdited();
            } else if (text.toString().length() == 0) {
                // don't use mJobs list
                cancelJobsLoadTask();
                mJob.company = null;
                mJob.companyId = 0;
                onPersonEdited();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    private AdapterView.OnItemClickListener mJobClickListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            cancelJobsLoadTask();
            // The adapter's row id becomes the company id and the item's string becomes the name.
            // Focus then moves to the position field.
            mJob.companyId = (int) id;
            mJob.company = parent.getAdapter().getItem(position).toString();
            onPersonEdited();
            mJobTitleEdit.requestFocus();
        }
    };

    private TextWatcher mJobTitleTextWatcher = new TextWatcher() {

        @SuppressWarnings("deprecation")
        @Override
        public void afterTextChanged(Editable text) {
            // Only text that differs from the stored position updates the job and calls
            // onPersonEdited.
            if (!text.toString().equals(mJob.position)) {
                mJob.position = text.toString();
                onPersonEdited();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    private CompoundButton.OnCheckedChangeListener mCurrentBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // Checking the box sets the HIGHEST_DATE marker and clears the field. Unchecking only
            // shows the field, so the leave date keeps the marker until a date is picked.
            if (isChecked) {
                hideLeaveTime();
                mJob.leaveDate = Constants.HIGHEST_DATE;
                mLeaveTime.setText("");
            } else {
                showLeaveTime();
            }
            onPersonEdited();
        }
    };
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
            // Id 10 is matched in onDialogButtonClick.
            builder.setId(10)
                    .setMessage(R.string.anketa_job_delete_confirm)
                    .setPositiveButton(R.string.yes).setNegativeButton(R.string.cancel)
                    .show(JobEditFragment.this);
        }
    };

    private View.OnClickListener mDateClickListener = new View.OnClickListener() {

        // Parses the field text back with JOB_FORMAT and returns null for an empty field. If
        // parsing fails, the calendar keeps the current time.
        private Calendar getCalendar(View target) {
            Calendar result = null;
            String date = ((TextView) target).getText().toString();
            if (!TextUtils.isEmpty(date)) {
                result = new GregorianCalendar();
                try {
                    result.setTimeInMillis(JOB_FORMAT.parse(date).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            Calendar today = Calendar.getInstance();
            // The day is set to 1 before the month changes, so a day such as 31 cannot roll into
            // the next month. The maximum year and month are read before the calendar is
            // overwritten.
            today.set(Calendar.DAY_OF_MONTH, 1);
            int maxYear = today.get(Calendar.YEAR);
            int maxMonth = today.get(Calendar.MONTH);

            Calendar date = getCalendar(v);

            // The picker opens at the field's month and year, or at the current month when the
            // field is empty.
            if (date != null) {
                today.set(Calendar.YEAR, date.get(Calendar.YEAR));
                today.set(Calendar.MONTH, date.get(Calendar.MONTH));
            }

            today.set(Calendar.HOUR, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.MILLISECOND, 0);

            Calendar minDate = new GregorianCalendar();
            Calendar maxDate = new GregorianCalendar();
            // The start picker begins at February 1 of MINIMUM_JOB_YEAR. The leave picker begins
            // at the first day of the start month, so a leave date can never come before the
            // start.
            if (v.equals(mStartTime)) {
                minDate.set(MINIMUM_JOB_YEAR, Calendar.FEBRUARY, 1, 0, 0, 0);
            } else if (v.equals(mLeaveTime)) {

                Calendar startDate = getCalendar(mStartTime);
                if (startDate != null) {
                    minDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), 1, 0, 0, 0);
                } else {
                    minDate.set(MINIMUM_JOB_YEAR, Calendar.FEBRUARY, 1, 0, 0, 0);
                }
            }
            minDate.set(Calendar.MILLISECOND, 0);

            // The upper bound is the end of day 2 of the current month. A date stored as day 1 of
            // this month can be picked, while no later month can.
            maxDate.set(Calendar.YEAR, maxYear);
            maxDate.set(Calendar.MONTH, maxMonth);
            maxDate.set(Calendar.DAY_OF_MONTH, 2);
            maxDate.set(Calendar.HOUR_OF_DAY, 23);
            maxDate.set(Calendar.MINUTE, 59);
            maxDate.set(Calendar.SECOND, 59);

            ((AnketaActivity) getActivity()).pickDate(v.getId(),
                    today.getTimeInMillis(),
                    minDate.getTimeInMillis(),
                    maxDate.getTimeInMillis(),
                    AnketaActivity.DatePickerFragment.Format.MONTH_YEAR);
        }
    };

    @Override
    public void onDialogButtonClick(int id, int which) {
        switch (id) {
            // Only the positive button of dialog 10 sends the delete. The progress dialog is
            // closed in the DELETE_JOB branch of either callback.
            case 10:
                // delete job
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showProgressDialog();
                    MyWorldServerManager.getInstance().deleteJob(this, mJob);
                }
                break;
            default:
                DebugLog.e(TAG, "invalid dialog");
                break;
        }
    }

    /**
     * Builds an array one shorter and copies a clone of each job whose id differs. For example,
     * deleting the id of the second of 3 jobs leaves clones of the first and third. Afterwards
     * mJob is no longer an element of mPerson.jobs.
     */
    private void deleteJobFromPerson(int id) {
        Person.Job[] tempJobs;
        try {
            tempJobs = new Person.Job[mPerson.jobs.length - 1];
            int newIndex = 0;
            for (int i = 0; i < mPerson.jobs.length; i++) {
                if (mPerson.jobs[i].id != id) {
                    tempJobs[newIndex] = new Person.Job();
                    tempJobs[newIndex] = mPerson.jobs[i].clone();
                    newIndex++;
                }
            }
            mPerson.jobs = tempJobs;
        } catch (CloneNotSupportedException e) {
        }
    }
}
