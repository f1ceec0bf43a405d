/*
 * Describes a photo that can be local, remote or both, and moves it between three forms:
 * ContentValues for a database row, a Cursor row read back through an optional column projection,
 * and a Parcel. The state enum is stored by ordinal in both row and parcel, and location ids are
 * written only when a Location is attached. localId and pid decide whether the photo counts as
 * local or remote, and getUri prefers the media store entry over url. Equality and hashing use
 * pid, sha and url only.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.cache.Content;
import ru.pelraro.my.util.Utils;

public class SafePhoto implements Parcelable, Content {

    /**
     * Constants are stored by ordinal, so reordering or inserting them changes how existing rows
     * and parcels decode.
     */
    public static enum SafePhotoState {
        NO_META, // no meta
        ADDED, // persisted, but no snapshot, hash, date
        INDEXED, // has metadata, but no coords
        UPLOADED, // remote, not saved to local
        GEOLOCATED; // has coords
        /**
         * Cached once so decoding an ordinal does not copy the array that values() returns on each
         * call.
         */
        public static final SafePhotoState[] VALUES = SafePhotoState.values();
    }

    public static final int DATE_YEAR_NULL = 1970;
    public static final int DATE_MONTH_NULL = -1;
    public static final int DATE_WEEK_NULL = -1;
    public static final int DATE_DAY_NULL = -1;

    public long dbId;
    public long creationDate;
    public long localId; // 0 if not a local photo
    public String pid;
    public String sha;
    public String url;
    public int width; // 0 if unknown
    public int height; // 0 if unknown
    public double gpsLat; // 0 if unspecified
    public double gpsLong;// 0 if unspecified
    public int year;
    public int month;
    public int week;
    public int day;
    public Location location;
    public SafePhotoState state;

    /**
     * dbId is not written. local_id is put only when nonzero and the four location ids only when
     * location is set, so otherwise those columns are absent from the values.
     */
    @Override
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();
        values.put("creation_date", creationDate);
        values.put("pid", pid);
        values.put("sha", sha);
        values.put("url", url);
        if (localId != 0) {
            values.put("local_id", localId);
        }
        values.put("width", width);
        values.put("height", height);
        values.put("gps_lat", gpsLat);
        values.put("gps_long", gpsLong);
        // Stores the enum's ordinal, e.g. INDEXED as 2.
        values.put("state", state.ordinal());
        values.put("year", year);
        values.put("month", month);
        values.put("week", week);
        values.put("day", day);

        if (location != null) {
            values.put("country_id", location.countryId);
            values.put("region_id", location.regionId);
            values.put("city_id", location.cityId);
            values.put("district_id", location.districtId);
        }

        return values;
    }

    /**
     * A null projection reads every column; otherwise a field is read only when its exact column
     * string appears in projection. Any read column missing from the cursor makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public void fillFromCursor(Cursor c, String[] projection) {
        Set<String> projectionSet = new HashSet<String>();
        if (projection != null) {
            projectionSet.addAll(Arrays.asList(projection));
        }
        // The id is matched by the aliased expression text, so a projection must list
        // safe_photo._id AS _id verbatim, while the value itself comes from the _id column.
        if (projection == null || projectionSet.contains("safe_photo._id AS _id")) {
            dbId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        if (projection == null || projectionSet.contains("creation_date")) {
            creationDate = c.getLong(c.getColumnIndexOrThrow("creation_date"));
        }
        if (projection == null || projectionSet.contains("pid")) {
            pid = c.getString(c.getColumnIndexOrThrow("pid"));
        }
        if (projection == null || projectionSet.contains("sha")) {
            sha = c.getString(c.getColumnIndexOrThrow("sha"));
        }
        if (projection == null || projectionSet.contains("url")) {
            url = c.getString(c.getColumnIndexOrThrow("url"));
        }
        if (projection == null || projectionSet.contains("local_id")) {
            localId = c.getLong(c.getColumnIndexOrThrow("local_id"));
        }
        if (projection == null || projectionSet.contains("width")) {
            width = c.getInt(c.getColumnIndexOrThrow("width"));
        }
        if (projection == null || projectionSet.contains("height")) {
            height = c.getInt(c.getColumnIndexOrThrow("height"));
        }
        if (projection == null || projectionSet.contains("gps_lat")) {
            gpsLat = c.getDouble(c.getColumnIndexOrThrow("gps_lat"));
        }
        if (projection == null || projectionSet.contains("gps_long")) {
            gpsLong = c.getDouble(c.getColumnIndexOrThrow("gps_long"));
        }
        if (projection == null || projectionSet.contains("state")) {
            // The stored ordinal indexes VALUES directly, e.g. 4 gives GEOLOCATED.
            state = SafePhotoState.VALUES[c.getInt(c.getColumnIndexOrThrow("state"))];
        }
        // A Location is attached even when no location column is requested, so location is
        // non-null after this call and writeToContentValues will then include the location ids.
        if (location == null) {
            location = new Location();
        }
        if (projection == null || projectionSet.contains("city_id")) {
            location.cityId = c.getInt(c.getColumnIndexOrThrow("city_id"));
        }
        if (projection == null || projectionSet.contains("country_id")) {
            location.countryId = c.getInt(c.getColumnIndexOrThrow("country_id"));
        }
        if (projection == null || projectionSet.contains("district_id")) {
            location.districtId = c.getInt(c.getColumnIndexOrThrow("district_id"));
        }
        if (projection == null || projectionSet.contains("region_id")) {
            location.regionId = c.getInt(c.getColumnIndexOrThrow("region_id"));
        }
        if (projection == null || projectionSet.contains("year")) {
            year = c.getInt(c.getColumnIndexOrThrow("year"));
        }
        if (projection == null || projectionSet.contains("month")) {
            month = c.getInt(c.getColumnIndexOrThrow("month"));
        }
        if (projection == null || projectionSet.contains("week")) {
            week = c.getInt(c.getColumnIndexOrThrow("week"));
        }
        if (projection == null || projectionSet.contains("day")) {
            day = c.getInt(c.getColumnIndexOrThrow("day"));
        }
    }

    public SafePhoto() {

    }

    /**
     * Reads in writeToParcel's order; the state ordinal must be a valid index into VALUES.
     */
    public SafePhoto(Parcel in) {
        dbId = in.readLong();
        creationDate = in.readLong();
        pid = in.readString();
        sha = in.readString();
        url = in.readString();
        localId = in.readLong();
        width = in.readInt();
        height = in.readInt();
        gpsLat = in.readDouble();
        gpsLong = in.readDouble();
        state = SafePhotoState.VALUES[in.readInt()];
        // Paired with Utils.writeToParcelSafely, which writes location in the matching slot.
        location = (Location) Utils.readParcelableSafely(in, Location.class.getClassLoader());
        year = in.readInt();
        month = in.readInt();
        week = in.readInt();
        day = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dbId);
        dest.writeLong(creationDate);
        dest.writeString(pid);
        dest.writeString(sha);
        dest.writeString(url);
        dest.writeLong(localId);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeDouble(gpsLat);
        dest.writeDouble(gpsLong);
        // A null state is written as 0, so it reads back as NO_META.
        dest.writeInt(state == null ? 0 : state.ordinal());
        Utils.writeToParcelSafely(dest, location, flags);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(week);
        dest.writeInt(day);
    }

    /**
     * Either nonzero coordinate is enough; only latitude 0 and longitude 0 together count as no
     * coordinates.
     */
    public boolean hasCoords() {
        return gpsLat != 0 || gpsLong != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SafePhoto> CREATOR = new Creator<SafePhoto>() {
        @Override
        public SafePhoto createFromParcel(Parcel parcel) {
            return new SafePhoto(parcel);
        }

        @Override
        public SafePhoto[] newArray(int i) {
            return new SafePhoto[i];
        }
    };

    public boolean isLocal() {
        return localId != 0;
    }

    /**
     * Remote means pid is neither null nor empty.
     */
    public boolean isRemote() {
        return !TextUtils.isEmpty(pid);
    }

    @Override
    public String toString() {
        return "SafePhoto [dbId=" + dbId + ", creationDate=" + creationDate + ", localId=" + localId + ", pid=" + pid
                + ", sha=" + sha + ", url=" + url + ", width=" + width + ", height=" + height + ", gpsLat=" + gpsLat
                + ", gpsLong=" + gpsLong + ", location=" + location + ", year=" + year + ", month=" + month + ", week=" + week
                + ", day=" + day + ", state=" + state + "]";
    }

    /**
     * Appends localId to the picker's media store images Uri.
     */
    public Uri getLocalUri() {
        return ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, localId);
    }

    /**
     * The media store Uri is used only for a positive localId; otherwise url is parsed.
     */
    public Uri getUri() {
        return localId > 0 ? getLocalUri() : Uri.parse(url);
    }

    /**
     * Combines pid, sha and url with prime 31; all three null gives 31 * 31 * 31 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (pid == null ? 0 : pid.hashCode());
        result = prime * result + (sha == null ? 0 : sha.hashCode());
        result = prime * result + (url == null ? 0 : url.hashCode());
        return result;
    }

    /**
     * Compares the same three fields as hashCode, each null-safely; dbId, localId and the rest are
     * ignored, and the getClass check means a subclass instance never equals a SafePhoto.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SafePhoto other = (SafePhoto) obj;
        if (pid == null) {
            if (other.pid != null) {
                return false;
            }
        } else if (!pid.equals(other.pid)) {
            return false;
        }
        if (sha == null) {
            if (other.sha != null) {
                return false;
            }
        } else if (!sha.equals(other.sha)) {
            return false;
        }
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }
        return true;
    }
}
