// Stand-in for the install tracker that the maker's service SDK hands out from
// MRGService.getAppFly() (its core is not here; the class name is this project's). Written for this
// project from its caller, MRGSPackageRemoveReceiver. Off like every outside SDK here: a removed
// package is only logged.
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;

class MRGSAppFly extends MRGSExtSDK {

    void onPackageRemove(Context context, Intent intent) {
        MRGSLog.v("package removed: " + intent.getData());
    }

    @Override
    protected void setParam(String name, String val) {
    }

    @Override
    String getSdkName() {
        return "AppFly";
    }
}
