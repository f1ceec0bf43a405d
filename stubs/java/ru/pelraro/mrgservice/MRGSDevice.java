// Stand-in for the device facts of the maker's service SDK (ru.pelraro.mrgservice.MRGSDevice; the
// SDK's core is not here). Written for this project from its callers: the time zone and language
// of this device, never a test device, and an id made once for this install and kept in the SDK's
// preferences.
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class MRGSDevice {

    private static final MRGSDevice sInstance = new MRGSDevice();

    public static MRGSDevice instance() {
        return sInstance;
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public int getTestDevice() {
        return 0;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public synchronized String getOpenUDID() {
        SharedPreferences prefs = MRGService.getSharedPreferences("mrgservice.device");
        String id = prefs.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("udid", id).apply();
        }
        return id;
    }
}
