// Stand-in for the banner parser of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.parsers.rb.RBParserBanners; not here). Written for this
// project from its callers (RBParserSections, RBParserCommonObjects). Ads are not shown in this
// build: banners are not read, so every section stays empty and RBParserMain drops it ("no ad").
package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.VideoParams;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.Section;

final class RBParserBanners {

    private RBParserBanners() {
    }

    static void parseBanners(JSONArray banners, Section section, String url, Context context,
            ArrayList<String> bundles) {
        Tracer.d("banners not read (no ad): " + banners.length() + " in " + section.getName());
    }

    static void parseVideoBanners(JSONObject sections, InstreamAdSection section, String url,
            Context context, ArrayList<String> bundles, AdditionalData additionalDataFrom) {
        Tracer.d("video banners not read (no ad) in " + section.getName());
    }

    static void parseVideoBanner(VideoParams videoParams, VideoBanner banner, JSONObject json,
            String url, Context context) {
        Tracer.d("video banner not read (no ad): " + banner.getId());
    }
}
