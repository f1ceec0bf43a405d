/*
 * Reports appwall impressions and clicks for banners the app has shown. bannerCreated records the
 * matching native banner by id, setViewOpened(true) reports every recorded banner as shown, and
 * bannerClicked reports a click only for a recorded banner, so bannerCreated must run for an item
 * first.
 */
package ru.pelraro.my.util.ads;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.HashMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.util.DebugLog;

public class AppwallHelper {
    private static final String TAG = "AppwallHelper";

    /**
     * Keyed by banner id, so recording the same banner twice keeps one entry.
     */
    private HashMap<String, NativeAppwallBanner> createdBanners = new HashMap<>();

    public void setViewOpened(boolean opened) {
        if (opened) {
            MyWorldApp.getInstance().getAppwall().handleBannersShow(new ArrayList<>(createdBanners.values()));
            DebugLog.v(TAG, "send banners show event");
        }
    }

    public void bannerCreated(AdBanner banner) {
        for (NativeAppwallBanner appwallBanner : MyWorldApp.getInstance().getAppwall().getBanners()) {
            // Scans all appwall banners; an id with no match records nothing.
            if (appwallBanner.getId().equals(banner.getId())) {
                createdBanners.put(banner.getId(), appwallBanner);
            }
        }
    }

    public void bannerClicked(AdBanner banner) {
        NativeAppwallBanner appwallBanner = createdBanners.get(banner.getId());
        if (appwallBanner != null) {
            MyWorldApp.getInstance().getAppwall().handleBannerClick(appwallBanner);
            DebugLog.v(TAG, "send banner click: " + appwallBanner);
        }
    }
}
