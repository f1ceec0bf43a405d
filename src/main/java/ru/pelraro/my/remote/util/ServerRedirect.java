package ru.pelraro.my.remote.util;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

import java.net.URI;

/**
 * The one setting that points the app at another server (the replacement server in tests and in the start
 * command): the system property {@value #PROPERTY}, e.g. "http://127.0.0.1:8080". When it is set, every URL the
 * app sends goes there with the original host kept as the first path segment
 * (https://host/path?q -> http://127.0.0.1:8080/host/path?q). Unset, URLs are left as they are.
 */
public final class ServerRedirect {
	public static final String PROPERTY = "ru.pelraro.my.server";

	private ServerRedirect() {
	}

	public static String rewrite(String url) {
		String server = System.getProperty(PROPERTY);
		int scheme = url == null ? -1 : url.indexOf("://");
		if (server == null || server.isEmpty() || scheme < 0 || url.startsWith(server)) {
			return url;
		}
		return server + "/" + url.substring(scheme + 3);
	}

	/** Rewrites an Apache request in place just before it is sent. */
	public static <T extends HttpUriRequest> T apply(T request) {
		if (request instanceof HttpRequestBase) {
			((HttpRequestBase) request).setURI(URI.create(rewrite(request.getURI().toString())));
		}
		return request;
	}
}
