/*
 * Takes a snapshot of app version, locale, time zone offset and device name when constructed.
 * getJson serialises those, plus OS and build details and a device id, into a JSON string. Build
 * fields and the device id are read at each getJson call; the other values are read once in the
 * constructor.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;

public class DeviceInfo {

    private final String mDeviceName;
    private final String mAppVersion;
    private final String mLanguage;
    private final String mCountry;
    private final String mTimezone;

    public DeviceInfo() {
        // Package name and version code are joined with no separator between them.
        mAppVersion = MyWorldApp.getInstance().getPackageName() + VersionUtils.getVersionCode();
        Configuration configuration = MyWorldApp.getInstance().getResources().getConfiguration();
        Locale locale = configuration.locale;
        mLanguage = locale.getLanguage() + "_" + locale.getCountry();
        mCountry = locale.getCountry();
        mTimezone = getTimeZone();
        mDeviceName = getDeviceName();
    }

    /**
     * The Calendar's GMT zone does not shape the output: the formatter uses its own default time
     * zone, so ZZZZ renders the default zone's offset for the current instant.
     */
    public String getTimeZone() {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date mGMTDate = mCalendar.getTime();
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("ZZZZ");
        return mSimpleDateFormat.format(mGMTDate);
    }

    /**
     * @return locale for current device in format "{@code language_country}".
     */
    public String getLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Avoids repeating the maker when the model string already starts with it, and the check is
     * case-sensitive. Example: maker Foo with model Foo X1 gives Foo X1, and model X1 gives Foo X1
     * too.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            //CHECKSTYLE:OFF
            return model;
        } else {
            return manufacturer + " " + model;
            //CHECKSTYLE:ON
        }
    }

    public String getJson() {
        JSONObject mJsonObject = new JSONObject();
        // If a put throws, the keys added before it stay and the partial object is still
        // serialised and returned.
        try {
            mJsonObject.put("os", "Android");
            mJsonObject.put("os_version", Build.VERSION.RELEASE);
            mJsonObject.put("version", mAppVersion);
            mJsonObject.put("vendor", Build.MANUFACTURER);
            mJsonObject.put("model", Build.MODEL);
            mJsonObject.put("type", "Smartphone");
            mJsonObject.put("country", mCountry);
            mJsonObject.put("language", mLanguage);
            mJsonObject.put("timezone", mTimezone);
            mJsonObject.put("device_name", mDeviceName);
            String deviceId = Utils.getDeviceId(MyWorldApp.getInstance());
            mJsonObject.put("id", deviceId);
        } catch (JSONException e) {
            // unexpected
            e.printStackTrace();
        }
        String jsonString = mJsonObject.toString();
        return jsonString;
    }
}
