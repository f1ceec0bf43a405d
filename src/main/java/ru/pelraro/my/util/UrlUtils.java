/*
 * URL helpers for UTF-8 form encoding with a fixed error marker, for detecting first-page requests
 * by their offset parameter, and for extracting the host from a URL.
 */
package ru.pelraro.my.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeMap;

public class UrlUtils {
	public static String urlEncode(String input) {
		try {
			// Any failure, including a null input, returns the literal encode_error instead of
			// throwing.
			return URLEncoder.encode(input, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "encode_error";
	}

	public static boolean isRefreshRequest(TreeMap<String, String> params) {
		String offset = params.get("offset");
		// A missing offset or an offset of exactly 0 marks a refresh. Any other text, even 00, is
		// treated as paging.
		return offset == null || offset.equals("0");
	}

	public static String getHostFromUrl(String url) throws MalformedURLException {
		URL aURL = new URL(url);
		return aURL.getHost();
	}
}
