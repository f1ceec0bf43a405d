/*
 * Static accessors that keep a feed filter link and its display name as strings in the preferences
 * returned by PrefUtils. Reads default to an empty string, and writes use commit(), which saves
 * synchronously.
 */
package ru.pelraro.my.util.prefs;

import ru.pelraro.my.util.PrefUtils;

public class FeedPrefs {

	public static String getFeedFilterLink() {
		return PrefUtils.getPref().getString("feed_filter", "");
	}

	public static void setFeedFilterLink(String feedFilter) {
		PrefUtils.getPref().edit().putString("feed_filter", feedFilter).commit();
	}

	public static String getFeedFilterName() {
		return PrefUtils.getPref().getString("feed_filter_name", "");
	}

	public static void setFeedFilterName(String feedFilterName) {
		PrefUtils.getPref().edit().putString("feed_filter_name", feedFilterName).commit();
	}
}
