// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, not served by
// any registry here). Written for this project from its callers: hands out this install's push
// token. No push service is reached; the token is a plain test value made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = "test-push-token-" + UUID.randomUUID();
        }
        return mToken;
    }
}
