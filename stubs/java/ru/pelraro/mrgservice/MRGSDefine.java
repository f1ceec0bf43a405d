// Stand-in for the constants of the maker's service SDK (ru.pelraro.mrgservice.MRGSDefine; the
// SDK's core is not here). Written for this project from its caller, MRGSPushNotificationGrouping,
// which takes the key for its stored files from here. The SDK keeps that key from a reader; this
// stand-in holds a plain test value instead and shows it as it is.
package ru.pelraro.mrgservice;

public final class MRGSDefine {

    public static final String ENCRIPT_BUFFER = "test-storage-key";

    private MRGSDefine() {
    }

    public static String show_encript_string(String value) {
        return value;
    }
}
