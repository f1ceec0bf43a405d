/*
 * Long-poll comet client thread. It repeatedly issues a GET built from an install id and a
 * sequence number, splits each response into lines, and dispatches each line as a JSON event to
 * CometService callbacks. It keeps going only while it is CometService.sCometThread and
 * authorization has not failed. A 403 reply triggers a new authorization. When no comet response
 * has been logged for five minutes, or no dialog sync was ever logged, it asks the service for a
 * full resync. Network and parse errors pause it for one second before the next request.
 */
package ru.pelraro.my.service.comet;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.content.ContentValues;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.service.comet.parser.CometMessageParserFactory;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.JSONUtils;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.exception.MrimDisabledException;
import ru.pelraro.my.util.exception.TwoPhaseAuthEnableException;

public class CometThread extends Thread {

    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_APP_MESSAGE = "app_message";
    public static final String EVENT_AUDIO_MESSAGE = "audio_message";
    public static final String EVENT_ONLINE = "online";
    public static final String EVENT_OFFLINE = "offline";
    public static final String EVENT_READ = "readed";
    public static final String EVENT_WRITE_ON = "write_on";
    public static final String EVENT_WRITE_OFF = "write_off";
    public static final String EVENT_DEFFERED_DELIVERY = "deferred_delivery";
    public static final String EVENT_DELETE = "delete";
    public static final String EVENT_DELETE_CHAT = "thread_delete";
    public static final String EVENT_BLACKLIST_ON = "blacklist_on";
    public static final String EVENT_BLACKLIST_OFF = "blacklist_off";

    /**
     * Events carrying any other version are ignored by processEvent.
     */
    private static final int VERSION = 1;

    /**
     * 5 × 60 × 1000 = 300000 ms, measured from the last comet response time stored in PrefUtils.
     */
    private static final int COMET_DETERIORATE_PERIOD = 5 * 60 * 1000;
    private static final String SERVICE_NAME = "dialogues";

    private CometService mCometService;
    /**
     * Once true, isThreadActive returns false and this thread's loop ends for good.
     */
    private boolean mSyncAuthorizeFailed;
    private String mBaseCometUrl;
    /**
     * Sent as seq. It starts at the current time in whole seconds and goes up by one after each
     * handled non-403 response.
     */
    private int mSequenceNumber;

    public CometThread(CometService cometService) {
        mCometService = cometService;
        this.setName("CometThread");
    }

    @Override
    public void run() {
        mBaseCometUrl = "https://comet.example/v3/get_comet"
                + "?type=2" + "&sid=" + PrefUtils.getInstallUUID();

        // Example: 1,234,567,890 ms divided by 1000 and cast gives 1234567.
        mSequenceNumber = (int) (System.currentTimeMillis() / 1000);

        // Checked once before the first request, so a restarted service catches up on events it
        // may have missed.
        if (isCometDeteriorated() || PrefUtils.getLastDialogSync() == 0) {
            DebugLog.i(CometService.TAG, "Comet deteriorated");
            mCometService.onCometDeteriorated();
            PrefUtils.logCometSync();
        }

        try {
            // The loop ends when the service replaces or nulls sCometThread or authorization
            // fails; an interrupt during a sleep exits through the catch below.
            while (isThreadActive()) {
                makeCometRequest();
            }
        } catch (InterruptedException e) {
            DebugLog.d(CometService.TAG, "CometThread interrupted, exiting");
        }
    }

    private void makeCometRequest() throws InterruptedException {
        try {
            String requestUrl = mBaseCometUrl + "&seq=" + mSequenceNumber;
            DebugLog.d(CometService.TAG, "Comet request: " + requestUrl);

            HttpGet get = new HttpGet(requestUrl);

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
            // The request goes through ServerRedirect.apply before it runs, and the call blocks
            // until the server answers.
            HttpResponse response = MyWorldServerManager.getInstance().getHttpClient().execute(ServerRedirect.apply(get));

            // The reply may arrive after this thread was replaced or the service was destroyed; it
            // is then dropped and the sequence is not advanced.
            if (isThreadActive()) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    DebugLog.d(CometService.TAG, "Forbidden, requesting new cookie");
                    // The sequence stays the same, so the same seq is asked for again after
                    // authorization; a false result from syncAuthorize ends the loop.
                    mSyncAuthorizeFailed = !MyWorldServerManager.getInstance().syncAuthorize();
                } else {
                    HttpEntity entity = response.getEntity();
                    // Incremented before the events are processed, so a failure while handling
                    // them does not request the same batch again.
                    mSequenceNumber ++;
                    // A response without an entity is treated as an empty event list but still
                    // counts as a response for the deterioration check and the sync log.
                    onNewEvents(entity != null ? readStream(AndroidHttpClient.getUngzippedContent(entity)) : new ArrayList<String>());
                    if (isCometDeteriorated()) {
                        DebugLog.i(CometService.TAG, "Comet deteriorated");
                        mCometService.onCometDeteriorated();
                    }
                    PrefUtils.logCometSync();
                }
            }
        } catch (IOException e) {
            DebugLog.e(CometService.TAG, e.toString());
            // Waits one second before the next iteration; an interrupt during the sleep propagates
            // and ends run.
            Thread.sleep(1000);
        } catch (ParseException e) {
            DebugLog.e(CometService.TAG, e.toString());
            Thread.sleep(1000);
        } catch (JSONException e) {
            DebugLog.e(CometService.TAG, e.toString());
            Thread.sleep(1000);
        } catch (MrimDisabledException e) {
            DebugLog.e(CometService.TAG, "Mrim disabled while trying to refresh cookie from comet thread");
            mSyncAuthorizeFailed = true;
        } catch (TwoPhaseAuthEnableException e) {
            Log.e("=======> Comet",e.toString());
            mSyncAuthorizeFailed = true;
            MainMenuActivity.quit();
        }
    }

    private boolean isCometDeteriorated() {
        return (System.currentTimeMillis() - PrefUtils.getLastCometResponseTime()) > COMET_DETERIORATE_PERIOD;
    }

    private boolean isThreadActive() {
        // Identity comparison, so a newer CometThread stored by the service silences this one.
        return CometService.sCometThread == this && !mSyncAuthorizeFailed;
    }

    /**
     * Each line of the UTF-8 body is treated as one event.
     */
    private ArrayList<String> readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        ArrayList<String> strings = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            strings.add(line);
        }
        return strings;
    }

    private void onNewEvents(ArrayList<String> newEvents) throws InterruptedException {
        DebugLog.d(CometService.TAG, "Received from comet: " + TextUtils.join("\n", newEvents));

        // Each line is handled on its own, so one malformed line is skipped and the events after
        // it are still applied.
        for (String event : newEvents) {
            try {
                processEvent(event);
            } catch (JSONException e) {
                DebugLog.w(CometService.TAG, "Malformed comet message: " + event);
            }
        }
    }

    private void processEvent(String event) throws JSONException, InterruptedException {
        JSONObject json = new JSONObject(event);

        // Events from any other service or version are skipped without a log entry.
        if (SERVICE_NAME.equals(json.optString("service")) && json.optInt("version") == VERSION) {
            final String type = json.optString("type");
            // The server date is in seconds and is stored in milliseconds, for example 1500
            // becomes 1500000.
            long time = JSONUtils.getLong(json, "date") * 1000;
            if (EVENT_MESSAGE.equals(type) || EVENT_AUDIO_MESSAGE.equals(type) || EVENT_APP_MESSAGE.equals(type)) {
                String messageId = json.getString("id");
                String text = json.getString("text");
                boolean incoming = json.getInt("incoming") == 1;
                // The user id is always the other party: user_id for incoming messages,
                // opponent_id for outgoing ones.
                String userId = incoming ? json.getString("user_id") : json.getString("opponent_id");

                // The parser chosen for the event type builds the message row's values from the
                // raw JSON.
                ContentValues values = CometMessageParserFactory.getParser(type).parseToContentValues(messageId, userId, text, time, incoming, json);

                mCometService.onNewMessage(messageId, userId, text, time, incoming, EVENT_APP_MESSAGE.equals(type), values);

                // An incoming message also clears that user's typing indicator.
                if (incoming) {
                    mCometService.onWriteStatus(userId, false);
                }
            } else if (EVENT_ONLINE.equals(type)) {
                String userId = json.getString("user_id");
                mCometService.onOnlineStatus(userId, true, time);
            } else if (EVENT_OFFLINE.equals(type)) {
                String userId = json.getString("user_id");
                mCometService.onOnlineStatus(userId, false, time);
            } else if (EVENT_READ.equals(type)) {
                ArrayList<String> messageIds = new ArrayList<String>();
                // Accepts a single id or an ids array; when neither is present, an empty list is
                // passed on.
                if (json.has("id")) { // read 1
                    messageIds.add(json.getString("id"));
                } else if (json.has("ids")) { // read many
                    JSONArray array = json.getJSONArray("ids");
                    for (int i = 0; i < array.length(); i++) {
                        messageIds.add(array.getString(i));
                    }
                }

                mCometService.onMessagesRead(messageIds);
            } else if (EVENT_WRITE_ON.equals(type)) {
                String userId = json.getString("user_id");
                mCometService.onWriteStatus(userId, true);
            } else if (EVENT_WRITE_OFF.equals(type)) {
                String userId = json.getString("user_id");
                mCometService.onWriteStatus(userId, false);
            } else if (EVENT_BLACKLIST_ON.equals(type) || EVENT_BLACKLIST_OFF.equals(type)) {
                // do nothing
            } else if (EVENT_DEFFERED_DELIVERY.equals(type)) {
                String deferredId = json.getString("deferred_id");
                // The deferred_id is passed to DialogsSyncThread.deleteProtoUserDialog.
                DialogsSyncThread.deleteProtoUserDialog(deferredId);
            } else if (EVENT_DELETE.equals(type)) {
                String messageId = json.getString("id");
                String userId = json.getString("opponent_id");
                mCometService.onMessageDeleted(messageId, userId);
            } else if (EVENT_DELETE_CHAT.equals(type)) {
                String userId = json.getString("opponent_id");
                mCometService.onChatDelete(userId);
            }
        }
    }
}
