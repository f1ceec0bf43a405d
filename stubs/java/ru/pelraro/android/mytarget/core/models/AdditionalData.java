// Stand-in for an ad to be loaded from another URL (a VAST wrapper or an "additionalData" entry)
// in the maker's ad SDK (ru.pelraro.android.mytarget.core.models; not here). Written for this
// project from its callers (VASTParser, the rb parsers): where its banners go and the stats that
// travel with them.
package ru.pelraro.android.mytarget.core.models;

import java.util.ArrayList;

public class AdditionalData {

    private String url;
    private int redirectsCount;
    private String sectionName;
    private int indexInSection;
    private final ArrayList<Stat> bannerStats = new ArrayList<Stat>();
    private final ArrayList<Stat> sectionStats = new ArrayList<Stat>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRedirectsCount() {
        return redirectsCount;
    }

    public void setRedirectsCount(int redirectsCount) {
        this.redirectsCount = redirectsCount;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getIndexInSection() {
        return indexInSection;
    }

    public void setIndexInSection(int indexInSection) {
        this.indexInSection = indexInSection;
    }

    public ArrayList<Stat> getBannerStats() {
        return bannerStats;
    }

    public void addBannerStat(Stat stat) {
        bannerStats.add(stat);
    }

    /** Stats for the banners this ad will bring (the wrapper's tracking). */
    public void addStats(ArrayList<Stat> stats) {
        bannerStats.addAll(stats);
    }

    public ArrayList<Stat> getSectionStats() {
        return sectionStats;
    }

    public void addSectionStat(Stat stat) {
        sectionStats.add(stat);
    }
}
