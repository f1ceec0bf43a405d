// Stand-in for the section base class of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.sections; not here). Written for this project from its
// callers (the parsers): a named place for banners, and the ads still to be loaded into it.
package ru.pelraro.android.mytarget.core.models.sections;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.banners.Banner;

public abstract class Section {

    private final String name;
    private final int index;
    private String infoUrl;
    protected final ArrayList<Banner> banners = new ArrayList<Banner>();
    private final ArrayList<AdditionalData> additionalDatas = new ArrayList<AdditionalData>();

    protected Section(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getBannersCount() {
        return banners.size();
    }

    public ArrayList<AdditionalData> getAdditionalDatas() {
        return additionalDatas;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }
}
