// Stand-in for the application settings of the maker's service SDK
// (ru.pelraro.mrgservice.MRGSApplication; the SDK's core is not here). Written for this project
// from its callers. The SDK is never set up with an app id, so it stays empty.
package ru.pelraro.mrgservice;

public final class MRGSApplication {

    private static final MRGSApplication sInstance = new MRGSApplication();

    String _appId = "";

    public static MRGSApplication instance() {
        return sInstance;
    }

    public String getAppId() {
        return _appId;
    }
}
