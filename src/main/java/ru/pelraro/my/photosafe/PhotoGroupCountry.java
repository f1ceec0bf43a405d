/*
 * Top-level geo group. Its row adds a country id and name after the count and state columns. Its
 * selection matches that country id at or above the minimum state, and its title is the country
 * name. The region, city and district groups extend it, append their columns after these and reuse
 * getCountryId in their own selections.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupCountry extends PhotoGroup {

    /**
     * With two base columns, the country id sits at index 2 and the name at 3.
     */
    private static final int INDEX_START = PhotoGroup.PROJECTION.length;
    protected static final int INDEX_COUNTRY_ID = INDEX_START;
    protected static final int INDEX_COUNTRY = INDEX_COUNTRY_ID + 1;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroup.PROJECTION,
            "safe_photo.country_id", "country_name");

    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "geo", "country");

    public static final Creator<PhotoGroupCountry> CREATOR = new Creator<PhotoGroupCountry>() {
        @Override
        public PhotoGroupCountry createFromParcel(Parcel source) {
            return new PhotoGroupCountry(source);
        }

        @Override
        public PhotoGroupCountry[] newArray(int size) {
            return new PhotoGroupCountry[size];
        }
    };

    private final long countryId;
    private final String country;

    public long getCountryId() {
        return countryId;
    }

    public String getCountry() {
        return country;
    }

    public PhotoGroupCountry(Cursor c) {
        super(c);
        countryId = c.getLong(INDEX_COUNTRY_ID);
        country = c.getString(INDEX_COUNTRY);
        // Folds countryId into the starting hashId of 1 set by PhotoGroup.
        hashId = HashCodeUtils.add(hashId, countryId);
    }

    /**
     * Reads the country fields after the base fields, matching the order writeToParcel writes
     * them.
     */
    public PhotoGroupCountry(Parcel source) {
        super(source);
        countryId = source.readLong();
        country = source.readString();
    }

    @Override
    public String getTitle(Context context) {
        // Returns the stored name with no fallback. The subclasses end their fallback chain here.
        return country;
    }

    @Override
    public String getSelection() {
        return String.format("(%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_COUNTRY_ID],
                PROJECTION[INDEX_STATE]);
    }

    /**
     * The values follow the placeholder order: country id first, then the minimum state ordinal.
     */
    @Override
    public String[] getSelectionArgs() {
        return new String[]{
                Long.toString(countryId),
                getMinStateAsString(),
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(countryId);
        dest.writeString(country);
    }
}
