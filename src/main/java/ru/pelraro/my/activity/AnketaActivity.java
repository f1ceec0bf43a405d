package ru.pelraro.my.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

import java.util.Calendar;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.anketa.AnketaEditFragment;
import ru.pelraro.my.fragment.anketa.CommunityAnketaFragment;
import ru.pelraro.my.fragment.anketa.EducationEditFragment;
import ru.pelraro.my.fragment.anketa.GeneralInfoEditFragment;
import ru.pelraro.my.fragment.anketa.JobEditFragment;
import ru.pelraro.my.fragment.anketa.PersonAnketaViewFragment;
import ru.pelraro.my.remote.model.Person;

/**
 * The questionnaire of "extra_user". "anketa_type" picks the screen: 0 the person's questionnaire,
 * 1 general info, 2 a job, 3 an education entry (the edit screens) and 4 a community's info.
 * An edit screen opened from the questionnaire returns the saved person with RESULT_OK under
 * "extra_user" (request 252).
 */
public class AnketaActivity extends MainMenuActivity {

    public static final String EXTRA_ANKETA_TYPE = "anketa_type";

    public static final int TYPE_VIEW = 0;
    public static final int TYPE_GENERAL_INFO = 1;
    public static final int TYPE_JOB = 2;
    public static final int TYPE_EDUCATION = 3;
    public static final int TYPE_COMMUNITY = 4;

    private static final int REQUEST_EDIT = 252;

    /**
     * The same screens in a window, for tablets (the manifest gives it a dialog-like theme).
     */
    public static class Tablet extends AnketaActivity {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container,
                getFragmentClass(getIntent().getIntExtra(EXTRA_ANKETA_TYPE, TYPE_VIEW)));
    }

    private static Class<? extends Fragment> getFragmentClass(int type) {
        switch (type) {
            case TYPE_GENERAL_INFO:
                return GeneralInfoEditFragment.class;
            case TYPE_JOB:
                return JobEditFragment.class;
            case TYPE_EDUCATION:
                return EducationEditFragment.class;
            case TYPE_COMMUNITY:
                return CommunityAnketaFragment.class;
            default:
                return PersonAnketaViewFragment.class;
        }
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    /**
     * Opens an edit screen (TYPE_GENERAL_INFO, TYPE_JOB or TYPE_EDUCATION) with the given
     * arguments. The questionnaire fragment receives the saved person as the result.
     */
    public void openEditScreen(int type, Bundle args) {
        Intent intent = new Intent(this, getClass())
                .putExtras(args)
                .putExtra(EXTRA_ANKETA_TYPE, type);
        Fragment current = FragmentHost.current(this, R.id.fragment_container);
        if (current != null) {
            current.startActivityForResult(intent, REQUEST_EDIT);
        } else {
            startActivityForResult(intent, REQUEST_EDIT);
        }
    }

    /**
     * Called by the edit screens once the server saved the person.
     */
    public void onAnketaSaved(Person person) {
        setResult(RESULT_OK, new Intent().putExtra("extra_user", person));
        finish();
    }

    /**
     * Shows a date picker for the field with the given view id; the picked date goes to the edit
     * fragment's onDateSelected(fieldId, millis).
     */
    public void pickDate(int fieldId, long date, long minDate, long maxDate,
            DatePickerFragment.Format format) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(DatePickerFragment.ARG_FIELD_ID, fieldId);
        args.putLong(DatePickerFragment.ARG_DATE, date);
        args.putLong(DatePickerFragment.ARG_MIN_DATE, minDate);
        args.putLong(DatePickerFragment.ARG_MAX_DATE, maxDate);
        args.putSerializable(DatePickerFragment.ARG_FORMAT, format);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "date_picker");
    }

    void onDatePicked(int fieldId, long millis) {
        Fragment current = FragmentHost.current(this, R.id.fragment_container);
        if (current instanceof AnketaEditFragment) {
            ((AnketaEditFragment) current).onDateSelected(fieldId, millis);
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Which parts of the date the user picks; the others keep the starting date's values.
         */
        public enum Format {
            YEAR, MONTH_YEAR, FULL_DATE
        }

        static final String ARG_FIELD_ID = "field_id";
        static final String ARG_DATE = "date";
        static final String ARG_MIN_DATE = "min_date";
        static final String ARG_MAX_DATE = "max_date";
        static final String ARG_FORMAT = "format";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            Format format = (Format) args.getSerializable(ARG_FORMAT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(clamp(args.getLong(ARG_DATE), args.getLong(ARG_MIN_DATE),
                    args.getLong(ARG_MAX_DATE)));

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar,
                    format == Format.FULL_DATE);
            DatePicker picker = dialog.getDatePicker();
            picker.setMinDate(args.getLong(ARG_MIN_DATE));
            picker.setMaxDate(args.getLong(ARG_MAX_DATE));
            switch (format) {
                case YEAR:
                    picker.setDaySpinnerShown(false);
                    picker.setMonthSpinnerShown(false);
                    break;
                case MONTH_YEAR:
                    picker.setDaySpinnerShown(false);
                    break;
                default:
                    break;
            }
            return dialog;
        }

        private static long clamp(long date, long min, long max) {
            return Math.max(min, Math.min(max, date));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, monthOfYear, dayOfMonth);
            AnketaActivity activity = (AnketaActivity) getActivity();
            if (activity != null) {
                activity.onDatePicked(getArguments().getInt(ARG_FIELD_ID), calendar.getTimeInMillis());
            }
        }
    }
}
