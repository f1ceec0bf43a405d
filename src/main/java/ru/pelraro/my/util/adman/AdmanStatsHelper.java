/*
 * Records which ad banners have been created and which show events were sent, grouped by section,
 * and reports shows and clicks to the AdAdapter's DB handlers. Shows are sent only while the view
 * is marked open: bannerCreated sends at once when it is open, and setViewOpened(true) sends again
 * for every recorded banner in every section. Both maps go from section name to banner ids, and
 * sentShows stops a second show for the same id while the view stays open.
 */
package ru.pelraro.my.util.adman;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.android.mytarget.core.AdAdapter;
import ru.pelraro.my.remote.model.AdBanner;

public class AdmanStatsHelper {
    private static final String TAG = AdmanStatsHelper.class.getSimpleName();

    /**
     * False until setViewOpened(true) is called.
     */
    private boolean isViewOpened;
    /**
     * Ids of every banner passed to bannerCreated, by section; never cleared, so each opening
     * reports them all again.
     */
    private Map<String, Set<String>> createdBanners;
    /**
     * Ids whose show was sent since the last opening, by section.
     */
    private Map<String, Set<String>> sentShows;

    public AdmanStatsHelper() {
        createdBanners = new HashMap<String, Set<String>>();
        sentShows = new HashMap<String, Set<String>>();
    }

    public void setViewOpened(boolean opened, Context context) {
        isViewOpened = opened;

        // Opening clears and refills each section's sent set, so every recorded banner is reported
        // once per opening; closing only flips the flag.
        if (isViewOpened) {
            for (String section : createdBanners.keySet()) {
                Set<String> banners = createdBanners.get(section);

                if (banners != null) {
                    Set<String> sent = sentShows.get(section);
                    if (sent == null) {
                        sent = new HashSet<String>();
                        sentShows.put(section, sent);
                    } else {
                        sent.clear();
                    }

                    for (String id : banners) {
                        sendShowsEvent(id, section, context);
                        sent.add(id);
                    }
                }
            }
        }
    }

    public void bannerCreated(AdBanner banner, Context context) {
        String id = banner.getId();

        // A banner with a null or empty id is neither recorded nor reported.
        if (!TextUtils.isEmpty(id)) {
            Set<String> banners = createdBanners.get(banner.getSection());

            if (banners == null) {
                banners = new HashSet<String>();
                createdBanners.put(banner.getSection(), banners);
            }
            banners.add(id);

            Set<String> sentSection = sentShows.get(banner.getSection());
            if (sentSection == null) {
                sentSection = new HashSet<String>();
                sentShows.put(banner.getSection(), sentSection);
            }
            // While closed, the add is skipped, so the id is reported at the next opening; while
            // open, add returns false for a repeated id, so a banner created twice is reported
            // once.
            if (isViewOpened && (sentSection.add(id))) {
                sendShowsEvent(id, banner.getSection(), context);
            }
        }
    }

    /**
     * Clicks are sent whether or not the view is open, with no deduplication.
     */
    public void bannerClicked(AdBanner banner, Context context) {
        sendClickEvent(banner.getId(), banner.getSection(), context);
    }

    private void sendShowsEvent(String id, String section, Context context) {
        // Each show is sent on its own as a one-element id array.
        AdAdapter.getInstance().getDB().adShowsHandler(new String[]{id}, section, context);
    }

    private void sendClickEvent(String id, String section, Context context) {
        AdAdapter.getInstance().getDB().adClickHandler(id, section, context);
    }

}
