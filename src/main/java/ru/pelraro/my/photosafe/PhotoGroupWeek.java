/*
 * Models a photo group keyed by calendar year and week. It is built from a group-query cursor row
 * or from a Parcel. The cursor row holds the base group columns followed by year and week, and the
 * static block finds those two by their offset from the base projection. getSelection and
 * getSelectionArgs turn the same year and week back into a query filter that also applies a
 * minimum state. getTitle shows the week as a start-to-end date range, formatting both ends in UTC
 * through one shared formatter.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import ru.pelraro.my.R;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupWeek extends PhotoGroup {

    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(MyContract.SafePhoto.GROUP_CONTENT_URI, "date", "week");
    public static final String[] PROJECTION;
    private static final int INDEX_START;
    private static final int INDEX_YEAR;
    private static final int INDEX_WEEK;

    static {
        // Appending keeps the base columns at their original positions, so the superclass
        // constructor reads them unchanged and year and week follow at the end.
        PROJECTION = concatColumns(
            PhotoGroup.PROJECTION,
            "year",
            "week"
        );
        // With a base projection of N columns, year is read from index N and week from N + 1.
        // These indexes hold only when the cursor was queried with this combined PROJECTION.
        INDEX_START = PhotoGroup.PROJECTION.length;
        INDEX_YEAR = INDEX_START;
        INDEX_WEEK = INDEX_YEAR + 1;
    }

    /**
     * One static formatter serves every instance and both ends of every title.
     */
    private static final DateFormatter DATE_FORMATTER = new DateFormatter();

    private final int year;
    private final int week;

    public PhotoGroupWeek(Cursor c) {
        super(c);
        year = c.getInt(INDEX_YEAR);
        week = c.getInt(INDEX_WEEK);
        // Folding year and week into hashId separates groups whose base columns match but whose
        // weeks differ.
        hashId = HashCodeUtils.add(hashId, year);
        hashId = HashCodeUtils.add(hashId, week);
    }

    public PhotoGroupWeek(Parcel parcel) {
        super(parcel);
        // Reads in the same order writeToParcel writes: base fields, then year, then week.
        // Changing only one side misaligns every later field.
        year = parcel.readInt();
        week = parcel.readInt();
    }

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    @Override
    public String getTitle(Context context) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current date and time, so only year and week decide the result. With
        // the day of week left unset, Calendar resolves to the first day of that week.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        String from = DATE_FORMATTER.format(context, cal.getTimeInMillis());
        // Adding six days to the first day gives the week's last day; for example, a week starting
        // on a Monday ends on the Sunday.
        cal.add(Calendar.DAY_OF_MONTH, 6);
        String to = DATE_FORMATTER.format(context, cal.getTimeInMillis());
        return from + " - " +  to;
    }

    /**
     * The placeholders are filled by position from getSelectionArgs: year, then week, then minimum
     * state.
     */
    @Override
    public String getSelection() {
        // column 1 of the base projection is the state column
        return String.format("(%s = ?) and (%s = ?) and (%s >= ?)", PROJECTION[INDEX_YEAR], PROJECTION[INDEX_WEEK], PROJECTION[INDEX_STATE]);
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{Integer.toString(year), Integer.toString(week), getMinStateAsString()};
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first so the Parcel constructor can read them back before year
        // and week.
        super.writeToParcel(dest, flags);
        dest.writeInt(year);
        dest.writeInt(week);
    }

    public static final Parcelable.Creator<PhotoGroupWeek> CREATOR = new Parcelable.Creator<PhotoGroupWeek>() {
        public PhotoGroupWeek createFromParcel(Parcel in) {
            return new PhotoGroupWeek(in);
        }

        public PhotoGroupWeek[] newArray(int size) {
            return new PhotoGroupWeek[size];
        }
    };

    private static class DateFormatter extends AbsDateFormatter {

        @Override
        protected DateFormat onCreateDateFormat(Context context) {
            // Starts from the symbols of the configured locale and then replaces only the month
            // names with the strings in R.array.months_genitive.
            DateFormatSymbols symbols
                = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
            symbols.setMonths(context.getResources().getStringArray(R.array.months_genitive));
            SimpleDateFormat dateFormat
                = new SimpleDateFormat(context.getString(R.string.medium_format), symbols);
            // UTC matches the UTC calendar in getTitle; a different zone here could move a
            // midnight boundary onto the previous day.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    }
}
