// Stand-in for the users of the maker's service SDK (ru.pelraro.mrgservice.MRGSUsers; the SDK's
// core is not here). Written for this project from its callers. No user is ever signed in to the
// SDK: there is no current user, and the current user id is empty.
package ru.pelraro.mrgservice;

public final class MRGSUsers {

    private static final MRGSUsers sInstance = new MRGSUsers();

    public static MRGSUsers instance() {
        return sInstance;
    }

    public MRGSMap getCurrentUser() {
        return null;
    }

    public String getCurrentUserId() {
        return "";
    }
}
