/*
 * Image-loader downloader that opens HTTP connections itself, so it can follow redirects by hand
 * and decide on each hop whether to send the private-image cookie from PrefUtils.
 * getStreamFromNetwork connects to the requested URL with the cookie and then follows up to five
 * 3xx responses. On each hop it sends the cookie only if isSameOrigin accepts the target. Any
 * final status other than 200 throws an IOException that carries the status.
 */
package ru.pelraro.my.remote.uil;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.my.util.PrefUtils;

public class ImageDownloader extends BaseImageDownloader {
	
    private static final int MAX_REDIRECT_COUNT = 5;

    public ImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
    
    public ImageDownloader(Context context) {
		super(context);
	}

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
    	HttpURLConnection conn = connectTo(imageUri);
        URL origin = conn.getURL();
        int redirectCount = 0;
        // Each Location is resolved against the current URL, so relative redirects work, but the
        // origin checked against is always the first URL. If the sixth response is still 3xx the
        // loop stops and the status check below throws.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
            URL target = new URL(conn.getURL(), conn.getHeaderField("Location"));
            conn.disconnect();
            conn = connectTo(target.toString(), isSameOrigin(origin, target));
            redirectCount++;
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        	int responseCode = conn.getResponseCode();
        	conn.disconnect();
        	throw new IOException("Failed image downloading: " + responseCode);
        }
        return new BufferedInputStream(conn.getInputStream(), 8192);
    }
    
    private HttpURLConnection connectTo(String url) throws IOException {
        return connectTo(url, true);
    }

    private HttpURLConnection connectTo(String url, boolean withCookie) throws IOException {
        // Percent-encodes characters outside the allowed set, such as spaces, while keeping URL
        // delimiters and existing % escapes intact.
        url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Automatic redirects are off so the loop above can decide cookie forwarding on each hop.
        conn.setInstanceFollowRedirects(false);
        if (withCookie) {
            conn.setRequestProperty("Cookie", PrefUtils.getCookieForPrivateImage());
        }
        conn.connect();
        return conn;
    }

    private static boolean isSameOrigin(URL origin, URL target) {
        if (origin.getHost() == null || !origin.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        return "https".equalsIgnoreCase(target.getProtocol())
                || origin.getProtocol().equalsIgnoreCase(target.getProtocol());
    }

}
