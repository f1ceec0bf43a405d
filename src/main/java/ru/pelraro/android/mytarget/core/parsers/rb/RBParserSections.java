package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.async.Sender;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.android.mytarget.core.models.sections.FullscreenSection;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.Section;

public class RBParserSections {
	
	/**
	 * Settings are parsed first, then banners, then the instream parts. Type-specific settings are
	 * applied on top of the common ones.
	 */
	static void parseSectionObject(final Section section, final JSONObject sectionJSON, final String url,
			final ArrayList<String> bundles, final Context context, final AdditionalData additionalDataFrom)
			throws JSONException {
		if (sectionJSON.has("settings")) {
			final JSONObject settings = sectionJSON.getJSONObject("settings");
			RBParserSettings.parseSettingsObject(settings, section, url, context);
			if (section instanceof AppwallSection) {
				RBParserSettings.parseAppwallSettingsObject(settings, (AppwallSection) section, url, context);
			}
			
			if (section instanceof FullscreenSection) {
				RBParserSettings.parseFullscreenSettingsObject(settings, (FullscreenSection) section, url, context);
			}
		}
		
		if (sectionJSON.has("banners")) {
			final JSONArray banners = sectionJSON.getJSONArray("banners");
			RBParserBanners.parseBanners(banners, section, url, context, bundles);
		}
		
		// Instream sections also read their own settings and nested "sections" object, after the
		// regular banners.
		if (section instanceof InstreamAdSection) {
			parseInstreamAdSection(sectionJSON, (InstreamAdSection) section, url, context, bundles, additionalDataFrom);
		}
		
		// A malformed debug block is ignored and does not affect the rest of the section.
		if (sectionJSON.has("debug")) {
			try {
				final JSONObject debug = sectionJSON.getJSONObject("debug");
				if (debug.has("url")) {
					section.setInfoUrl(debug.getString("url"));
				}
			} catch (JSONException e) { }
		}
		
	}
	
	/**
	 * Any exception is logged and reported with the field being read, then swallowed. If settings
	 * fail, the nested sections are not parsed.
	 */
	static void parseInstreamAdSection(final JSONObject json, final InstreamAdSection instreamAdSection,
			final String url, final Context context, final ArrayList<String> bundles,
			final AdditionalData additionalDataFrom) {
		String field = null;
		try {
			field = "settings";
			if (json.has(field)) {
				final JSONObject settings = json.getJSONObject(field);
				RBParserSettings.parseInstreamSettings(settings, instreamAdSection, url, context);
			}
			
			field = "sections";
			if (json.has(field)) {
				final JSONObject banners = json.getJSONObject(field);
				RBParserBanners.parseVideoBanners(banners, instreamAdSection, url, context, bundles, additionalDataFrom);
			}
		} catch (Exception ex) {
			String msg = "Instream section parse error";
			msg += " field:" + field;
			Tracer.d(msg + " message: " + ex.getMessage());
			Sender.addMessage(msg, RBParserMain.class.getName(), 30, ex.getClass().getSimpleName(), url,
					context);
		}
	}
}
