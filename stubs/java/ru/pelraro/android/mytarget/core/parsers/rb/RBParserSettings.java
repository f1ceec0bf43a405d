// Stand-in for the section settings parser of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.parsers.rb.RBParserSettings; not here). Written for this
// project from its caller (RBParserSections). Ads are not shown in this build, so the settings of
// a section are not read and keep their defaults.
package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.android.mytarget.core.models.sections.FullscreenSection;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.Section;

final class RBParserSettings {

    private RBParserSettings() {
    }

    static void parseSettingsObject(JSONObject settings, Section section, String url, Context context) {
        Tracer.d("settings not read: " + section.getName());
    }

    static void parseAppwallSettingsObject(JSONObject settings, AppwallSection section, String url,
            Context context) {
        Tracer.d("app wall settings not read: " + section.getName());
    }

    static void parseFullscreenSettingsObject(JSONObject settings, FullscreenSection section, String url,
            Context context) {
        Tracer.d("full-screen settings not read: " + section.getName());
    }

    static void parseInstreamSettings(JSONObject settings, InstreamAdSection section, String url,
            Context context) {
        Tracer.d("in-video settings not read: " + section.getName());
    }
}
