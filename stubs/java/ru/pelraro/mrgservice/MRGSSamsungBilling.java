// Stand-in for the Samsung store billing of the maker's service SDK
// (ru.pelraro.mrgservice.MRGSSamsungBilling; the SDK's core is not here). Written for this project
// from its callers: keeps the settings they give it. No store is reached and nothing is bought.
package ru.pelraro.mrgservice;

public final class MRGSSamsungBilling {

    private static String sDefaultGroupId = "";
    private static int sMode = 0;

    private MRGSSamsungBilling() {
    }

    public static void setDefaultGroupId(String groupId) {
        sDefaultGroupId = groupId;
    }

    public static String getDefaultGroupId() {
        return sDefaultGroupId;
    }

    public static void setMode(int mode) {
        sMode = mode;
    }
}
