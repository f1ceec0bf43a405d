/*
 * Shows a date picker dialog whose starting date, allowed range and visible fields are set through
 * the nested Builder. Builder.show packs the values into the fragment's arguments, with the Format
 * stored as its ordinal. onCreateDialog reads them back to configure the picker. A chosen date is
 * passed on to the host activity, so that activity must implement
 * DatePickerDialog.OnDateSetListener.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String ARGS_CURRENT_DATE = "current_date";
    public static final String ARGS_MIN_DATE = "min_date";
    public static final String ARGS_MAX_DATE = "max_date";
    public static final String ARGS_FORMAT = "format";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Assumes the arguments were written by Builder.show, which always sets all four keys; a
        // fragment created some other way has no arguments bundle to read from here.
        final long currentDate = args.getLong(ARGS_CURRENT_DATE);
        final long minDate = args.getLong(ARGS_MIN_DATE);
        final long maxDate = args.getLong(ARGS_MAX_DATE);
        // Turns the stored ordinal back into the enum, so the order of Format constants decides
        // the mapping; for example 2 maps back to YEAR.
        final Format format = Format.values()[args.getInt(ARGS_FORMAT)];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate);

        // The last argument is true only for FULL_DATE; the other formats pass false and then hide
        // spinners below.
        final DatePickerDialog dp = new DatePickerDialog(getActivity(), this, calendar, format == Format.FULL_DATE);
        final DatePicker datePicker = dp.getDatePicker();

        // Bounds are epoch milliseconds taken directly from the Builder; with its defaults the
        // range runs from 0 to Long.MAX_VALUE.
        datePicker.setMaxDate(maxDate);
        datePicker.setMinDate(minDate);

        // YEAR hides both the day and month spinners, MONTH_YEAR hides only the day spinner, and
        // FULL_DATE keeps all three.
        switch (format) {
            case YEAR:
                datePicker.setDaySpinnerShown(false);
                datePicker.setMonthSpinnerShown(false);
                break;
            case MONTH_YEAR:
                datePicker.setDaySpinnerShown(false);
                break;
            default:
                break;
        }

        return dp;
    }

    /**
     * Forwards the result to the host activity through a cast, so an activity that does not
     * implement the listener fails here with a ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ((DatePickerDialog.OnDateSetListener) getActivity()).onDateSet(view, year, monthOfYear, dayOfMonth);
    }

    /**
     * Defaults allow any date from the epoch onward, start at the current time and show the full
     * date.
     */
    public static class Builder {
        private long date = System.currentTimeMillis();
        private long minDate = 0;
        private long maxDate = Long.MAX_VALUE;
        private Format format = Format.FULL_DATE;

        /**
         * @param date a {@link System#currentTimeMillis()} in millis
         */
        public Builder setDate(long date) {
            this.date = date;
            return this;
        }

        /**
         * @param minDate a {@link System#currentTimeMillis()} in millis
         */
        public Builder setMinDate(long minDate) {
            this.minDate = minDate;
            return this;
        }

        /**
         * @param maxDate a {@link System#currentTimeMillis()} in millis
         */
        public Builder setMaxDate(long maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder setFormat(Format format) {
            this.format = format;
            return this;
        }

        public void show(FragmentManager fm) {
            DatePickerDialogFragment f = new DatePickerDialogFragment();

            Bundle args = new Bundle();
            args.putLong(ARGS_CURRENT_DATE, date);
            args.putLong(ARGS_MIN_DATE, minDate);
            args.putLong(ARGS_MAX_DATE, maxDate);
            // Only the ordinal is stored, and onCreateDialog maps it back through Format.values().
            args.putInt(ARGS_FORMAT, format.ordinal());
            f.setArguments(args);

            // Every instance uses the same tag, so callers that look the dialog up by tag find it
            // under "datePicker".
            f.show(fm, "datePicker");
        }
    }

    public enum Format {
        FULL_DATE,
        MONTH_YEAR,
        YEAR
    }
}
