/*
 * Turns epoch-millisecond timestamps into localized readable strings: relative phrases for recent
 * moments, weekday or day-month forms for older ones, and fixed formats for photos, full dates and
 * media durations. The SimpleDateFormat instances, both DateFormatSymbols sets, the Resources
 * handle and the plural arrays are built lazily from app resources on first use and kept in static
 * fields. Only clearFields resets these caches, so later calls see a changed configuration only
 * after it runs. format and formatShort share one decision ladder: minute, hour, today, yesterday,
 * recent days, this year, other year. getQuantityString picks the plural form for minute and hour
 * counts.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.content.res.Resources;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;

public class DateUtil {

    /**
     * These shared public patterns use the default locale, and unlike the lazily built formats
     * below, clearFields never resets them.
     */
    public static final SimpleDateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final SimpleDateFormat ENTER_LEAVE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private static final String FORMAT_PHOTO = "dd_MM_yyyy-HH_mm_ss";

    private static final long MILLIS_MINUTE = 60 * 1000;
    private static final long MILLIS_HOUR = 60 * MILLIS_MINUTE;
    private static final long MILLIS_DAY = 24 * MILLIS_HOUR;

    private static SimpleDateFormat sYesterdayFormat;
    private static SimpleDateFormat sPhotoDateFormat;
    private static SimpleDateFormat sDaysFormat;
    private static SimpleDateFormat sLastVisitDaysFormat;
    private static SimpleDateFormat sThisYearFormat;
    private static SimpleDateFormat sOtherYearFormat;

    private static SimpleDateFormat sFullDateFormat;
    private static SimpleDateFormat sFullDateTimeFormat;

    /**
     * Upper bound for interval2 + 1 in the day ladder: dates before yesterday but less than four
     * days before today's midnight use the days pattern.
     */
    private static final int DAYS_LIMIT = 4;

    private static SimpleDateFormat sShortDaysFormat;
    private static SimpleDateFormat sShortOtherYearFormat;
    private static SimpleDateFormat sShortThisYearFormat;

    private static DateFormatSymbols symbols;
    private static DateFormatSymbols genitiveSymbols;

    private static Resources resources;

    /**
     * Plural string arrays keyed by array resource id, filled on first lookup by
     * getQuantityString.
     */
    private static Map<Integer, String[]> sItemArrays = new HashMap<>();

    /**
     * Drops every lazily built cache, including Resources and both symbol sets, so the next call
     * rebuilds them from the current resources and configuration locale.
     */
    public static void clearFields() {
        sYesterdayFormat = null;
        sPhotoDateFormat = null;
        sDaysFormat = null;
        sLastVisitDaysFormat = null;
        sThisYearFormat = null;
        sOtherYearFormat = null;
        sShortDaysFormat = null;
        sShortOtherYearFormat = null;
        sShortThisYearFormat = null;
        sFullDateFormat = null;
        sFullDateTimeFormat = null;
        symbols = null;
        genitiveSymbols = null;
        resources = null;
        sItemArrays = new HashMap<>();
    }

    /**
     * Caches the Resources of the application's base context on first use, and the handle stays
     * fixed until clearFields.
     */
    private static Resources getResources() {
        if (resources == null) {
            Context context = MyWorldApp.getInstance().getBaseContext();
            resources = context.getResources();
        }
        return resources;
    }

    /**
     * Builds the long relative label. Math.abs makes a future time behave like a past one at the
     * same distance. Example: 30 seconds gives the now string; 5.5 minutes gives 5 through the
     * minutes plural array; a time 2 h 40 min ago but still today rounds to 3 hours. genetiveCase
     * only affects the recent-days pattern.
     */
    private static String format(long dateMillis, boolean genetiveCase) {
        String result;
        long interval = Math.abs(System.currentTimeMillis() - dateMillis);
        if (interval <= MILLIS_MINUTE) {
            result = getResources().getString(R.string.now);
        } else if (interval < MILLIS_HOUR) {
            interval /= MILLIS_MINUTE;
            int minutes = (int) interval;
            result = getQuantityString(minutes, R.array.minutes_items, minutes);
        } else {
            // c is reset to today's local midnight; it anchors the today, yesterday and day-count
            // checks and later supplies the current year.
            Calendar c = GregorianCalendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND,0);
            long startOfDay = c.getTimeInMillis();
            // Reached only when the distance is at least an hour, and a future time also lands
            // here because it is above midnight.
            if (dateMillis >= startOfDay) {
                int hour = (int) Math.round(interval / (double) MILLIS_HOUR);
                result = getQuantityString(hour, R.array.hours_items, hour);
            } else if (dateMillis >= (startOfDay - MILLIS_DAY)) {
                SimpleDateFormat format = getYesterdayFormat();
                result = format.format(new Date(dateMillis));
            } else {
                // Whole days between the date and today's midnight, truncated. Example: 2.5 days
                // before midnight gives 2, and 2 + 1 = 3 <= DAYS_LIMIT picks the days pattern; 5
                // days gives 6 and falls through to the year check.
                long interval2 = startOfDay - dateMillis;
                interval2 /= MILLIS_DAY;
                if (((int) interval2 + 1) <= DAYS_LIMIT) {
                    SimpleDateFormat format = getDaysFormat(genetiveCase);
                    result = format.format(new Date(dateMillis));
                } else {
                    Calendar checkCalendar = GregorianCalendar.getInstance();
                    checkCalendar.setTimeInMillis(dateMillis);
                    // Compares calendar years in the default time zone to choose the this-year or
                    // the other-year pattern.
                    if (c.get(Calendar.YEAR) == checkCalendar.get(Calendar.YEAR)) {
                        SimpleDateFormat format = getThisYearFormat();
                        result = format.format(new Date(dateMillis));
                    } else {
                        SimpleDateFormat format = getOtherYearFormat();
                        result = format.format(new Date(dateMillis));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compact counterpart of format with the same thresholds. It joins number and unit with a
     * non-breaking space (U+00A0) so the pair does not wrap, and up to one minute shows 1 and the
     * short minute unit with a plain space. Example: 2 h 40 min earlier today gives 3 and the
     * short hour unit.
     */
    private static String formatShort(long dateMillis) {
        String result;
        Context context = MyWorldApp.getInstance();
        long interval = Math.abs(System.currentTimeMillis() - dateMillis);
        if (interval <= MILLIS_MINUTE) {
            result = "1 " + context.getResources().getString(R.string.short_min);
        } else if (interval < MILLIS_HOUR) {

            int minute = (int) (interval / MILLIS_MINUTE);
            result = minute + "\u00A0" + context.getResources().getString(R.string.short_min);
        } else {
            Calendar c = GregorianCalendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND,0);
            long startOfDay = c.getTimeInMillis();
            if (dateMillis >= startOfDay) {
                int hour = (int) Math.round(interval / (double) MILLIS_HOUR);
                result = hour + "\u00A0" + context.getResources().getString(R.string.short_hour);
            } else if (dateMillis >= (startOfDay - MILLIS_DAY)) {
                result = context.getResources().getString(R.string.short_yesterday);
            } else {
                long interval2 = startOfDay - dateMillis;
                interval2 /= MILLIS_DAY;
                if (((int) interval2 + 1) <= DAYS_LIMIT) {
                    // Lowercases the output of the short days pattern.
                    result = getShortDaysFormat(false).format(new Date(dateMillis)).toLowerCase();
                } else {
                    Calendar checkCalendar = GregorianCalendar.getInstance();
                    checkCalendar.setTimeInMillis(dateMillis);
                    if (c.get(Calendar.YEAR) == checkCalendar.get(Calendar.YEAR)) {
                        // Lowercased, with every dot removed and surrounding spaces trimmed, so
                        // abbreviation dots in the this-year output disappear.
                        result = getShortThisYearFormat().format(new Date(dateMillis)).toLowerCase()
                                .replace(".", "").trim();
                    } else {
                        result = getShortOtherYearFormat().format(new Date(dateMillis));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Absolute whole-day distance, truncated, so argument order does not matter. Example: 36 hours
     * apart gives 1 and 23 hours gives 0. It counts 24-hour spans, not calendar-day boundaries.
     */
    public static int daysDifference(Date before, Date current) {
        long result = current.getTime() - before.getTime();
        return (int) (Math.abs(result) / MILLIS_DAY);
    }

    public static String formatFeedDate(long dateMillis) {
        return format(dateMillis, false);
    }

    public static String formatShortDate(long dateMillis) {
        return formatShort(dateMillis);
    }

    public static String formatLastVisitDate(long dateMillis, boolean male) {
        return formatLastVisitDate(dateMillis, male, true);
    }

    /**
     * Prepends the male or female prefix string and a space when addPrefix is set. It then appends
     * the relative label, which uses genitive symbols in the recent-days case.
     */
    public static String formatLastVisitDate(long dateMillis, boolean male, boolean addPrefix) {
        Context context = MyWorldApp.getInstance();
        StringBuilder sb = new StringBuilder();
        if (addPrefix) {
            if (male) {
                sb.append(context.getString(R.string.male_was_at));
            } else {
                sb.append(context.getString(R.string.female_was_at));
            }
            sb.append(" ");
        }
        sb.append(format(dateMillis, true));
        return sb.toString();
    }

    /**
     * The pattern uses underscores and a dash instead of slashes, colons or spaces, with the
     * configuration locale.
     */
    public static String formatPhotoDate(long dateMillis) {
        SimpleDateFormat format = getPhotoDateFormat();
        return format.format(new Date(dateMillis));
    }

    /**
     * Built lazily from the format_yesterday resource pattern with the configuration locale's
     * default symbols, and cached until clearFields.
     */
    private static SimpleDateFormat getYesterdayFormat() {
        if (sYesterdayFormat == null) {
            sYesterdayFormat = new SimpleDateFormat(
                    MyWorldApp.getInstance().getString(R.string.format_yesterday),
                    getResources().getConfiguration().locale);
        }
        return sYesterdayFormat;
    }

    /**
     * The this-year, other-year and full formats take their month and weekday names from the
     * genitive resource arrays.
     */
    private static SimpleDateFormat getThisYearFormat() {
        if (sThisYearFormat == null) {
            Context context = MyWorldApp.getInstance();
            sThisYearFormat = new SimpleDateFormat(context.getString(R.string.format_this_year),
                    getGenitiveDateSymbols());
        }
        return sThisYearFormat;
    }

    private static SimpleDateFormat getOtherYearFormat() {
        if (sOtherYearFormat == null) {
            Context context = MyWorldApp.getInstance();
            sOtherYearFormat = new SimpleDateFormat(context.getString(R.string.format_other_year),
                    getGenitiveDateSymbols());
        }
        return sOtherYearFormat;
    }

    private static SimpleDateFormat getShortThisYearFormat() {
        if (sShortThisYearFormat == null) {
            Context context = MyWorldApp.getInstance();
            sShortThisYearFormat = new SimpleDateFormat(
                    context.getString(R.string.short_format_this_year), getGenitiveDateSymbols());
        }
        return sShortThisYearFormat;
    }

    private static SimpleDateFormat getShortOtherYearFormat() {
        if (sShortOtherYearFormat == null) {
            Context context = MyWorldApp.getInstance();
            sShortOtherYearFormat = new SimpleDateFormat(
                    context.getString(R.string.short_format_other_year),
                    getResources().getConfiguration().locale);
        }
        return sShortOtherYearFormat;
    }

    private static SimpleDateFormat getShortDaysFormat(boolean genitive) {
        if (sShortDaysFormat == null) {
            sShortDaysFormat = new SimpleDateFormat(
                    MyWorldApp.getInstance().getString(R.string.short_format_days),
                    getGenitiveDateSymbols());
        }
        return sShortDaysFormat;

    }

    /**
     * Keeps two cached instances of the same format_days pattern: sDaysFormat with nominative
     * symbols, used by formatFeedDate, and sLastVisitDaysFormat with genitive symbols, used by
     * formatLastVisitDate.
     */
    private static SimpleDateFormat getDaysFormat(boolean genetiveClause) {
        SimpleDateFormat result;
        if (!genetiveClause) {
            if (sDaysFormat == null) {
                sDaysFormat = new SimpleDateFormat(
                        MyWorldApp.getInstance().getString(R.string.format_days),
                        getDateSymbols());
            }
            result = sDaysFormat;
        } else {
            if (sLastVisitDaysFormat == null) {
                sLastVisitDaysFormat = new SimpleDateFormat(
                        MyWorldApp.getInstance().getString(R.string.format_days),
                        getGenitiveDateSymbols());
            }
            result = sLastVisitDaysFormat;
        }
        return result;

    }

    /**
     * Starts from the configuration locale's symbols and overrides full and short month and
     * weekday names with resource arrays. DateFormatSymbols indexes months from 0 and weekdays by
     * Calendar constants, so the arrays must match that layout.
     */
    public static DateFormatSymbols getDateSymbols() {
        if (symbols == null) {
            Resources res = getResources();
            symbols = DateFormatSymbols.getInstance(res.getConfiguration().locale);
            symbols.setMonths(res.getStringArray(R.array.months));
            symbols.setShortMonths(res.getStringArray(R.array.short_months));
            symbols.setWeekdays(res.getStringArray(R.array.weekdays));
            symbols.setShortWeekdays(res.getStringArray(R.array.short_weekdays));
        }
        return symbols;
    }

    /**
     * Same as getDateSymbols but with genitive month and weekday arrays. Short weekdays come from
     * the same short_weekdays array as the nominative set.
     */
    public static DateFormatSymbols getGenitiveDateSymbols() {
        if (genitiveSymbols == null) {
            Resources res = getResources();
            genitiveSymbols = DateFormatSymbols.getInstance(res.getConfiguration().locale);
            genitiveSymbols.setMonths(res.getStringArray(R.array.months_genitive));
            genitiveSymbols.setShortMonths(res.getStringArray(R.array.short_months_genitive));
            genitiveSymbols.setWeekdays(res.getStringArray(R.array.weekdays_genitive));
            genitiveSymbols.setShortWeekdays(res.getStringArray(R.array.short_weekdays));
        }
        return genitiveSymbols;
    }

    private static SimpleDateFormat getPhotoDateFormat() {
        if (sPhotoDateFormat == null) {
            sPhotoDateFormat = new SimpleDateFormat(FORMAT_PHOTO,
                    getResources().getConfiguration().locale);
        }
        return sPhotoDateFormat;
    }

    /**
     * Both full formats are built lazily on first call with genitive symbols and cached until
     * clearFields.
     */
    public static String getFullDateFormat(long time) {
        if (sFullDateFormat == null) {
            sFullDateFormat = new SimpleDateFormat(getResources().getString(R.string.format_full),
                    getGenitiveDateSymbols());
        }
        return sFullDateFormat.format(new Date(time));
    }

    public static String getFullDateTimeFormat(long time) {
        if (sFullDateTimeFormat == null) {
            sFullDateTimeFormat = new SimpleDateFormat(
                    getResources().getString(R.string.format_full_date_time),
                    getGenitiveDateSymbols());
        }
        return sFullDateTimeFormat.format(new Date(time));
    }

    /**
     * Chooses one of three plural forms from the last two decimal digits. It picks index 0 when
     * the last digit is 1, index 1 for last digits 2 to 4, and index 2 for last digits 0 and 5 to
     * 9 and for any number whose tens digit is 1. Examples: 1 and 21 give 0; 3 and 24 give 1; 0,
     * 11, 14 and 25 give 2. The chosen entry becomes a String.format pattern for args, so each
     * array needs at least three entries.
     */
    public static String getQuantityString(int quantity, int stringArrayResourceId, Object... args) {
        int modulusValue = quantity % 10;
        int ten = quantity / 10 % 10;

        final int PLURALS_COUNT = 3;
        if (!sItemArrays.containsKey(stringArrayResourceId)) {
            String[] items = getResources().getStringArray(stringArrayResourceId);
            sItemArrays.put(stringArrayResourceId, items);
        }
        String[] items = sItemArrays.get(stringArrayResourceId);
        final int formID;
        if (ten == 1 || modulusValue >= 5) {
            formID = PLURALS_COUNT - 1;
        } else if (modulusValue > 1) {
            formID = 1;
        } else if (modulusValue == 1) {
            formID = 0;
        } else {
            formID = PLURALS_COUNT - 1;
        }

        String format = items[formID];

        return String.format(format, args);
    }

    /**
     * Formats a duration as mm:ss, or hh:mm:ss from one hour up, zero-padding each part to two
     * digits; hours are never capped. Example: 3,723,500 ms is 3723 s and gives 01:02:03, while
     * 65,000 ms gives 01:05.
     */
    public static String getTimeString(int millis) {
        int seconds = Math.round(millis / 1000);
        StringBuilder sb = new StringBuilder();
        int minutes = seconds / 60;
        int hours = minutes / 60;
        if (hours > 0) {
            if (hours < 10) {
                sb.append('0');
            }
            sb.append(hours);
            sb.append(":");
        }
        minutes = minutes % 60;
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        sb.append(":");
        seconds = seconds % 60;
        if (seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        return sb.toString();
    }

}
