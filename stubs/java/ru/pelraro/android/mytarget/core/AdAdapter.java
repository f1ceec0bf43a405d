// Stand-in for the ad loader of the maker's ad SDK (ru.pelraro.android.mytarget.core.AdAdapter;
// not here). Written for this project from its callers (AdmanBannersParser, AdmanStatsHelper).
// No ad network is reached: nothing is loaded, so it has no sections ("no ad").
package ru.pelraro.android.mytarget.core;

import ru.pelraro.android.mytarget.core.models.AdData;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.android.mytarget.core.models.sections.Section;

public final class AdAdapter {

    private static final AdAdapter INSTANCE = new AdAdapter();

    private final AdData db = new AdData(null);

    private AdAdapter() {
    }

    public static AdAdapter getInstance() {
        return INSTANCE;
    }

    public AdData getDB() {
        return db;
    }

    public AppwallSection getAppwallSection(String name) {
        Section section = db.getSection(name);
        return section instanceof AppwallSection ? (AppwallSection) section : null;
    }
}
