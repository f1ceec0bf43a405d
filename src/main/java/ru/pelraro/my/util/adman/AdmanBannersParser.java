/*
 * Turns the "showcaseApps" appwall section of an AdAdapter into a list of AdBanner models. parse
 * must run before getAdApps, and each call replaces the stored list. Each banner copies its fields
 * from the appwall banner, is tagged with the section name, and gets a status icon URL from the
 * section's icon-status lookup.
 */
package ru.pelraro.my.util.adman;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.mytarget.core.AdAdapter;
import ru.pelraro.android.mytarget.core.models.IconStatus;
import ru.pelraro.android.mytarget.core.models.banners.AppwallBanner;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class AdmanBannersParser {
    private static final String TAG = AdmanBannersParser.class.getSimpleName();
    /**
     * Result of the last parse; null before any parse and after parsing a missing or empty
     * section.
     */
    private ArrayList<AdBanner> mAdApps;

    public void parse(AdAdapter adapter) {
        AppwallSection section = adapter.getAppwallSection("showcaseApps");

        mAdApps = parseSection("showcaseApps", section);
    }

    public ArrayList<AdBanner> getAdApps() {
        return mAdApps;
    }

    private ArrayList<AdBanner> parseSection(String sectionType, AppwallSection section) {
        // Remains null rather than an empty list when the section is missing or has no banners, so
        // callers must handle null.
        ArrayList<AdBanner> adBanners = null;

        if (section != null) {
            List<AppwallBanner> createdBanners = section.getBanners();
            if (createdBanners != null && !createdBanners.isEmpty()) {
                adBanners = new ArrayList<AdBanner>();
                obtainRandomKey();
                for (AppwallBanner model : section.getBanners()) {
                    AdBanner adBanner = parseBanner(model, section, sectionType);
                    adBanners.add(adBanner);
                }
            }
        }

        return adBanners;
    }

    /**
     * The section name stored on each banner is what AdmanStatsHelper later uses to group show and
     * click events.
     */
    private AdBanner parseBanner(AppwallBanner model, AppwallSection section, String sectionType) {
        AdBanner banner = new AdBanner();
        banner.setLink(model.getTrackingLink());
        banner.setName(model.getTitle());
        banner.setId(model.getId());
        banner.setSection(sectionType);
        banner.setSubItem(model.isSubItem());
        banner.setDescription(model.getDescription());
        banner.setStatus(model.getStatus());
        banner.setHasNotification(model.isHasNotification());
        // The icon URL is set only when the banner has an icon; otherwise the field keeps
        // AdBanner's default.
        if (model.getIcon() != null) {
            banner.setIconUrl(model.getIcon().getUrl());
        }

        // The status icon is looked up by the banner's status; the URL is copied only when both
        // the entry and its URL are non-null.
        IconStatus status = section.getIconStatus(model.getStatus());
        if (status != null) {
            if (status.getIconUrl() != null) {
                banner.setStatusIconUrl(status.getIconUrl());
            }
        }

        DebugLog.d(TAG, "Parsing banner: " + banner);
        return banner;
    }

    /**
     * Turns the stored avatar key into a query suffix: a null or empty key yields "", and key
     * "abc" yields "?randomKey=abc".
     */
    private String obtainRandomKey() {
        String randomKey = PrefUtils.getAvatarRandomKey();
        if (TextUtils.isEmpty(randomKey)) {
            randomKey = "";
        } else {
            randomKey = "?randomKey=" + randomKey;
        }

        return randomKey;
    }
}
