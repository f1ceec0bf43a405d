/*
 * Geo group at region level, built on the country group. Its row adds a region id and name after
 * the country columns. Its selection matches the country id and region id together, plus the
 * minimum state. The title is the region name when the region id is above
 * MyContract.Region.NULL_ID and otherwise the country name. The city group extends it and uses
 * getRegionId in its own selection.
 */
package ru.pelraro.my.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.util.HashCodeUtils;
import ru.pelraro.my.util.Utils;

public class PhotoGroupRegion extends PhotoGroupCountry {

    /**
     * Region columns start after the four country-level columns, at indices 4 and 5.
     */
    private static final int INDEX_START = PhotoGroupCountry.PROJECTION.length;
    protected static final int INDEX_REGION_ID = INDEX_START;
    protected static final int INDEX_REGION = INDEX_REGION_ID + 1;

    public static final String[] PROJECTION = concatColumns(
            PhotoGroupCountry.PROJECTION,
            "safe_photo.region_id", "region_name");

    /**
     * The group URI with the path segments "geo" and "region" appended.
     */
    public static final Uri CONTENT_URI = Utils.appendUriWithPaths(
            MyContract.SafePhoto.GROUP_CONTENT_URI,
            "geo", "region");

    public static final Creator<PhotoGroupRegion> CREATOR = new Creator<PhotoGroupRegion>() {
        @Override
        public PhotoGroupRegion createFromParcel(Parcel source) {
            return new PhotoGroupRegion(source);
        }

        @Override
        public PhotoGroupRegion[] newArray(int size) {
            return new PhotoGroupRegion[size];
        }
    };

    private final long regionId;
    private final String region;

    public long getRegionId() {
        return regionId;
    }

    public String getRegion() {
        return region;
    }

    public PhotoGroupRegion(Cursor c) {
        super(c);
        regionId = c.getLong(INDEX_REGION_ID);
        region = c.getString(INDEX_REGION);
        // Folds the region id into the hashId that already holds the country id.
        hashId = HashCodeUtils.add(hashId, regionId);
    }

    public PhotoGroupRegion(Parcel source) {
        super(source);
        regionId = source.readLong();
        region = source.readString();
    }

    @Override
    public String getTitle(Context context) {
        // A region id at or below NULL_ID falls back to the country name from the parent.
        return regionId > MyContract.Region.NULL_ID ? region : super.getTitle(context);
    }

    /**
     * The country id is matched as well as the region id, so a region id is only compared within
     * its country.
     */
    @Override
    public String getSelection() {
        return String.format("(%s = ?) and (%s = ?) and (%s >= ?)",
                PROJECTION[INDEX_COUNTRY_ID],
                PROJECTION[INDEX_REGION_ID],
                PROJECTION[INDEX_STATE]);
    }

    @Override
    public String[] getSelectionArgs() {
        // The values are in placeholder order: country id, region id, minimum state ordinal.
        return new String[]{Long.toString(getCountryId()), Long.toString(regionId), getMinStateAsString()};
    }

    /**
     * Appends the region fields after the country fields, matching the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(regionId);
        dest.writeString(region);
    }
}
