// Stand-in for the request factory of the maker's ad SDK
// (ru.pelraro.android.adman.factories.RequestsFactory; not here). Written for this project from
// its callers (AdmanTracker, Sender): an event goes to the event host with the app id and the
// event name as parameters; a stat is a plain call of its URL; a log message is a small JSON body.
package ru.pelraro.android.adman.factories;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.android.adman.net.EventRequest;
import ru.pelraro.android.adman.net.Hosts;
import ru.pelraro.android.adman.net.LogRequest;
import ru.pelraro.android.adman.net.Request;

public final class RequestsFactory {

    private RequestsFactory() {
    }

    public static EventRequest getEventRequest(String appId, String event, Map<String, String> params) {
        Map<String, String> all = new HashMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        all.put(Request.APP_ID, appId);
        all.put(Request.EVENT, event);
        return new EventRequest(Hosts.getEventHost(), all);
    }

    public static Request getStatRequest(String url) {
        return new EventRequest(url, null);
    }

    public static Request getLogRequest(String host, String auth, int level, String message,
            Throwable throwable, String transactionName) {
        JSONObject body = new JSONObject();
        try {
            body.put("level", level);
            body.put("message", message != null ? message : String.valueOf(throwable));
            body.put("culprit", transactionName);
        } catch (JSONException e) {
            // put only fails on non-finite numbers, which none of these is
        }
        return new LogRequest(host, auth, body.toString());
    }
}
