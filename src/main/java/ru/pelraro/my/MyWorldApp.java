package ru.pelraro.my;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.my.target.nativeads.NativeAppwallAd;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.PluralsHelper;

/**
 * Application object. Most of the code reaches the application context through getInstance(), so
 * the instance is set before anything else in onCreate.
 */
public class MyWorldApp extends Application {

    /**
     * Channel every notification of the app is posted to.
     */
    public static final String NOTIFICATION_CHANNEL_GENERAL = "notification_general";

    /**
     * Ad slot of the "recommended apps" block of the side menu.
     */
    private static final int APPWALL_SLOT_ID = 15671;

    private static MyWorldApp sInstance;

    /**
     * Set when feed content changed elsewhere (an event was deleted or an author blocked); the
     * feed reloads on its next resume and clears the flag.
     */
    public boolean forceRefreshPage;

    private NativeAppwallAd mAppwall;

    public static MyWorldApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        DeviceMetrics.init(this);
        PluralsHelper.getInstance().init(this);
        MyWorldServerManager.getInstance().init(this);
        createNotificationChannel();

        // The menu reads the banners whenever it is opened, so the wall is loaded once per process.
        mAppwall = new NativeAppwallAd(APPWALL_SLOT_ID, this);
        mAppwall.load();
    }

    public NativeAppwallAd getAppwall() {
        return mAppwall;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_GENERAL,
                    getString(R.string.notification_channel_general),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
