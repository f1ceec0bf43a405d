package ru.pelraro.my.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.block.BannerBlock;

/**
 * Decides which banners the user gets.
 * <ul>
 * <li>The local banner, which offers to choose the app language, is for users outside the home
 * country. The country comes from the geo service once (see UserFeedFragment) and is kept; the
 * banner stops for good once it was clicked or a language was chosen.</li>
 * <li>A configured feed or music banner is not shown when one of its apps is already installed,
 * nor after it has been seen its rate-limit number of times (0 means no limit).</li>
 * </ul>
 */
public final class LocalBannerUtil {

    private static final String PREFS_NAME = "local_banner";
    private static final String PREF_COUNTRY_CODE = "country_code";
    private static final String PREF_BANNER_CLICKED = "banner_clicked";
    private static final String PREF_SEEN_PREFIX = "seen_";

    /**
     * The home country's code as the geo service reports it (ISO 3166-1 numeric: Russia, 643).
     * Its users already get the app in their language.
     */
    private static final int HOME_COUNTRY_CODE = 643;

    private LocalBannerUtil() {
    }

    private static SharedPreferences getPrefs() {
        return MyWorldApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the country still has to be asked for: it is unknown and the banner may still show.
     */
    public static boolean isNeedLoadCountry() {
        SharedPreferences prefs = getPrefs();
        return !prefs.getBoolean(PREF_BANNER_CLICKED, false) && !prefs.contains(PREF_COUNTRY_CODE);
    }

    public static void saveCountryCode(int countryCode) {
        getPrefs().edit().putInt(PREF_COUNTRY_CODE, countryCode).apply();
    }

    /**
     * Called when the banner is clicked or the language is chosen: the local banner no longer
     * shows.
     */
    public static void setBannerClicked() {
        getPrefs().edit().putBoolean(PREF_BANNER_CLICKED, true).apply();
    }

    /**
     * Whether the local banner goes into the feed. 0 is the geo service's "unknown country".
     */
    public static boolean hasBannerForMe() {
        SharedPreferences prefs = getPrefs();
        if (prefs.getBoolean(PREF_BANNER_CLICKED, false)) {
            return false;
        }
        int countryCode = prefs.getInt(PREF_COUNTRY_CODE, 0);
        return countryCode != 0 && countryCode != HOME_COUNTRY_CODE;
    }

    public static boolean hasFeedBannerForMe(BannerBlock banner) {
        return isBannerForMe(banner);
    }

    public static boolean hasMusicBannerForMe(BannerBlock banner) {
        return isBannerForMe(banner);
    }

    /**
     * Counts one impression of the banner. A banner block counts once until its counted flag is
     * reset (UserFeedFragment does that each time it puts the banner into the feed).
     */
    public static void onFeedBannerSeen(BannerBlock banner) {
        if (banner == null || banner.isCounted()) {
            return;
        }
        banner.setCounted(true);
        String key = getSeenKey(banner);
        SharedPreferences prefs = getPrefs();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static boolean isBannerForMe(BannerBlock banner) {
        if (banner == null) {
            return false;
        }
        int rateLimit = banner.getRateLimit();
        if (rateLimit > 0 && getPrefs().getInt(getSeenKey(banner), 0) >= rateLimit) {
            return false;
        }
        String[] packages = banner.getPackages();
        if (packages != null) {
            PackageManager pm = MyWorldApp.getInstance().getPackageManager();
            for (String packageName : packages) {
                if (isInstalled(pm, packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Impressions are counted per banner, told apart by its image and link.
     */
    private static String getSeenKey(BannerBlock banner) {
        return PREF_SEEN_PREFIX + (banner.getImgUrl() + "|" + banner.getClickUrl()).hashCode();
    }
}
