/*
 * Date group for a whole month. Its row adds year and month after the count and state columns. Its
 * selection matches both plus the minimum state. The title formats the first day of that month
 * with a pattern from medium_format_no_day and month names from the months resource array. Both
 * building and formatting use UTC, so the printed month is the stored one in any device time zone.
 * The formatter is shared across instances and caches its DateFormat per language.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import ru.pelraro.my.R;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupMonth extends PhotoGroup {

    private static final int INDEX_START = PhotoGroup.PROJECTION.length;
    /**
     * Year and month sit at indices 2 and 3, after cnt and state.
     */
    private static final int INDEX_YEAR = INDEX_START;
    private static final int INDEX_MONTH = INDEX_YEAR + 1;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroup.PROJECTION,
            "year", "month"
    );


    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "date", "month");

    public static final Creator<PhotoGroupMonth> CREATOR = new Creator<PhotoGroupMonth>() {
        @Override
        public PhotoGroupMonth createFromParcel(Parcel source) {
            return new PhotoGroupMonth(source);
        }

        @Override
        public PhotoGroupMonth[] newArray(int size) {
            return new PhotoGroupMonth[size];
        }
    };

    private final int year;
    private final int month;


    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public PhotoGroupMonth(Cursor c) {
        super(c);
        year = c.getInt(INDEX_YEAR);
        month = c.getInt(INDEX_MONTH);
        // Folds year and then month into the starting hashId of 1.
        hashId = HashCodeUtils.add(HashCodeUtils.add(hashId, year), month);
    }

    /**
     * Reads year and month after the base fields, which already include the saved hashId.
     */
    public PhotoGroupMonth(Parcel source) {
        super(source);
        year = source.readInt();
        month = source.readInt();
    }

    @Override
    public String getTitle(Context context) {
        // clear() and UTC give midnight UTC on day 1 of the month. The month value goes to
        // Calendar.set, which counts from 0, so month 11 with day 1 is the first of December.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, 1);
        return DATE_FORMATTER.format(context, calendar.getTimeInMillis());
    }

    @Override
    public String getSelection() {
        // Matches the month's rows by year and month columns, and by state against the minimum
        // ordinal.
        return String.format("(%s = ?) and (%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_YEAR],
                PROJECTION[INDEX_MONTH],
                PROJECTION[INDEX_STATE]);
    }

    /**
     * The values are in placeholder order: year, month, minimum state.
     */
    @Override
    public String[] getSelectionArgs() {
        return new String[]{
                Integer.toString(year),
                Integer.toString(month),
                getMinStateAsString(),
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(year);
        dest.writeInt(month);
    }

    /**
     * Builds the month-and-year pattern from medium_format_no_day. It overrides the locale's month
     * names with the months array, not the genitive array used for day titles.
     */
    private static class DateFormatter extends AbsDateFormatter {

        @Override
        protected DateFormat onCreateDateFormat(Context context) {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
            symbols.setMonths(context.getResources().getStringArray(R.array.months));
            DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.medium_format_no_day), symbols);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    }

    /**
     * One static formatter shared by every month group, so its cached DateFormat is reused until
     * the language changes.
     */
    private static final DateFormatter DATE_FORMATTER = new DateFormatter();
}
