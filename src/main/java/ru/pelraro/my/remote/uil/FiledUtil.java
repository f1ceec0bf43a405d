/*
 * Appends image-resizing query parameters to a URL string: max width, max height, an optional crop
 * flag and a single-frame flag. Any parameter whose marker is already in the URL is skipped.
 */
package ru.pelraro.my.remote.uil;

public class FiledUtil {

    private static final String PARAM_MAX_FRAMES = "&max_frames=1";
    private static final String PARAM_CROPED = "&croped=1";
    private static final String PARAM_MH = "&mh=";
    private static final String PARAM_MW = "&mw=";

    /** Build URL with needed params for resizing images.
     * Params already present in the URL are not appended again.*/
    public static String buildFiledUrl(String filedUrl, int maxWidht, int maxHeight, boolean croped) {

        if (filedUrl != null) {
            StringBuilder sb = new StringBuilder(filedUrl);
            // Presence is a plain substring test, so an existing "&mw=" keeps its old value. For
            // example, "u?a=1" with 100, 50 and true gives
            // "u?a=1&mw=100&mh=50&croped=1&max_frames=1".
            if (sb.indexOf(PARAM_MW) < 0) {
                sb.append(PARAM_MW).append(maxWidht);
            }
            if (sb.indexOf(PARAM_MH) < 0) {
                sb.append(PARAM_MH).append(maxHeight);
            }
            if (croped && sb.indexOf(PARAM_CROPED) < 0) {
                sb.append(PARAM_CROPED);
            }
            if (sb.indexOf(PARAM_MAX_FRAMES) < 0) {
                sb.append(PARAM_MAX_FRAMES);
            }

            return sb.toString();
        }

        // A null input URL yields null.
        return null;
    }

}
