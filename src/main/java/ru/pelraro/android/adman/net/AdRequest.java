/*
 * Builds a GET URL from a base URL, the connection type, device fingerprint data and caller
 * parameters, sends it once with HttpURLConnection, and keeps the response body, an error string
 * and the final URL for callers to read after execute returns. execute calls the superclass first,
 * then reports the outcome through onExecute: a 200 reply with a body and a 204 reply without one
 * both count as success. The request is created at the highest priority, so RequestsPool puts it
 * ahead of every lower-priority request.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.android.adman.Tracer;
import ru.pelraro.android.adman.providers.FingerprintDataProvider;

public class AdRequest extends AbstractRequest {

    /**
     * Overwritten on a non-OK status or an exception, but never reset on a later success, so it
     * may still hold an earlier attempt's error.
     */
    private String error = "";
    /**
     * Null until a 200 reply has been read; it stays null after a 204 reply.
     */
    private String response;
    private String finalUrl;
    private Map<String, String> params;

    public AdRequest(String url, Map<String, String> params) {
        super(url);
        this.params = params;
        setPriority(RequestPriority.HIGHEST);
    }

    private String getFinalUrl(Context context, String connection) {
        String url = this.url;

        // Data has to be collected from the context before putDataTo can copy it into the map.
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
                // If encoding throws, the raw value is appended instead.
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
        // Cleared so a failed retry does not leave the body of an earlier success visible.
        response = null;
        HttpURLConnection connect = null;
        try {
            // Stored before connecting, so getFinalUrl() reports the URL of the last attempt even
            // when it failed.
            finalUrl = getFinalUrl(context, connection);
            Tracer.d("send ad request: " + finalUrl);

            connect = (HttpURLConnection) new URL(finalUrl).openConnection();
            connect.setRequestProperty("User-Agent", "Android/Adman");
            connect.setInstanceFollowRedirects(true);
            connect.setReadTimeout(20 * 1000);
            connect.setConnectTimeout(20 * 1000);
            connect.connect();

            int responseCode = connect.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader readerBuffer = new BufferedReader(
                        new InputStreamReader(connect.getInputStream()));
                String strLine;
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined with no separator, so line breaks in the body are lost; the
                // reader uses the platform default charset.
                while ((strLine = readerBuffer.readLine()) != null) {
                    stringBuilder.append(strLine);
                }
                readerBuffer.close();
                response = stringBuilder.toString();
                onExecute(true);
            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                onExecute(true);
            } else {
                error = "response code: " + responseCode;
                onExecute(false);
            }
            connect.disconnect();
        } catch (Throwable e) {
            error = e.getMessage();
            Tracer.d("Error: " + error);
            if (connect != null)
                connect.disconnect();
            onExecute(false);
        }
    }

    public String getError() {
        return error;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public String getResponse() {
        return response;
    }

}
