package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.async.Sender;
import ru.pelraro.android.mytarget.core.enums.Sections;
import ru.pelraro.android.mytarget.core.factories.SectionsFactory;
import ru.pelraro.android.mytarget.core.models.AdData;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.sections.Section;

public class RBParserMain {
	public static final int VERSION = 2;

	private RBParserMain() {
	}

	/**
	 * Accepts only versions whose part before the first dot equals VERSION, e.g. "2.1". A bare
	 * "2", a leading dot, a non-numeric major part or a missing key all give false.
	 */
	public static boolean checkVersion(final JSONObject json) {
		try {
			final String version = json.getString("version");
			Tracer.d("json version: " + version);
			final int index = version.indexOf(".");
			if (index > 0) {
				final String s = version.substring(0, index);
				try {
					final int v = Integer.parseInt(s, 10);
					if (v == VERSION) {
						return true;
					}
				} catch (final NumberFormatException e) {
				}
			}
		} catch (final JSONException e) {
		}
		return false;
	}

	public static void parse(final JSONObject json, final AdData db, final ArrayList<String> formats,
			final ArrayList<String> bundles, final Context context, final AdditionalData additionalDataFrom)
			throws JSONException {

		// The wrapper is taken out before the raw data is stored, so the raw JSON no longer
		// contains it.
		if (json.has("html_wrapper")) {
			db.setHtml(json.getString("html_wrapper"));
			json.remove("html_wrapper");
		}
		db.setRawData(json);

		final JSONArray names = json.names();
		if (names != null) {
			final int ln = names.length();
			final int fSize = formats.size();
			for (int i = 0; i < ln; i++) {
				final String name = names.getString(i);
				// Keys that are not known section types are neither parsed nor removed.
				if (Sections.getSectionType(name) != null) {
					boolean acceptable = true;
					// An empty formats list accepts every known section type.
					if (fSize > 0) {
						acceptable = formats.contains(name);
					}

					if (acceptable) {
						final JSONObject sectionJSON = json.getJSONObject(name);
						// Stays -1 when the index is absent or not an integer.
						int index = -1;
						if (sectionJSON.has("index")) {
							try {
								index = sectionJSON.getInt("index");
							} catch (final JSONException e) {
								final String msg = "Section parse error: invalid index value, section name: " + name;
								Tracer.d(msg + " message: " + e.getMessage());
								Sender.addMessage(msg, RBParserMain.class.getName(), 40, e.getClass()
										.getSimpleName(), db.getUrl(), context);
							}
						}
						// An existing section is reused, so parsing again merges into it.
						Section section = db.getSection(name);
						if (section == null) {
							section = SectionsFactory.getSection(name, index);
						}
						RBParserSections.parseSectionObject(section, sectionJSON, db.getUrl(), bundles, context,
								additionalDataFrom);
						// Sections left with neither banners nor additional data are dropped from
						// the JSON as well as from db.
						if (section != null && (section.getBannersCount() > 0 || !section.getAdditionalDatas().isEmpty())) {
							db.addSection(section);
						} else {
							json.remove(name);
						}
					} else {
						json.remove(name);
					}
				}
			}
		}
	}
}
