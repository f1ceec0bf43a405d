/*
 * Adds size, crop and single-frame query parameters to an image URL, skipping any that are already
 * present. It returns null for a null URL.
 */
package ru.pelraro.my.remote.util;

public class FiledUtil {

	private static final String PARAM_MW = "&mw=";
	private static final String PARAM_MH = "&mh=";
	private static final String PARAM_CROPED = "&croped=1";
	private static final String PARAM_MAX_FRAMES = "&max_frames=1";

	public static String buildFiledUrl(String url, int mw, int mh, boolean croped) {
		if (url == null) {
			return null;
		}

		// For example, img?id=1 with 100, 50 and true becomes
		// img?id=1&mw=100&mh=50&croped=1&max_frames=1, and running it again on that result changes
		// nothing.
		StringBuilder urlBuilder = new StringBuilder(url);
		if (!(urlBuilder.indexOf(PARAM_MW) >= 0)) {
			urlBuilder.append(PARAM_MW);
			urlBuilder.append(mw);
		}
		if (!(urlBuilder.indexOf(PARAM_MH) >= 0)) {
			urlBuilder.append(PARAM_MH);
			urlBuilder.append(mh);
		}
		if (croped && !(urlBuilder.indexOf(PARAM_CROPED) >= 0)) {
			urlBuilder.append(PARAM_CROPED);
		}
		// force only 1 frame
		if (!(urlBuilder.indexOf(PARAM_MAX_FRAMES) >= 0)) {
			urlBuilder.append(PARAM_MAX_FRAMES);
		}
		return urlBuilder.toString();
	}

}
