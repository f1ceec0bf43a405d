/*
 * Sends an event as a GET whose query string is built the same way as for ad requests: connection
 * type, fingerprint data, then caller params. It uses a per-call Apache HttpClient with 10-second
 * connect and socket timeouts and never reads the response body. Only status 200 or 204 counts as
 * success; any other status or any exception ends in onExecute(false). It is created at HIGH
 * priority with three repeats on fail, and RequestsPool uses those values to order it and to
 * decide when to give up on it.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.pelraro.android.adman.Tracer;
import ru.pelraro.android.adman.providers.FingerprintDataProvider;

public class EventRequest extends AbstractRequest {

    private Map<String, String> params;

    public EventRequest(String url, Map<String, String> params) {
        super(url);
        this.params = params;
        setPriority(RequestPriority.HIGH);
        // RequestsPool keeps the request until its fail count goes above 3, so it gets up to four
        // failed executions before it is dropped.
        setRepeatsOnFail(3);
    }

    /**
     * Later puts overwrite earlier ones, so params override fingerprint values, which override the
     * connection type. Keys are not encoded and null values are omitted.
     */
    private String getFinalUrl(Context context, String connection) {
        String url = this.url;

        FingerprintDataProvider.getInstance().collectData(context);

        Map<String, String> data = new HashMap<>();
        if (connection != null)
            data.put(Request.CONNECTION, connection);
        FingerprintDataProvider.getInstance().putDataTo(data);
        if (params != null)
            data.putAll(params);

        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            if (value == null)
                continue;
            String name = entry.getKey();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Tracer.d(e.getMessage());
            }
            if (first) {
                url += "?" + name + "=" + value;
                first = false;
            } else {
                url += "&" + name + "=" + value;
            }
        }
        return url;
    }

    @Override
    public void execute(Context context, String connection) {
        super.execute(context, connection);
        HttpClient httpclient = null;
        try {
            String url = getFinalUrl(context, connection);
            Tracer.d("send event: " + url);

            HttpGet httpGet = new HttpGet();
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            // URI parsing throws on illegal characters, for example a space in an unencoded key;
            // the catch then turns that into a failed execution.
            httpGet.setURI(new URI(url));
            httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpclient.execute(httpGet);

            int code = response.getStatusLine().getStatusCode();
            // The early return skips the failure report at the end, and the finally block still
            // runs.
            if (code == HttpStatus.SC_OK || code == HttpStatus.SC_NO_CONTENT) {
                onExecute(true);
                return;
            }
        } catch (Throwable e) {
            Tracer.d(e.getMessage());
        } finally {
            // Runs on every path, releasing the connections of this per-call client.
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        // Reached after any status other than 200 or 204, or after an exception.
        onExecute(false);
    }

}
