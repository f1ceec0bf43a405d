/*
 * Sends a one-way statistics event to stat.consumer over GET. The body is never read, a successful
 * response is dropped, and failures are only logged.
 */
package ru.pelraro.my.remote.request.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONException;

import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.util.DebugLog;

public class StatConsumerRequest extends ApiRequest<Boolean> {

    /**
     * The constructor adds nothing to params, so any of these type values has to arrive in the map
     * the caller passes.
     */
    public static final String STAT_TYPE_INSTALLED_APPS = "installed_apps";
    public static final String STAT_TYPE_VIDEO = "video_view";
    public static final String STAT_TYPE_SHARE = "myshare";
    public static final String STAT_TYPE_PUSH_CLICK = "push_click";

    /**
     * A single static listener is shared by every instance, and its only action is to log the
     * error message.
     */
    private static Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DebugLog.e("StatConsumerRequest", "Sending stats failed: " + error.getMessage());
        }
    };

    public StatConsumerRequest(Map<String, String> params) {
        super(Request.Method.GET, "stat.consumer", params, errorListener);
    }

    @Override
    protected Boolean parseJson(String data) throws JSONException {
        return true;
    }

    @Override
    protected void deliverResponse(Boolean response, boolean fromCache) {
        // do nothing
    }

}
