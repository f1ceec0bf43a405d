/*
 * Geo group at city level, built on the region and country groups. Its row adds a city id and name
 * after the region columns. Its selection matches the country, region and city ids together, plus
 * the minimum state. When the city id is not above MyContract.City.NULL_ID, the title falls back
 * to the region group's title.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupCity extends PhotoGroupRegion {

    /**
     * Indices continue after the parent projection: 2 base columns + 2 country + 2 region puts the
     * city id at 6 and the name at 7.
     */
    private static final int INDEX_START = PhotoGroupRegion.PROJECTION.length;
    protected static final int INDEX_CITY_ID = INDEX_START;
    protected static final int INDEX_CITY = INDEX_CITY_ID + 1;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroupRegion.PROJECTION,
            "safe_photo.city_id", "city_name");

    /**
     * The group URI with the path segments "geo" and "city" appended.
     */
    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "geo", "city");

    public static final Creator<PhotoGroupCity> CREATOR = new Creator<PhotoGroupCity>() {
        @Override
        public PhotoGroupCity createFromParcel(Parcel source) {
            return new PhotoGroupCity(source);
        }

        @Override
        public PhotoGroupCity[] newArray(int size) {
            return new PhotoGroupCity[size];
        }
    };

    private final long cityId;
    private final String city;

    public long getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public PhotoGroupCity(Cursor c) {
        super(c);
        cityId = c.getLong(INDEX_CITY_ID);
        city = c.getString(INDEX_CITY);
        // Folds the city id into the hashId already built by the country and region constructors.
        hashId = HashCodeUtils.add(hashId, cityId);
    }

    public PhotoGroupCity(Parcel source) {
        super(source);
        cityId = source.readLong();
        city = source.readString();
    }

    @Override
    public String getTitle(Context context) {
        // A city id at or below NULL_ID makes the title fall through to the region name, or
        // further to the country name.
        return cityId > MyContract.City.NULL_ID ? city : super.getTitle(context);
    }

    /**
     * Column names are taken from PROJECTION by index, such as safe_photo.city_id. The order of
     * the "?" placeholders must match the array from getSelectionArgs.
     */
    @Override
    public String getSelection() {
        return String.format("(%s = ?) and (%s = ?) and (%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_COUNTRY_ID],
                PROJECTION[INDEX_REGION_ID],
                PROJECTION[INDEX_CITY_ID],
                PROJECTION[INDEX_STATE]);
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{
                Long.toString(getCountryId()),
                Long.toString(getRegionId()),
                Long.toString(cityId),
                getMinStateAsString(),
        };
    }

    /**
     * Delegates upward. None of the shown parent classes override hashCode, so the result is
     * Object's identity hash, not hashId.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Appends the city fields after the parent fields, in the order the Parcel constructor reads
     * them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(cityId);
        dest.writeString(city);
    }
}
