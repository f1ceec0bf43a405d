// Stand-in for the base of the outside SDKs wired by the maker's service SDK
// (ru.pelraro.mrgservice.MRGSExtSDK; the SDK's core is not here). Written for this project from
// its subclasses. The SDK's settings file that turns each one on is not here, so every one is
// off: isEnable() answers false and the subclasses do nothing.
package ru.pelraro.mrgservice;

import android.content.Context;

abstract class MRGSExtSDK {

    void init(Context context) {
        MRGSLog.v(getSdkName() + (isEnable() ? " enabled" : " disabled"));
    }

    protected abstract void setParam(String name, String val);

    abstract String getSdkName();

    boolean isEnable() {
        return false;
    }

    boolean isDebug() {
        return false;
    }
}
