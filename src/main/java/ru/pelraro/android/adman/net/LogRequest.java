/*
 * Posts a prepared body to the URL with an auth header and a fixed User-Agent, reporting success
 * if the reply stream opens without an exception. It is created at LOW priority with one repeat on
 * fail, so the pool drops it first when full and gives up after a second failure.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.android.adman.Tracer;

public class LogRequest extends AbstractRequest {

    private String authHeader;
    private String body;

    public LogRequest(String url, String authHeader, String body) {
        super(url);
        this.authHeader = authHeader;
        this.body = body;
        setRepeatsOnFail(1);
        setPriority(RequestPriority.LOW);
    }

    @Override
    public void execute(Context context, String connection) {
        super.execute(context, connection);
        Tracer.d("send log");

        HttpURLConnection connect = null;
        try {
            connect = (HttpURLConnection) new URL(url).openConnection();
            connect.setRequestMethod("POST");
            connect.setDoOutput(true);
            connect.setConnectTimeout(10 * 1000);
            connect.setReadTimeout(10 * 1000);
            connect.setRequestProperty("X-Sentry-Auth", authHeader);
            connect.setRequestProperty("User-Agent", "Android/Adman");

            OutputStream stream = connect.getOutputStream();
            // getBytes uses the platform default charset.
            stream.write(body.getBytes());
            stream.close();

            connect.connect();
            // getInputStream throws for error statuses, so a 4xx or 5xx reply goes to the catch
            // block and counts as a failure.
            connect.getInputStream().close();
            connect.disconnect();
            onExecute(true);
        } catch (Throwable e) {
            Tracer.d(e.getMessage());
            if (connect != null)
                connect.disconnect();
            onExecute(false);
        }
    }

}
