// Stand-in for the custom parameters of the maker's ad SDK
// (ru.pelraro.android.adman.providers.CustomParamsDataProvider; not here). Written for this
// project from its caller (AdmanTracker), which adds them to the parameters of the install event.
// The stand-in holds no custom values, so it adds none.
package ru.pelraro.android.adman.providers;

import java.util.Map;

public class CustomParamsDataProvider {

    public void putDataTo(Map<String, String> data) {
    }
}
