// Stand-in for one ad answer of the maker's ad SDK (ru.pelraro.android.mytarget.core.models; not
// here). Written for this project from its callers (RBParserMain, VASTParser, AdAdapter,
// AdmanStatsHelper): the URL it came from, its sections by name, and the show and click events of
// its banners. No host is reached: the events are only logged.
package ru.pelraro.android.mytarget.core.models;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.models.sections.Section;

public class AdData {

    private final String url;
    private final Map<String, Section> sections = new LinkedHashMap<String, Section>();
    private String html;
    private JSONObject rawData;

    public AdData(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public Section getSection(String name) {
        return sections.get(name);
    }

    public void addSection(Section section) {
        sections.put(section.getName(), section);
    }

    public void adShowsHandler(String[] bannerIds, String sectionName, Context context) {
        Tracer.d("shows (not sent) in " + sectionName + ": " + TextUtils.join(",", bannerIds));
    }

    public void adClickHandler(String bannerId, String sectionName, Context context) {
        Tracer.d("click (not sent) in " + sectionName + ": " + bannerId);
    }
}
