/*
 * Fetches a text ad for one of three slots over HTTP with Volley and extracts the icon URL, link,
 * coloured title and a "new" marker from the response with regular expressions. It then hands an
 * AdBanner, or null, to the caller's listener. Good results are cached per URL, so loads within
 * the timeout are answered from memory without a request. The loader is a single lazily created
 * instance, so every caller shares that cache.
 */
package ru.pelraro.my.util.ads;

import android.graphics.Color;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;

public class RbBannerLoader {
    public static final String TAG = "RbBannerLoader";

    //slot ids: 143825 - feed, 143826 - menu, 143827 - bottom
    private static final String RB_BASE_URL = "https://ad.pelraro.ru/mobile/";
    private static final String SLOT_FEED = "143825";
    private static final String SLOT_MENU = "143826";
    private static final String SLOT_BOTTOM = "143827";

    /**
     * 3,600,000 ms; loadBanner uses a strict less-than, so a banner exactly this old is fetched
     * again.
     */
    private static final long CACHE_TIMEOUT_MS = 60 * 60 * 1000;//cache banner for 1 hour

    public static final int DEFAULT_FEED_POSITION = 0;

    private static final Pattern REGEX_URL = Pattern.compile("<a\\shref=\"([a-z]*://[^\"<]+)[\"<]");
    private static final Pattern REGEX_IMG_URL = Pattern.compile("<img\\ssrc=\"([a-z]*://[^\"<]+)[\"<]");
    /**
     * Group 1 is the colour value starting with "#", and group 2 is the text before </title>.
     */
    private static final Pattern REGEX_TITLE = Pattern.compile("<title\\scolor=\"(#.+)\">(.+)</title>");
    /**
     * Matches a self-closing new tag with or without whitespace before the slash.
     */
    private static final Pattern REGEX_NEW = Pattern.compile("<new\\s*/>");

    /**
     * Keyed by full request URL; it holds only banners that had both an icon and a link, and an
     * expired entry stays until a successful reload replaces it.
     */
    private Map<String, AdBanner> cachedBanners = new HashMap<>();

    private static RbBannerLoader instance;

    public static RbBannerLoader getInstance() {
        if (instance == null) {
            instance = new RbBannerLoader();
        }
        return instance;
    }

    private RbBannerLoader() {
    }

    /**
     * For example, SLOT_MENU gives the base URL followed by "143826/".
     */
    private String getUrl(String slot) {
        return RB_BASE_URL + slot + "/";
    }

    public void loadMenuBanner(RbBannerLoadListener listener) {
        loadBanner(getUrl(SLOT_MENU), listener);
    }

    public void loadFeedBanner(RbBannerLoadListener listener) {
        loadBanner(getUrl(SLOT_FEED), listener);
    }

    public void loadBottomBanner(RbBannerLoadListener listener) {
        loadBanner(getUrl(SLOT_BOTTOM), listener);
    }

    /**
     * A cached banner younger than the timeout is delivered at once on the calling thread;
     * otherwise a request is queued and the listener is called later from its response or error
     * handler.
     */
    private void loadBanner(String url, RbBannerLoadListener listener) {
        AdBanner banner = cachedBanners.get(url);
        if (banner != null && System.currentTimeMillis() - banner.getLoadTime() < CACHE_TIMEOUT_MS) {
            listener.onLoadCompleted(banner);
        } else {
            VolleySingleton.getRequestQueue().add(new RbBannerRequest(url, listener));
        }
    }

    /**
     * Inner rather than static, so its handlers can write into this loader's cachedBanners.
     */
    private class RbBannerRequest extends StringRequest {
        RbBannerLoadListener listener;

        public RbBannerRequest(final String url, final RbBannerLoadListener listener) {
            super(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String content) {
                    DebugLog.v(TAG, "loaded rb " + url + " banner: " + content);
                    AdBanner banner = new AdBanner();
                    // Each pattern uses find(), so only its first match in the response counts,
                    // and HTML entities in URLs are decoded, for example "&amp;" becomes "&".
                    Matcher matcher = REGEX_IMG_URL.matcher(content);
                    if (matcher.find()) {
                        banner.setIconUrl(StringEscapeUtils.unescapeHtml4(matcher.group(1)));
                    }
                    matcher = REGEX_URL.matcher(content);
                    if (matcher.find()) {
                        banner.setLink(StringEscapeUtils.unescapeHtml4(matcher.group(1)));
                    }
                    matcher = REGEX_TITLE.matcher(content);
                    if (matcher.find()) {
                        // An unknown colour makes parseColor throw, which leaves the text colour
                        // unset while the title is still kept.
                        try {
                            int color = Color.parseColor(matcher.group(1));
                            banner.setTextColor(color);
                        } catch (IllegalArgumentException e) {
                            //ignore
                        }
                        banner.setName(matcher.group(2));
                    }
                    matcher = REGEX_NEW.matcher(content);
                    if (matcher.find()) {
                        banner.setNew(true);
                    }
                    // A banner needs both an icon URL and a link; without either the listener gets
                    // null and nothing is cached, so the next load requests again.
                    if (!TextUtils.isEmpty(banner.getIconUrl()) && !TextUtils.isEmpty(banner.getLink())) {
                        banner.setLoadTime(System.currentTimeMillis());
                        cachedBanners.put(url, banner);
                        listener.onLoadCompleted(banner);
                        DebugLog.d(TAG, "RbBanner " + url + " loaded: " + banner);
                    } else {
                        listener.onLoadCompleted(null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DebugLog.e(TAG, "load failed: " + url + " error: " + error.getMessage());
                    // Failures also report null, so listeners must handle null from both the error
                    // and the response path.
                    listener.onLoadCompleted(null);
                }
            });
            this.listener = listener;
        }
    }

    /**
     * Receives the loaded banner, or null when the request failed or the response lacked an icon
     * or link.
     */
    public interface RbBannerLoadListener {
        void onLoadCompleted(AdBanner banner);
    }
}
