/*
 * Converts native appwall banners into AdBanner models, one per input in the same order, copying
 * text fields and flags directly and mapping isBanner() onto the show-description flag.
 */
package ru.pelraro.my.util.ads;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.util.DebugLog;

public class AppwallBannersParser {
    private static final String TAG = "AppwallBannersParser";

    /**
     * Returns a new list, so an empty input gives an empty list and callers may modify the result
     * freely.
     */
    public static ArrayList<AdBanner> parse(List<NativeAppwallBanner> banners) {
        ArrayList<AdBanner> parsed = new ArrayList<>();
        AdBanner banner;
        for (NativeAppwallBanner appwallBanner : banners) {
            banner = new AdBanner();
            banner.setName(appwallBanner.getTitle());
            banner.setId(appwallBanner.getId());
            banner.setSubItem(appwallBanner.isSubItem());
            banner.setDescription(appwallBanner.getDescription());
            banner.setStatus(appwallBanner.getStatus());
            banner.setHasNotification(appwallBanner.isHasNotification());
            banner.setShowDescription(appwallBanner.isBanner());
            // Icons may be absent; these checks leave the icon URL fields unset rather than
            // reading a missing image.
            if (appwallBanner.getCrossNotifIcon() != null) {
                banner.setCrossNotifIcon(appwallBanner.getCrossNotifIcon().getUrl());
            }
            if (appwallBanner.getIcon() != null) {
                banner.setIconUrl(appwallBanner.getIcon().getUrl());
            }
            DebugLog.v(TAG, "parsed banner: " + banner);
            parsed.add(banner);
        }
        return parsed;
    }
}
