/*
 * Date group for a single day. Its row adds year, month and day after the count and state columns.
 * Its selection matches all three plus the minimum state. The title is a formatted date built by a
 * shared, locale-aware formatter that takes its month names from the months_genitive resource
 * array. Both the calendar used to build the timestamp and the formatter use UTC. The stored
 * fields therefore round-trip to the same printed date whatever the device time zone.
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

public class PhotoGroupDay extends PhotoGroup {

    private static final int INDEX_START = PhotoGroup.PROJECTION.length;
    /**
     * Year, month and day sit at indices 2, 3 and 4, after cnt and state.
     */
    private static final int INDEX_YEAR = INDEX_START;
    private static final int INDEX_MONTH = INDEX_YEAR + 1;
    private static final int INDEX_DAY = INDEX_YEAR + 2;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroup.PROJECTION,
            "year", "month", "day"
    );

    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "date", "day");

    public static final Creator<PhotoGroupDay> CREATOR = new Creator<PhotoGroupDay>() {
        @Override
        public PhotoGroupDay createFromParcel(Parcel source) {
            return new PhotoGroupDay(source);
        }

        @Override
        public PhotoGroupDay[] newArray(int size) {
            return new PhotoGroupDay[size];
        }
    };

    private final int year;
    private final int month;
    private final int day;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public PhotoGroupDay(Cursor c) {
        super(c);
        year = c.getInt(INDEX_YEAR);
        month = c.getInt(INDEX_MONTH);
        day = c.getInt(INDEX_DAY);
        // Folds year, then month, then day into hashId. Two groups differing only in day get
        // different inputs.
        hashId = HashCodeUtils.add(HashCodeUtils.add(HashCodeUtils.add(hashId, year), month), day);
    }

    public PhotoGroupDay(Parcel source) {
        super(source);
        year = source.readInt();
        month = source.readInt();
        day = source.readInt();
    }

    @Override
    public String getTitle(Context context) {
        // clear() zeroes the time fields so the timestamp is midnight UTC of that day. The month
        // is passed to Calendar.set unchanged, and Calendar counts months from 0, so 0 means
        // January.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);
        // The formatter also works in UTC, so the day shown is the day that was set. With a local
        // zone, a midnight-UTC value could print as the previous day.
        return DATE_FORMATTER.format(context, calendar.getTimeInMillis());
    }

    @Override
    public String getSelection() {
        return String.format("(%s = ?) and (%s = ?) and (%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_YEAR],
                PROJECTION[INDEX_MONTH],
                PROJECTION[INDEX_DAY],
                PROJECTION[INDEX_STATE]);
    }

    /**
     * The values are in the same order as the placeholders: year, month, day, minimum state.
     */
    @Override
    public String[] getSelectionArgs() {
        return new String[]{
                Integer.toString(year),
                Integer.toString(month),
                Integer.toString(day),
                getMinStateAsString(),
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
    }

    /**
     * Builds a SimpleDateFormat from the medium_format string resource, using the locale's symbols
     * with the month names replaced by the months_genitive array.
     */
    private static class DateFormatter extends AbsDateFormatter {

        @Override
        protected DateFormat onCreateDateFormat(Context context) {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
            symbols.setMonths(context.getResources().getStringArray(R.array.months_genitive));
            DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.medium_format), symbols);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    }

    /**
     * A single static instance, so its cached DateFormat is shared by every day group and rebuilt
     * only on a language change.
     */
    private static final DateFormatter DATE_FORMATTER = new DateFormatter();
}
