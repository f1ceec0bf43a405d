// Stand-in for com.my.android.adman.providers.CustomParamsDataProvider (an ads SDK, not served by
// any registry here). Written for this project from its caller, the service SDK's MRGSAdman: holds
// the ids it is given.
package com.my.android.adman.providers;

public class CustomParamsDataProvider {

    private String mrgsAppId;
    private String mrgsId;
    private String mrgsUserId;

    public void setMrgsAppId(String mrgsAppId) {
        this.mrgsAppId = mrgsAppId;
    }

    public void setMrgsId(String mrgsId) {
        this.mrgsId = mrgsId;
    }

    public void setMrgsUserId(String mrgsUserId) {
        this.mrgsUserId = mrgsUserId;
    }
}
