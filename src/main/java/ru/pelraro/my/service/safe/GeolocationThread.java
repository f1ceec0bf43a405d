/*
 * Runs as a low-priority worker that takes photos from the queue and reverse-geocodes their GPS
 * coordinates. It records the resulting country, region, city and district ids on the photo row
 * and moves the row to the GEOLOCATED state. parseLocation merges the candidate addresses into one
 * set of names and inserts each non-empty name into its table. The ids are chained: a region row
 * carries its country id, a city its region id, and a district its city id. A geocoder I/O failure
 * skips that photo and leaves its row unchanged; an interrupt while waiting ends the thread.
 */
package ru.pelraro.my.service.safe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.Location;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.util.DebugLog;

public class GeolocationThread extends PhotoSafeThread {
    private static final String TAG = "GeolocationThread";

    private Geocoder mGeocoder;

    public GeolocationThread(PhotoSafeService service) {
        super(service);

        if (mGeocoder == null) {
            mGeocoder = new Geocoder(mService);
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // take blocks until a photo arrives, so this loop runs until it is canceled or interrupted
        // rather than until the queue drains.
        while (!isCanceled) {
            SafePhoto data;
            try {
                data = mQueue.take();
                List<Address> addresses;
                // Up to 5 candidate addresses. Their fields are merged in parseLocation. No match
                // may come as null instead of an empty list.
                addresses = mGeocoder.getFromLocation(data.gpsLat, data.gpsLong, 5);
                data.location = parseLocation(addresses != null ? addresses : Collections.<Address>emptyList());

                ContentValues cv = new ContentValues();
                cv.put("city_id", data.location.cityId);
                cv.put("country_id", data.location.countryId);
                cv.put("region_id", data.location.regionId);
                cv.put("district_id", data.location.districtId);
                // The in-memory photo's state changes together with the row, and the row update
                // matches on dbId.
                data.state = SafePhoto.SafePhotoState.GEOLOCATED;
                cv.put("state", data.state.ordinal());

                MyWorldApp.getInstance().getContentResolver().update(MyContract.SafePhoto.CONTENT_URI, cv,
                        "safe_photo._id=?",
                        new String[]{Long.toString(data.dbId)});

            } catch (IOException e) {
                DebugLog.d(TAG, "Parse location failed", e);
            } catch (InterruptedException e1) {
                DebugLog.d(TAG, "Geolocation thread exiting", e1);
                return;
            }
        }
    }

    /**
     * Builds the location in two passes. The first keeps, for each address field, the first
     * non-empty value among the candidates. The second derives the city and district from those
     * merged values.
     */
    private Location parseLocation(List<Address> addr) {
        Location result = new Location();

        String country = "";
        String region = "";
        String city = "";
        String district = "";

        String COUNTRY = "";
        String REGION = "";
        String LOCALITY = "";
        String SUBADMINAREA = "";
        String SUBLOCALITY = "";
        String THOROUGHFARE = "";
        String SUBTHOROUGHFARE = "";
        String POSTCODE = "";

        for (Address a : addr) {
            // isEmpty treats null as empty, so a field that one address returns as null is filled
            // from a later address.
            if (TextUtils.isEmpty(COUNTRY)) {
                COUNTRY = a.getCountryName();
            }
            if (TextUtils.isEmpty(REGION)) {
                REGION = a.getAdminArea();
            }
            if (TextUtils.isEmpty(LOCALITY)) {
                LOCALITY = a.getLocality();
            }
            if (TextUtils.isEmpty(SUBADMINAREA)) {
                SUBADMINAREA = a.getSubAdminArea();
            }
            if (TextUtils.isEmpty(SUBLOCALITY)) {
                SUBLOCALITY = a.getSubLocality();
            }
            if (TextUtils.isEmpty(THOROUGHFARE)) {
                THOROUGHFARE = a.getThoroughfare();
            }
            if (TextUtils.isEmpty(SUBTHOROUGHFARE)) {
                SUBTHOROUGHFARE = a.getSubThoroughfare();
            }
            if (TextUtils.isEmpty(POSTCODE)) {
                POSTCODE = a.getPostalCode();
            }
        }

        for (Address a : addr) {
            String featurteName = a.getFeatureName();

            country = COUNTRY;
            region = REGION;

            // City falls back to the sub-locality when no candidate had a locality.
            if (TextUtils.isEmpty(LOCALITY)) {
                city = SUBLOCALITY;
            } else {
                city = LOCALITY;
            }

            // The district comes from the first candidate whose feature name starts with none of
            // the postcode, country, region, city, sub-admin area, thoroughfare or
            // sub-thoroughfare; breaking out of the labeled block skips only that candidate.
            feature:
            if (TextUtils.isEmpty(district) && featurteName != null) {

                if (!TextUtils.isEmpty(POSTCODE) && featurteName.startsWith(POSTCODE)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(COUNTRY) && featurteName.startsWith(COUNTRY)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(REGION) && featurteName.startsWith(REGION)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(city) && featurteName.startsWith(city)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(SUBADMINAREA) && featurteName.startsWith(SUBADMINAREA)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(THOROUGHFARE) && featurteName.startsWith(THOROUGHFARE)) {
                    break feature;
                }
                if (!TextUtils.isEmpty(SUBTHOROUGHFARE) && featurteName.startsWith(SUBTHOROUGHFARE)) {
                    break feature;
                }

                // cut the feature name before the first '|'
                int stopbyte = featurteName.indexOf('|');
                // A '|' at index 0 leaves the name whole; for "Center |x" the index is 7, and
                // substring(0, 6) keeps "Center".
                if (stopbyte > 0) {
                    featurteName = featurteName.substring(0, stopbyte - 1);
                }
                district = featurteName;
            }

        }

        // With no usable feature name, the district falls back to the street name, or to the
        // sub-thoroughfare when there is no street.
        if (TextUtils.isEmpty(district)) {
            district = TextUtils.isEmpty(THOROUGHFARE) ? SUBTHOROUGHFARE : THOROUGHFARE;
        }

        DebugLog.v(TAG,
                "GEOLOCATION RESULT: country: " + country + " region: " + region
                        + " city: " + city + " district: " + district);

        ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();

        // Each non-empty name is inserted and its id is read from the last path segment of the
        // returned Uri; an empty name gives id 1 instead. An empty address list therefore yields 1
        // for all four ids.
        if (!TextUtils.isEmpty(country)) {
            ContentValues cv = new ContentValues();
            cv.put("country_name", country);
            result.countryId = Long.parseLong(resolver.insert(MyContract.Country.CONTENT_URI, cv).getLastPathSegment());
        } else {
            result.countryId = 1L;
        }

        if (!TextUtils.isEmpty(region)) {
            ContentValues cv = new ContentValues();
            cv.put("country_id", Long.valueOf(result.countryId) );
            cv.put("region_name", region);
            result.regionId = Long.parseLong(resolver.insert(MyContract.Region.CONTENT_URI, cv).getLastPathSegment());
        } else {
            result.regionId = 1L;
        }

        if (!TextUtils.isEmpty(city)) {
            ContentValues cv = new ContentValues();
            cv.put("region_id", Long.valueOf(result.regionId) );
            cv.put("city_name", city);
            result.cityId = Long.parseLong(resolver.insert(MyContract.City.CONTENT_URI, cv).getLastPathSegment());
        } else {
            result.cityId = 1L;
        }

        if (!TextUtils.isEmpty(district)) {
            ContentValues cv = new ContentValues();
            cv.put("city_id", Long.valueOf(result.cityId));
            cv.put("district_name", district);
            result.districtId = Long.parseLong(resolver.insert(MyContract.District.CONTENT_URI, cv).getLastPathSegment());
        } else {
            result.districtId = 1L;
        }

        return result;
    }

}
