/*
 * Connects an optional tracking library to the service purely through reflection, so the app
 * builds without that library. init runs only when the SDK is enabled and setParam has supplied
 * "appId". It fills reflective wrappers for the library's custom-params provider and tracker
 * params with the app id, device id and user id, then calls the static setDebugMode and
 * initDefaultTracker. onReceive, onStart and onStop forward campaign broadcasts and activity start
 * and stop to the library when enabled.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MRGSMyTracker extends MRGSExtSDK {

    /**
     * The library's classes are named by string, and every use goes through MRGSReflection, so
     * nothing here links against them at compile time.
     */
    private static final String MY_TRACKER_CLASS = "ru.pelraro.android.mytracker.MyTracker";
    private static final String TRACKER_PARAMS_CLASS = "ru.pelraro.android.mytracker.TrackerParams";
    private static final String CUSTOM_PARAMS_DATA_PROVIDER_CLASS = "ru.pelraro.android.mytracker.providers.CustomParamsDataProvider";
    private static final String MR_CUSTOM_PARAMS_DATA_PROVIDER_CLASS = "ru.pelraro.android.mytracker.providers.MRCustomParamsDataProvider";

    private static final String CAMPAIGN_RECEIVER_CLASS = "ru.pelraro.android.mytracker.campaign.CampaignReceiver";


    /**
     * Set only through setParam with name "appId"; all other parameter names are ignored.
     */
    private String mAppId;

    @Override
    void init(Context context) {
        super.init(context);

        if (isEnable()) {

            // A missing app id is only logged, while a missing library with the SDK enabled
            // throws.
            if (mAppId != null && mAppId.length() > 0) {

                if (MRGSReflection.isClassExists(MY_TRACKER_CLASS)) {
                    try {
                        _MRCustomParamsDataProvider customParams = new _MRCustomParamsDataProvider();

                        customParams.setMrgsAppId(MRGSApplication.instance().getAppId());
                        customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());
                        // The ids are read at the moment init runs and passed to the provider
                        // then.
                        customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

                        _TrackerParams params = new _TrackerParams();

                        params.setTrackingLaunchEnabled(true);
                        params.setCustomParams(customParams);
                        params.setMyCom(true);

                        // Debug mode is set before the default tracker is initialized.
                        MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "setDebugMode", new Class[]{boolean.class}, isDebug());
                        // The parameter types are looked up by class name, and the underlying
                        // object is passed instead of the wrapper because the library expects its
                        // own type.
                        MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "initDefaultTracker", new Class[]{String.class, MRGSReflection.ReflectionCache.getClass(TRACKER_PARAMS_CLASS), Context.class}, mAppId, params.mInstance.getOriginalInstance(), context);
                    } catch (Exception e) {
                        // Any reflection failure during setup is logged here and not rethrown.
                        MRGSLog.error("Fail to initialize MyTracker", e);
                    }
                } else {

                    throw new RuntimeException("MyTracker is enabled in MRGService.xml but JAR-library does not included");
                }
            } else {
                MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
            }
        }
    }

    @Override
    protected void setParam(String name, String val) {
        if ("appId".equals(name)) {
            mAppId = val;
        }
    }

    @Override
    String getSdkName() {
        return "MyTracker";
    }

    @Override
    boolean isEnable() {
        boolean result = false;

        // Besides the base setting, the device must run API level 9 or higher.
        boolean isApiSuitable = Build.VERSION.SDK_INT >= 9;

        if (super.isEnable())
            if (isApiSuitable) {
                result = true;
            }

        return result;
    }

    void onReceive(Context context, Intent intent) {
        if (isEnable()) {
            // A new receiver object is created for each broadcast and given the same context and
            // intent.
            MRGSReflection.Instance tracker = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
            tracker.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
        }
    }

    void onStart(Activity activity) {
        if (isEnable()) {
            MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "onStartActivity", new Class[]{Activity.class}, activity);
        }
    }

    void onStop(Activity activity) {
        if (isEnable()) {
            MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "onStopActivity", new Class[]{Activity.class}, activity);
        }
    }

    /**
     * Wraps a reflectively created params object; each setter calls the library method of the same
     * name.
     */
    private static class _TrackerParams {
        private final MRGSReflection.Instance mInstance;

        _TrackerParams() {
            mInstance = MRGSReflection.createInstance(TRACKER_PARAMS_CLASS);
        }

        void setTrackingLaunchEnabled(boolean enable) {
            mInstance.invokeMethod("setTrackingLaunchEnabled", new Class[]{boolean.class}, enable);
        }

        void setCustomParams(_MRCustomParamsDataProvider params) {
            try {
                // The lookup uses the base provider class, which is the parameter type
                // setCustomParams is searched for with, while the object passed is the subclass
                // instance.
                Class<?> CUSTOM_PARAMS_DATA_PROVIDER = MRGSReflection.ReflectionCache.getClass(CUSTOM_PARAMS_DATA_PROVIDER_CLASS);
                mInstance.invokeMethod("setCustomParams", new Class[]{CUSTOM_PARAMS_DATA_PROVIDER}, params.mInstance.getOriginalInstance());
            } catch (ClassNotFoundException e) {
                MRGSLog.error("Fail to set custom params for myTracker", e);
                // A missing class is rethrown only when MRGSReflection.THROW_EXCEPTIONS is set;
                // otherwise the params object is left without custom params.
                if (MRGSReflection.THROW_EXCEPTIONS) {
                    throw new RuntimeException(e);
                }
            }
        }

        void setMyCom(boolean myCom) {
            mInstance.invokeMethod("setMyCom", new Class[]{boolean.class}, myCom);
        }
    }

    private static class _MRCustomParamsDataProvider {
        private final MRGSReflection.Instance mInstance;

        _MRCustomParamsDataProvider() {
            mInstance = MRGSReflection.createInstance(MR_CUSTOM_PARAMS_DATA_PROVIDER_CLASS);
        }

        void setMrgsAppId(String appId) {
            mInstance.invokeMethod("setMrgsAppId", new Class[]{String.class}, appId);
        }

        void setMrgsUserId(String userId) {
            mInstance.invokeMethod("setMrgsUserId", new Class[]{String.class}, userId);
        }

        void setMrgsId(String id) {
            mInstance.invokeMethod("setMrgsId", new Class[]{String.class}, id);
        }
    }
}
