/*
 * Constant holders for the content URI and column names used by photo queries, kept in two nested
 * classes. PhotoGroup and Photo both set CONTENT_URI to the same external MediaStore images URI,
 * so the two holders differ only in the column names they define.
 */
package ru.pelraro.my.photosafe;

import android.net.Uri;
import android.provider.MediaStore;

public final class Contracts {

    /**
     * The private constructor stops the outer class from being instantiated; it only groups the
     * nested constant holders.
     */
    private Contracts() {
    }

    public static class PhotoGroup {
        public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        public static final String MONTH = "month";
        public static final String DAY = "day";
        public static final String WEEK = "week";
        public static final String YEAR = "year";
        public static final String PHOTO_COUNT = "photo_count";

    }

    public static class Photo {
        public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        public static final String _ID = "_id";
        public static final String PID = "pid";
        public static final String URL = "url";
        public static final String LOCAL_ID = "local_id";
        public static final String DATE = "date";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

    }
}
