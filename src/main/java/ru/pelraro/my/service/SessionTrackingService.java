/*
 * When created, the service sends a hit to an external counter and requests the version config.
 * For registered users it also fetches last-visited games and stream filters, and starts a thread
 * that marks the user online every two minutes. Volley and async-task results all go into
 * onSessionInfoDownloaded. If a Volley request fails while the device is offline, a one-shot
 * connectivity receiver sends the config, games and filter requests again once the network
 * returns, then unregisters itself. onDestroy cancels the tagged requests, the tasks and the
 * online thread, and clears the running flag that gates registering that receiver.
 */
package ru.pelraro.my.service;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.fcm.FcmRegistrationService;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.StreamFilter;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.GameRequest;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.JsonRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.service.safe.PhotoSafeService;
import ru.pelraro.my.util.ConnectionUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.LocaleManager;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.VersionUtils;

/**
 * Bound for the length of a session. Binding starts the comet and photo-safe services, and
 * unbinding stops them. The service keeps the latest config, recent games and stream filters, and
 * announces each update with a local "ru.pelraro.my.CONFIG_UPDATE" broadcast.
 */
public class SessionTrackingService extends Service implements AsyncRequestListener {
    private static final String TAG = SessionTrackingService.class.getSimpleName();

    private static final int CHECK_VERSION_RETRY_TIMEOUT = 10000;

    /**
     * onDestroy uses these tags to cancel any config or games request still in the queue.
     */
    private static final String CHECK_VERSION_REQUEST_TAG = "request_tag";
    private static final String LAST_GAMES_TAG = "last_games_tag";

    private ApplicationConfig mAppConfig;
    private List<Game> mMyLastGames;
    private List<StreamFilter> mFilterStreams;
    private LiruTask mLiruCounterTask;
    private AsyncRequestTask mUserOnlineTask;
    private AsyncRequestTask mFilterStreamsTask;
    /**
     * 2 × 60 × 1000 = 120,000 ms between online pings.
     */
    private final int updateInterval = 2 * 60 * 1000;
    private Thread mUserOnlineThread;
    /**
     * The error listener registers the connectivity receiver only while this is true.
     */
    private boolean mIsRunning;

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * This flag lets register and unregister each be called any number of times without
         * registering twice or hitting an unregister exception.
         */
        private boolean isRegistered;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast that arrives when the receiver is not marked as registered.
            if(!isRegistered)return;

            // The first broadcast that reports connectivity triggers one retry of all three
            // requests, and then the receiver unregisters. Another failure while offline has to
            // register it again.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                startVersionCheckRequest();
                startGetMyGamesRequest();
                // The returned task is kept so onDestroy can cancel it.
                mFilterStreamsTask = MyWorldServerManager.getInstance().filterStreams(SessionTrackingService.this);
                unregister();
            }
        }

        public void register() {
            if(!isRegistered) {
                registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                isRegistered = true;
            }
        }

        public void unregister() {
            if(isRegistered) {
                unregisterReceiver(this);
                isRegistered = false;
            }
        }
    }

    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();

    private Handler handler = new Handler();
    @Override
    public void onCreate() {
        mIsRunning = true;
        mLiruCounterTask = new LiruTask();
        mLiruCounterTask.execute();
        startVersionCheckRequest();

        // Unregistered users get only the counter hit, the config request, the FCM check and the
        // language lookup. Games, online pings and filters are skipped.
        if (!PrefUtils.isUnregUser()) {
            startGetMyGamesRequest();

            mUserOnlineThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops until interrupted. Each pass starts a new online request and keeps the
                    // newest task in the field so onDestroy can cancel it.
                    while (!Thread.currentThread().isInterrupted()) {
                        AsyncRequestTask task = MyWorldServerManager.getInstance().usersSetOnline(SessionTrackingService.this);
                        mUserOnlineTask = task;
                        try {
                            Thread.sleep(updateInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            if (task != null) {
                                task.cancel(false);
                            }
                            return;
                        }
                    }
                }
            });
            mUserOnlineThread.start();

            mFilterStreamsTask = MyWorldServerManager.getInstance().filterStreams(this);
        }


        // Checked separately from the unregistered-user branch above. FCM registration depends
        // only on the user being authorized.
        if (PrefUtils.isAuthorized()) {
            FcmRegistrationService.registerOnServer();
        }

        logLanguage();
    }

    private void startVersionCheckRequest() {
        Request<ApplicationConfig> checkVersionRequest = new CheckVersionRequest();
        checkVersionRequest.setTag(CHECK_VERSION_REQUEST_TAG);
        VolleySingleton.getRequestQueue().add(checkVersionRequest);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!PrefUtils.isUnregUser()) {
            DebugLog.d(TAG, "Session started");

            // Each bind by a registered user starts the comet service, and also sends
            // start_monitor to PhotoSafeService when the photo safe is enabled.
            getApplicationContext().startService(new Intent(getApplicationContext(), CometService.class));

            if (PrefUtils.isPhotoSafeEnabled()) {
                Intent photoSafeService = new Intent(this, PhotoSafeService.class);
                photoSafeService.setAction("start_monitor");
                getApplicationContext().startService(photoSafeService);
            }
        }
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!PrefUtils.isUnregUser()) {
            DebugLog.d(TAG, "Session finished");

            getApplicationContext().stopService(new Intent(getApplicationContext(), CometService.class));

            if (PrefUtils.isPhotoSafeEnabled()) {
                Intent photoSafeService = new Intent(this, PhotoSafeService.class);
                photoSafeService.setAction("stop_monitor");
                // The monitor is stopped by sending the stop_monitor action as a start command,
                // not by calling stopService, so PhotoSafeService handles the stop itself.
                getApplicationContext().startService(photoSafeService);
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancelled Volley requests do not deliver their responses, so no late update reaches a
        // destroyed service.
        VolleySingleton.getRequestQueue().cancelAll(CHECK_VERSION_REQUEST_TAG);
        VolleySingleton.getRequestQueue().cancelAll(LAST_GAMES_TAG);

        if (mLiruCounterTask != null) {
            mLiruCounterTask.cancel(false);
            mLiruCounterTask = null;
        }

        if (mUserOnlineTask != null) {
            mUserOnlineTask.cancel(false);
            mUserOnlineTask = null;
        }

        if (mUserOnlineThread != null) {
            mUserOnlineThread.interrupt();
            mUserOnlineThread = null;
        }

        if (mFilterStreamsTask != null) {
            mFilterStreamsTask.cancel(false);
            mFilterStreamsTask = null;
        }

        // Cleared so a later error callback does not register the receiver again, and then any
        // pending registration is removed.
        mIsRunning = false;
        mConnectivityReceiver.unregister();
        super.onDestroy();
    }

    private class CheckVersionRequest extends JsonRequest<ApplicationConfig> {
        public CheckVersionRequest() {
            super(Method.GET, GameRequest.CATALOG_URL + "?handler=mobile-version-info&version=1&for=android", new RequestErrorListener());
            // Lets the config response be stored in the queue's disk cache.
            setShouldCache(true);
        }

        @Override
        protected ApplicationConfig parseJson(String json) throws JSONException {
            return new MyWorldResponseParserImpl().parseVersionInfo(json);
        }

        @Override
        protected void deliverResponse(ApplicationConfig config, boolean fromCache) {
            // Passes only the config. The null games and filters leave the stored lists unchanged.
            onSessionInfoDownloaded(config, null, null);
        }
    }

    /**
     * Each non-null argument replaces its stored value, and a null leaves the old value in place.
     * The broadcast is sent on every call, so listeners should read the data again through the
     * binder.
     */
    private void onSessionInfoDownloaded(ApplicationConfig config, List<Game> games, List<StreamFilter> filters) {
        if(config!=null) {
            mAppConfig = config;
        }
        if(games!=null) {
            mMyLastGames = games;
        }
        if(filters!=null) {
            mFilterStreams = filters;
        }
        LocalBroadcastManager.getInstance(SessionTrackingService.this).sendBroadcast(new Intent("ru.pelraro.my.CONFIG_UPDATE"));
    }

    private class RequestErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMessage = null;
            if (error.networkResponse != null && error.networkResponse.data != null) {
                // Decodes the error body with the platform default charset, and only when the
                // server sent a body.
                errorMessage = new String(error.networkResponse.data);
            }
            DebugLog.e(TAG, "Counters update failed: " + errorMessage);

            // Retry once connectivity comes back
            boolean connected = ConnectionUtils.isConnected();
            // Retries only when offline. A failure while connected is only logged.
            if(mIsRunning && !connected) {
                mConnectivityReceiver.register();
            }
        }
    }

    /**
     * Each getter returns the live field, which is null until the matching response has arrived.
     */
    public class ServiceBinder extends Binder {
        public ApplicationConfig getApplicationConfig() {
            return mAppConfig;
        }

        public List<Game> getMyLastGames() {
            return mMyLastGames;
        }

        public List<StreamFilter> getStreamFilters() {
            return mFilterStreams;
        }

        public void updateStreamFilters() {
            // The result comes back through onRequestSuccess, which stores the filters and sends
            // the update broadcast.
            mFilterStreamsTask = MyWorldServerManager.getInstance().filterStreams(SessionTrackingService.this);
        }
    }

    private void startGetMyGamesRequest() {
        Request<List<Game>> getMyGamesRequest = new GetMyGamesRequest();
        getMyGamesRequest.setTag(LAST_GAMES_TAG);
        VolleySingleton.getRequestQueue().add(getMyGamesRequest);
    }

    private void logLanguage() {
        int language = LocaleManager.getLanguageIndex();
        String[] languageCodes = getResources().getStringArray(R.array.prefs_language_codes);
        String normalizedLang = languageCodes[language];
    }

    private class GetMyGamesRequest extends GameRequest {

        public GetMyGamesRequest() {
            super(new RequestErrorListener());
        }

        @Override
        public String getUrl() {
            // Built on each call, so the current uid is used. For example, uid 42 gives
            // "...?auid=42&for=android&handler=last_visited&version=2".
            return String.format(CATALOG_URL + "?auid=%s&for=android&handler=last_visited&version=2", PrefUtils.getUid());
        }

        @Override
        protected void deliverResponse(List<Game> games
                , boolean fromCache) {
            onSessionInfoDownloaded(null, games, null);
        }
    }

    /**
     * Sends a hit to the counter with the stored counter cookie and the app version in the Referer
     * header, then saves each Set-Cookie value it returns so the next hit sends them.
     */
    public class LiruTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // The counter URL goes through ServerRedirect.rewrite, the same as Volley's
                // connections.
                conn = (HttpURLConnection) new URL(ServerRedirect.rewrite("http://counter.yadro.ru/hit")).openConnection();
                conn.addRequestProperty("Referer", "http://m.app.example/android/v" + VersionUtils.getVersionName());

                String cookie = CookieManager.getInstance().getCookie("http://counter.yadro.ru/hit");
                if (!TextUtils.isEmpty(cookie))
                	conn.addRequestProperty("cookie", cookie );

                // No request body is written and no response body is read. Only the status code
                // and headers are used (reading them needs doInput, which the JVM's connection
                // enforces).
                conn.setDoOutput(false);

                conn.connect();

                DebugLog.d(TAG, "Liru hit with cookie: " + cookie + " response: " + conn.getResponseCode());

                // Store every cookie the counter hands back
                for(int c=0; ;c++) {
                    String name = conn.getHeaderFieldKey(c);
                    String value = conn.getHeaderField(c);
                    if (value == null) break;
                    if ( name != null && name.equalsIgnoreCase("Set-Cookie") ) {
                        CookieManager.getInstance().setCookie("http://counter.yadro.ru/hit", value);
                    }
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the connection is always released.
                if (conn != null) conn.disconnect();
            }
            return null;
        }
    }


    @Override
    public void onRequestSuccess(RequestType requestType, Object obj,
            TreeMap<String, String> addition) {
        // Only stream-filter results are stored. Results of any other request type, including the
        // online pings, are ignored.
        switch (requestType) {
            case STREAM_FILTERS:
                onSessionInfoDownloaded(null, null, (List<StreamFilter>)obj);
                break;
        }
        
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception ex,
            TreeMap<String, String> addition) {
        switch (requestType) {
            // A failed filter request keeps the previous filters and sends no broadcast.
            case STREAM_FILTERS:
                break;
        }        
    }

    /**
     * Cached results are ignored, so only fresh responses update the session data.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object obj,
            TreeMap<String, String> addition) {

    }
}
