/*
 * Turns one database row, queried with PROJECTION, into a SafePhoto with a nested Location.
 */
package ru.pelraro.my.photosafe;

import android.database.Cursor;

import ru.pelraro.my.remote.model.Location;
import ru.pelraro.my.remote.model.SafePhoto;

public class SafePhotoHelper {

    public static final String[] PROJECTION = {
            "_id",
            "local_id",
            "url",
            "creation_date",
            "gps_lat",
            "gps_long",
            "pid",
            "sha",
            "state",
            "country_id",
            "region_id",
            "city_id",
            "district_id"
    };

    public static SafePhoto createFromCursor(Cursor cursor) {
        SafePhoto photo = new SafePhoto();
        int i = 0;
        // Columns are read by position with a running index, so the row must follow PROJECTION's
        // order exactly. Inserting or moving a column there shifts every later read.
        photo.dbId = cursor.getLong(i++);
        photo.localId = cursor.getLong(i++);
        photo.url = cursor.getString(i++);
        photo.creationDate = cursor.getLong(i++);
        photo.gpsLat = cursor.getDouble(i++);
        photo.gpsLong = cursor.getDouble(i++);
        photo.pid = cursor.getString(i++);
        photo.sha = cursor.getString(i++);
        // The stored integer indexes SafePhotoState.VALUES, so a value outside that array throws
        // ArrayIndexOutOfBoundsException.
        photo.state = SafePhoto.SafePhotoState.VALUES[cursor.getInt(i++)];
        // The last four columns fill a new Location that is attached to the photo.
        Location location = new Location();
        location.countryId = cursor.getLong(i++);
        location.regionId = cursor.getLong(i++);
        location.cityId = cursor.getLong(i++);
        location.districtId = cursor.getLong(i++);
        photo.location = location;
        return photo;
    }

}
