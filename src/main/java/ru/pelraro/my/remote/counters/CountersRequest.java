/*
 * Volley GET request that fetches the account's notification counters and parses the JSON reply
 * into a CountersInfo. The URL is built in getUrl from the stored access token instead of being
 * passed to the constructor. Failures are only logged, through one static listener shared by all
 * instances, and response caching is turned off.
 */
package ru.pelraro.my.remote.counters;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.volley.AuthRetryPolicy;
import ru.pelraro.my.remote.volley.JsonRequest;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class CountersRequest extends JsonRequest<CountersInfo> {

    private static final String TAG = CountersRequest.class.getSimpleName();

    private static Response.ErrorListener sErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs the raw response body when the server sent one, otherwise null, so the log
            // carries the server's own error text.
            final String msg = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : null;
            DebugLog.e(TAG, "Counters update failed: " + msg);
        }
    };

    public CountersRequest() {
        // The URL argument is null because getUrl is overridden to supply the real address.
        super(Method.GET, null, sErrorListener);
        setRetryPolicy(new AuthRetryPolicy());
        // Caching is off so each update asks the server for current counters instead of replaying
        // a stored reply.
        setShouldCache(false);
    }

    @Override
    protected void deliverResponse(CountersInfo response, boolean fromCache) {
    }

    private static final String JSON_RENEWAL_INTERVAL = "renewal_interval";
    private static final String JSON_COUNTERS = "counters";
    private static final String JSON_DIALOGS_UNREAD = "dialogues_unread";
    private static final String JSON_FRIEND_PROPOSALS = "friendship_proposals";
    private static final String JSON_FRIENDSHIP = "friendship";
    private static final String JSON_COMMENTS = "comments";
    private static final String JSON_EVENTS_WSUM = "events_wsum";
    public static final String JSON_MOBILE = "mobapp3android";
    private static final String JSON_FAKE = "";
    private static final String JSON_NEW_GUESTS = "new_guests";

    @Override
    protected CountersInfo parseJson(String json) throws JSONException {
        final CountersInfo res = new CountersInfo();
        final JSONObject jsonObject = new JSONObject(json);
        res.renewalInterval = jsonObject.optInt(JSON_RENEWAL_INTERVAL);
        // getJSONObject throws JSONException when the counters object is missing, while each
        // optInt here yields 0 for an absent or non-numeric key, so only the nested counters
        // object is mandatory.
        final JSONObject counter = jsonObject.getJSONObject(JSON_COUNTERS);
        res.dialoguesUnread = counter.optInt(JSON_DIALOGS_UNREAD);
        res.friendshipProposals = counter.optInt(JSON_FRIEND_PROPOSALS);
        res.friendship = counter.optInt(JSON_FRIENDSHIP);
        res.comments = counter.optInt(JSON_COMMENTS);
        res.eventsWsum = counter.optInt(JSON_EVENTS_WSUM);
        res.mobile = counter.optInt(JSON_MOBILE);
        res.fake = counter.optInt(JSON_FAKE);
        res.guests = counter.optInt(JSON_NEW_GUESTS);
        return res;
    }

    @Override
    public String getUrl() {
        // Rebuilt on every call, so session_key carries whatever access token PrefUtils returns at
        // that moment.
        return String.format("https://counters.social.example/counters_xml?version=1&request_flags=39&session_key=%s&json=1&app_id=YOUR_APP_ID", PrefUtils.getAccessToken());
    }

}
