// Stand-in for the device data of the maker's ad SDK
// (ru.pelraro.android.adman.providers.FingerprintDataProvider; not here). Written for this
// project from its callers (AdRequest, EventRequest): it collects plain system values (OS,
// version, maker, model, app package, language) for the request parameters, nothing that
// identifies the user or the device.
package ru.pelraro.android.adman.providers;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.android.adman.net.Request;

public final class FingerprintDataProvider {

    private static final FingerprintDataProvider INSTANCE = new FingerprintDataProvider();

    private final Map<String, String> data = new HashMap<String, String>();

    private FingerprintDataProvider() {
    }

    public static FingerprintDataProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void collectData(Context context) {
        data.put(Request.OS, "Android");
        data.put(Request.OSVER, Build.VERSION.RELEASE);
        data.put(Request.MANUFACTURE, Build.MANUFACTURER);
        data.put(Request.DEVICE, Build.MODEL);
        data.put(Request.APP, context.getPackageName());
        data.put(Request.LANG, Locale.getDefault().getLanguage());
    }

    public synchronized void putDataTo(Map<String, String> to) {
        to.putAll(data);
    }
}
