/*
 * Deepest geo group, built on the city group. Its row adds a district id and name after the city
 * columns. Its selection matches the country, region, city and district ids together, plus the
 * minimum state. The title uses the district name when the district id is above its NULL_ID and
 * otherwise walks up the city, region and country titles.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupDistrict extends PhotoGroupCity {

    /**
     * Indices follow the city projection: 2 + 2 + 2 + 2 puts the district id at 8 and the name at
     * 9.
     */
    private static final int INDEX_START = PhotoGroupCity.PROJECTION.length;
    protected static final int INDEX_DISTRICT_ID = INDEX_START;
    protected static final int INDEX_DISTRICT = INDEX_DISTRICT_ID + 1;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroupCity.PROJECTION,
            "safe_photo.district_id", "district_name");

    /**
     * The group URI with the path segments "geo" and "district" appended.
     */
    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "geo", "district");

    public static final Creator<PhotoGroupDistrict> CREATOR = new Creator<PhotoGroupDistrict>() {
        @Override
        public PhotoGroupDistrict createFromParcel(Parcel source) {
            return new PhotoGroupDistrict(source);
        }

        @Override
        public PhotoGroupDistrict[] newArray(int size) {
            return new PhotoGroupDistrict[size];
        }
    };

    private final long districtId;
    private final String district;

    public long getDistrictId() {
        return districtId;
    }

    public String getDistrict() {
        return district;
    }

    public PhotoGroupDistrict(Cursor c) {
        super(c);
        districtId = c.getLong(INDEX_DISTRICT_ID);
        district = c.getString(INDEX_DISTRICT);
        // Adds the district id last, after country, region and city have been folded in by the
        // parent constructors.
        hashId = HashCodeUtils.add(hashId, districtId);
    }

    public PhotoGroupDistrict(Parcel source) {
        super(source);
        districtId = source.readLong();
        district = source.readString();
    }

    @Override
    public String getTitle(Context context) {
        // For example, if the district id is not above District.NULL_ID but the city id is above
        // City.NULL_ID, the title is the city name.
        return districtId > MyContract.District.NULL_ID ? district : super.getTitle(context);
    }

    /**
     * Five placeholders. getSelectionArgs must list values in the same order: country, region,
     * city, district, state.
     */
    @Override
    public String getSelection() {
        return String.format("(%s = ?) and (%s = ?) and (%s = ?) and (%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_COUNTRY_ID],
                PROJECTION[INDEX_REGION_ID],
                PROJECTION[INDEX_CITY_ID],
                PROJECTION[INDEX_DISTRICT_ID],
                PROJECTION[INDEX_STATE]);
    }

    @Override
    public String[] getSelectionArgs() {
        // The parent ids come from the inherited getters, because their fields are private to the
        // parent classes.
        return new String[]{
                Long.toString(getCountryId()),
                Long.toString(getRegionId()),
                Long.toString(getCityId()),
                Long.toString(districtId),
                getMinStateAsString(),
        };
    }

    /**
     * Appends the district fields after all parent fields, matching the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(districtId);
        dest.writeString(district);
    }
}
