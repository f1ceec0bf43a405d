// Stand-in for the gzip helpers of android.net.http.AndroidHttpClient, which SDK 35 no longer
// has. Written for this project from its callers, over the Apache HttpClient 4.5 classes the app
// uses: ask the server for gzip, and unpack a gzip response body.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Adds "Accept-Encoding: gzip" to the request. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * Returns the entity's content, unpacked when its Content-Encoding is gzip; null when the
     * entity has no content.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null) {
            return null;
        }
        Header header = entity.getContentEncoding();
        if (header != null && header.getValue() != null && header.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(responseStream);
        }
        return responseStream;
    }
}
