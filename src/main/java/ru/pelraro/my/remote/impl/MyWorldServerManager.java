/*
 * Wraps the social API as one eagerly created singleton. init(Context) builds a shared Apache HTTP
 * client with a persistent cookie store. Most public methods fill a sorted parameter map and hand
 * it to startRequestTask, which starts an AsyncRequestTask in parallel; the sync* methods and
 * photosUploadFile call doRequest on the calling thread instead. doRequest turns a RequestType
 * into an HTTP request through buildHttpRequest, executes it, maps error bodies to
 * HttpResponseException and re-authorizes once when authorization fails. Login goes through
 * authorize or continueAuthorize: the auth endpoint's Set-Cookie headers are copied into the
 * WebView CookieManager, then exchanged for tokens in finishAuthorization, while mAuthLock and
 * mRequestLock keep other authorizations and new requests waiting.
 */
package ru.pelraro.my.remote.impl;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.MyWorldResponseError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.AuthorizationActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.cache.DatabaseHelper;
import ru.pelraro.my.fcm.FcmRegistrationService;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.RegInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.AuthorizationTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.remote.util.ResponseProcessor;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.DeviceInfo;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.TlsSniSocketFactory;
import ru.pelraro.my.util.UrlUtils;
import ru.pelraro.my.util.UserEmailLoadingListener;
import ru.pelraro.my.util.VersionUtils;
import ru.pelraro.my.util.exception.AuthException;
import ru.pelraro.my.util.exception.MrimDisabledException;
import ru.pelraro.my.util.exception.TwoPhaseAuthEnableException;
import ru.pelraro.my.util.exception.UserSuspendedException;
import ru.pelraro.my.util.prefs.PersistentCookieStore;

/**
 * Main API method wrapper
 */
public class MyWorldServerManager implements ServerManager {
    public static final String TAG = MyWorldServerManager.class.getSimpleName();
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it, and init must still run before any request.
     */
    private static final MyWorldServerManager sInstance = new MyWorldServerManager();
    /**
     * Response header whose value is compared with SWA_STATUS_MRIM_DISABLED and
     * SWA_STATUS_TWO_PHASE_AUTH after the cookie login request.
     */
    private static final String HEADER_SWA_STATUS = "X-SWA-STATUS";
    /**
     * Bit flags for usersGetInfo's flags argument; they are distinct powers of two, so flags 3
     * asks for both privileges and full career.
     */
    public static final int FLAG_PRIVILEGES = 1;
    public static final int FLAG_CAREER = 1 << 1;
    /**
     * Upper bound on refresh-token POSTs in one syncAuthorize call; the loop stops earlier as soon
     * as a 200 with a non-empty body arrives.
     */
    private static final int AUTHORIZATION_ATTEMPTS = 3;
    /**
     * Connect timeout handed to the HTTP client in init, in milliseconds: 30 * 1000 is 30 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000; // ms
    /**
     * Socket read timeout for the same client: 90 seconds, three times the connect timeout,
     * applied to each blocking read rather than to the whole request.
     */
    private static final int READ_TIMEOUT = 90 * 1000; // ms
    /**
     * Matched exactly against the status header by checkForMrimDisabled.
     */
    private static final String SWA_STATUS_MRIM_DISABLED = "806";
    /**
     * error_description values that parseCustom400Error maps to UserSuspendedException; DELETED
     * and SUSPEND are treated alike.
     */
    private static final String OAUTH_ERROR_DELETED = "DELETED";
    private static final String OAUTH_ERROR_SUSPENDED = "SUSPEND";
    /**
     * Matched ignoring case by checkForTwoPhase, which then always throws
     * TwoPhaseAuthEnableException.
     */
    private static final String SWA_STATUS_TWO_PHASE_AUTH = "808";
    /**
     * error_description value in a 400 answer to the token exchange that parseCustom400Error turns
     * into MrimDisabledException.
     */
    private static final String OAUTH_ERROR_MRIM_DISABLED = "MRIM_DISABLED";
    /**
     * Sent as app_id by getDefaultRequestParams and by the methods that build their map by hand,
     * such as mobileRegister and groupsGetMy.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * Zero-padded year-month-day pattern used only by saveAnketa for the birthday.
     */
    private static final SimpleDateFormat DATE_FORMAT_FOR_SAVING = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by every request path in this class; created once in init with a pooled
     * ThreadSafeClientConnManager so tasks started in parallel can execute on it at the same time.
     */
    private DefaultHttpClient mClient;
    /**
     * Set at the end of init so a second init call returns early and keeps the first client and
     * cookie store.
     */
    private boolean mIsInited;
    /**
     * Context from the first init call; used for signing params, string resources, the cookie
     * store and every AsyncRequestTask.
     */
    private Context mContext;
    /**
     * Starts true so requests may run before any authorization; doRequest refuses to run while it
     * is false unless the user is unregistered. Cleared on logout conditions and set after a
     * successful token exchange; volatile because request threads read what authorizing threads
     * write.
     */
    private volatile boolean mIsLoggedIn = true;
    /**
     * Held for the whole of an authorization; syncAuthorize, authorize and continueAuthorize take
     * it with tryLock so only one authorization runs, and the threads that lose block on it in
     * waitAuthorization.
     */
    private final ReentrantLock mAuthLock = new ReentrantLock(false);
    /**
     * Taken together with mAuthLock by the authorizing thread; doRequest waits on it in
     * syncWithAuthorization so no API call starts while tokens are being replaced. Both locks are
     * non-fair.
     */
    private final ReentrantLock mRequestLock = new ReentrantLock(false);
    
    public static MyWorldServerManager getInstance() {
        return sInstance;
    }

    private MyWorldServerManager() {
    }

    /**
     * Exposes the java.net view of the client's cookie store; the cast holds because init always
     * installs a PersistentCookieStore, and mClient is still null before init.
     */
    public CookieStore getJavaCookieStore() {
        return ((PersistentCookieStore) mClient.getCookieStore()).getJavaCookieStore();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it;
     * doRequest sends it when an error body carries NOT_VERIFIED.
     */
    public static void sendNotVerifiedBroadcast() {
        LocalBroadcastManager.getInstance(MyWorldApp.getInstance()).sendBroadcast(new Intent("ru.pelraro.my.NOT_VERIFIED"));
    }

    /**
     * Picks the variant of an API method for users who are not registered: for them users.getInfo
     * becomes users.getInfo_free, for everyone else the name is returned unchanged.
     */
    private static String appendFreeMethodSuffix(String base) {
        final String FREE_SUFFIX = "_free";

        if (PrefUtils.isUnregUser()) {
            return base + FREE_SUFFIX;
        }
        else {
            return base;
        }
    }

    /**
     * Every call returns a new map, so callers can add to it freely. A TreeMap keeps keys sorted,
     * so any iteration over the params visits them in key order whatever order they were put in.
     */
    public static TreeMap<String, String> getDefaultRequestParams() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("app_id", APP_ID);
        params.put("format", "json");
        return params;
    }

    /**
     * Reads the tsa value back from the WebView cookie jar, so it must run after the cookie has
     * been set there; an empty or missing value leaves the stored one untouched.
     */
    public static void saveTsaCookieToPref() {
        String tsaCookie = getMailAuthCookie("tsa");

        if (!TextUtils.isEmpty(tsaCookie)) {
            PrefUtils.setTsaCookie(tsaCookie);
        }
    }

    /**
     * Looks up one cookie of the auth host in the WebView CookieManager. The cookie string is
     * split on ';' and each part on '=', names are trimmed and compared ignoring case: for
     * 'tsa=abc; GarageID=x' and key 'TSA' it returns 'abc'. A name without '=' yields ''; no
     * cookies or no match yields null.
     */
    public static String getMailAuthCookie(String key) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesString = cookieManager.getCookie("https://auth.portal.example");
        if (cookiesString != null) {
            // Cookies separator
            String[] tokens = cookiesString.split(";");
            for (String tmp : tokens) {
                String[] cookie = tmp.split("=");
                String name = cookie[0] != null ? cookie[0].trim() : cookie[0];
                String value = cookie.length > 1 ? cookie[1].trim() : "";

                if (name != null && name.equalsIgnoreCase(key)) {
                    DebugLog.v(TAG, "AUTH: " + key + " cookie found");
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Must run before any request; builds the client and cookie handling once per process.
     * Repeated calls are ignored, including calls with another Context.
     */
    public void init(Context context) {
        if (mIsInited) {
            return;
        }
        mContext = context;

        BasicHttpParams params = new BasicHttpParams();
        // Stale checking is off, which skips a probe read on each pooled connection; a dead socket
        // then shows up as an IOException on execute.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Lets the client follow redirects itself; ALLOW_CIRCULAR_REDIRECTS below also lets a
        // chain revisit a URL.
        HttpClientParams.setRedirecting(params, true);

        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setUserAgent(params, VersionUtils.getUserAgent());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // API 11 and later use TlsSniSocketFactory for https; older versions fall back to the
        // stock Apache SSL factory with the browser-compatible hostname verifier.
        if (Build.VERSION.SDK_INT >= 11) {
            schemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
        } else {
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            schemeRegistry.register(new Scheme("https", socketFactory, 443));
        }
        // The pooling manager lets parallel tasks share mClient instead of each opening its own
        // client.
        ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params, schemeRegistry);
        mClient = new DefaultHttpClient(connMgr, params);

        mClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        // Cookies set by API answers follow the browser-compatible policy and are kept in the
        // PersistentCookieStore installed below, the store that resetClientCookies clears.
        mClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

        PersistentCookieStore cookiesStore = new PersistentCookieStore(mContext);
        mClient.setCookieStore(cookiesStore);

        // CookieSyncManager.createInstance has to exist before CookieManager is used on older
        // Android versions; expired WebView cookies are purged once here.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();

        mIsInited = true;
    }

    /**
     * Builds a TLS context with the platform's default key managers, trust managers and a fresh
     * SecureRandom, and makes its factory the default for all HttpsURLConnection instances; any
     * failure is only printed.
     */
    private void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Performs request in the current thread.
     * <p> The call blocks while network request completes.
     * <p> Response transformation(ResponseProcessor) is NOT performed.
     */
    public Pair<Exception, String> doRequest(RequestType requestType, TreeMap<String, String> rParams) {
        HttpResponse response;
        String result = null;
        Exception exception = null;
        boolean authFailure = false;
        // The thread name only tags log lines, so a re-authorization can be matched to the request
        // that triggered it.
        final String allThreadsTag = Thread.currentThread().getName();

        try {
            // Blocks while another thread holds mRequestLock for an authorization, so this request
            // is signed with the refreshed tokens instead of racing the token swap.
            syncWithAuthorization();

            // After a logout only unregistered users may still call the API; this exception lands
            // in the generic catch and is returned in the pair.
            if (!mIsLoggedIn && !PrefUtils.isUnregUser()) {
                throw new Exception("Not logged in while performing API request");
            }

            boolean success = false;
            HttpUriRequest request = null;

            // Runs at most twice: every pass either succeeds, throws, or on the first
            // authorization failure re-authorizes and continues with authFailure set, so a second
            // failure throws.
            while (!success) {
                // Rebuilt on each pass from the caller's map, so the retried request is signed
                // again after syncAuthorize.
                request = buildHttpRequest(requestType, rParams);
                request.addHeader("X-Client-Version", VersionUtils.getVersionName());
                request.addHeader("X-Client-Lang", MyWorldApp.getInstance().getResources().getConfiguration().locale.getLanguage());
                // Adds the gzip Accept-Encoding header; the body is therefore read below through
                // getUngzippedContent, which handles both compressed and plain entities.
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
                DebugLog.d(TAG, request.getURI().toString());

                // Only GET_VIDEO_METADATA gets an extra header here; addCookie ignores every other
                // type.
                addCookie(requestType, request);
                long start = System.nanoTime();
                // The request goes through ServerRedirect.apply before execution, as on every path
                // in this class that executes on mClient.
                response = mClient.execute(ServerRedirect.apply(request));
                // The video key from this answer is stored before the status is checked, so an
                // error answer may replace it too.
                if (requestType == RequestType.GET_VIDEO_METADATA) {
                    saveVideoKey(response);
                }
                StatusLine statusLine = response.getStatusLine();
                // Elapsed nanoseconds divided by 1,000,000.0 give milliseconds with fractions:
                // 12,500,000 ns is logged as 12.5ms.
                long diff = System.nanoTime() - start;
                DebugLog.d(TAG, "request=" + requestType + ", time=" + (diff / 1000000.0d) + "ms" + ". Status: " + statusLine.getStatusCode());

                HttpEntity entity = response.getEntity();
                // The whole body is read and the stream closed here, which releases the pooled
                // connection; result stays null when the answer has no entity.
                if (entity != null) {
                    InputStream stream = AndroidHttpClient.getUngzippedContent(entity);
                    result = readCloseInputStream(stream, "UTF-8");
                }

                // Any status of 300 or more is an error, because redirects were already followed
                // by the client.
                if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    MyWorldResponseError mailError = null;
                    boolean parsed = true;

                    // Only a non-empty body can be parsed into a specific error; an empty one
                    // falls back to the HTTP status and reason phrase.
                    if (!TextUtils.isEmpty(result)) {
                        switch (requestType) {
                            // A failed mpop token request is always reported as
                            // AUTHORIZATION_FAILED, but from this case, unlike the default branch,
                            // no re-authorization is attempted.
                            case GET_MPOP_TOKEN:
                                mailError = new MyWorldResponseError("Failed to get mpop token", MyWorldResponseError.AUTHORIZATION_FAILED);
                                Log.e(TAG, requestType.toString() + " failed: " + result.toString());
                                break;
                            // These mail API calls are parsed with parseMailApiError instead of
                            // parseError.
                            case USER_PHONES_ADD:
                            case USER_PHONES_VERIFY:
                            case VERIFY_TOKENS_SEND:
                            case VERIFY_TOKENS_CHECK:
                                mailError = MyWorldRequestUtils.parseMailApiError(requestType, result);
                                Log.e(TAG, requestType.toString() + " error: " + mailError.toString());
                                break;
                            // MOBILE_UNREGISTER errors are not parsed, so mailError stays null and
                            // the HTTP status is thrown below.
                            case MOBILE_UNREGISTER:
                                break;
                            default:
                                // When parseError gives null the error codes below are skipped and
                                // the HTTP status is thrown instead.
                                mailError = MyWorldResponseError.parseError(result);
                                Log.e(TAG, MyWorldResponseError.class.getName() + " = " + mailError);
                                if (mailError != null && requestType != RequestType.MOBILE_UNREGISTER) {
                                    if (mailError.errorCode == MyWorldResponseError.AUTHORIZATION_FAILED) {
                                        // First authorization failure: refresh tokens
                                        // synchronously, then loop again with a freshly signed
                                        // request. If another thread is already authorizing,
                                        // syncAuthorize only waits for it to finish.
                                        if (!authFailure) {
                                            authFailure = true;
                                            DebugLog.d(TAG, allThreadsTag + " [" + requestType + "] reask access token");
                                            syncAuthorize();
                                            success = false;
                                            continue;
                                        } else {
                                            // still unauthorized after re-authorization
                                            throw new HttpResponseException(57005, MyWorldApp.getInstance().getResources().getString(R.string.auth_failure));
                                        }
                                    } else if (mailError.errorCode == MyWorldResponseError.NOT_VERIFIED) {
                                        // Tells the UI through a local broadcast; the error is
                                        // still thrown after the switch.
                                        sendNotVerifiedBroadcast();
                                    } else if (mailError.errorCode == MyWorldResponseError.MRIM_DISABLED) {
                                        sendMrimDisabledBroadcast();
                                    }
                                }
                        }
                    } else {
                        parsed = false;
                    }

                    success = true;
                    // A parsed error wins over the HTTP status: with status 400 and a body giving
                    // code C and message M, the exception carries C and M.
                    if (parsed && mailError != null) {
                        throw new HttpResponseException(mailError.errorCode, mailError.errorMsg);
                    } else {
                        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                    }
                } else {
                    success = true;
                }
            }
            // Success: no exception and the body text, which is null when the answer had no
            // entity.
            return new Pair<>(null, result);
        } catch (HttpResponseException httpResponseExecption) {
            Log.e(TAG, "a HttpResponseException inside doRequest(): " + requestType + " " + httpResponseExecption.getMessage(), httpResponseExecption);
            exception = httpResponseExecption;
            // A ban, or the 57005 code thrown above when re-authorization did not help, logs out
            // an authorized user and closes the main menu; errors of FRIENDS_ADD never do this.
            if (PrefUtils.isAuthorized() && (httpResponseExecption.getStatusCode() == MyWorldResponseError.USER_IS_BANNED
                    || httpResponseExecption.getStatusCode() == 57005) && requestType != RequestType.FRIENDS_ADD) {
                mIsLoggedIn = false;
                MainMenuActivity.quit();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "a ClientProtocolException inside doRequest(): " + e.getMessage(), e);
            exception = e;
        } catch (IOException e) {
            Log.e(TAG, "a IOException inside doRequest(): " + e.getMessage(), e);
            exception = e;
        } catch (JSONException e) {
            Log.e(TAG, "a JSONException inside doRequest(): " + e.getMessage(), e);
            exception = e;
        } catch (Exception e) {
            Log.e(TAG, "a Exception inside doRequest():: " + e.getMessage(), e);
            exception = e;
        }
        // Failure result: the exception plus whatever body text was read, so callers can still
        // look at the server's error body.
        return new Pair<>(exception, result);
    }

    /**
     * Same local-broadcast route as sendNotVerifiedBroadcast, used when an error body reports
     * MRIM_DISABLED.
     */
    private void sendMrimDisabledBroadcast() {
        LocalBroadcastManager.getInstance(MyWorldApp.getInstance()).sendBroadcast(new Intent("ru.pelraro.my.MRIM_DISABLED"));
    }


    /**
     * Adds a request header rather than a cookie: the saved video key goes in x-video-auth for
     * metadata requests, and only when one has been saved.
     */
    private void addCookie(RequestType requestType, HttpUriRequest request) {
        switch (requestType) {
            case GET_VIDEO_METADATA:
                String videoKey = PrefUtils.getVideoKey();
                if (!TextUtils.isEmpty(videoKey)) {
                    request.setHeader("x-video-auth", videoKey);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans all Set-Cookie headers for a video_key pair and keeps the text after its '=':
     * 'video_key=abc; path=/' yields 'abc'. When several match, the last one wins; without a match
     * the saved key is left unchanged.
     */
    private void saveVideoKey(HttpResponse response) {
        String key = null;
        Header[] headers = response.getHeaders("Set-Cookie");
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                String value = header.getValue();
                if (!TextUtils.isEmpty(value) && value.contains("video_key")) {
                    String[] items = value.split(";");
                    if (items.length > 0) {
                        for (String item : items) {
                            if (item.contains("video_key")) {
                                String[] keyValue = item.split("=");
                                key = keyValue[1];
                            }
                        }
                    }
                }
            }
            if (key != null) {
                PrefUtils.setVideoKey(key);
            }
        }
    }


    /**
     * Blocks until a running authorization ends by taking and at once releasing mAuthLock. If the
     * lock is free it returns without waiting; if the holder finishes between the check and
     * lock(), lock() simply succeeds.
     */
    private void waitAuthorization() {
        final String allThreadsTag = Thread.currentThread().getName();
        DebugLog.d(TAG, allThreadsTag + " : " + "Waiting of authorization.");
        if (mAuthLock.isLocked()) {
            try {
                mAuthLock.lock();
                DebugLog.d(TAG, allThreadsTag + " : " + "Waiting of authorization. mAuthLock locked.");
            } finally {
                mAuthLock.unlock();
                DebugLog.d(TAG, allThreadsTag + " : " + "Waiting of authorization. mAuthLock unlocked.");
            }
        }
        DebugLog.d(TAG, allThreadsTag + " : " + "Waiting of authorization finished.");
    }

    /**
     * Same take-and-release wait, but on mRequestLock, which an authorizing thread holds together
     * with mAuthLock; used at the start of doRequest.
     */
    private void syncWithAuthorization() {
        final String allThreadsTag = Thread.currentThread().getName();
        if (mRequestLock.isLocked()) {
            try {
                mRequestLock.lock();
                DebugLog.d(TAG, allThreadsTag + " : " + "Sync with authorization. mRequestLock locked.");
            } finally {
                mRequestLock.unlock();
                DebugLog.d(TAG, allThreadsTag + " : " + "Sync with authorization. mRequestLock unlocked.");
            }
        }
    }

    /**
     * Lines are rejoined with "\n", so "a\r\nb" becomes "a\nb\n". A non-empty body always ends
     * with a newline. An empty stream gives "". A read failure is thrown, not returned as a
     * partial body.
     */
    private String readCloseInputStream(InputStream is, String charsetName) throws IOException {
        // read all data from stream to result
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName), 8 * 1024);
        String line;
        StringBuilder result = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            throw e;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is only logged, so whatever text was read before it is returned.
            DebugLog.printStackTrace(e);
        } finally {
            try {
                // The stream is closed on every path; a failure to close is printed and otherwise
                // ignored.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Turns a RequestType and its params into the HTTP request: first signs a copy of the params,
     * then picks the endpoint and HTTP method by type.
     */
    private HttpUriRequest buildHttpRequest(RequestType requestType, TreeMap<String, String> params) {
        // Signing works on this copy, so the caller's map stays as passed and each pass of
        // doRequest's retry loop signs from the same starting point.
        TreeMap<String, String> rParams = new TreeMap<>(params);

        // Suggest requests are sent unsigned; the three upload types pass the img_file key by name
        // to signParams, every other type is signed plainly.
        switch (requestType) {
            case SUGGEST_JOB:
            case SUGGEST_SCHOOL:
            case SUGGEST_INSTITUTE:
            case SUGGEST_COLLEGE:
            case SUGGEST_FACULTY:
            case SUGGEST_CATHEDRA:
                break;
            default:
                if (requestType.equals(RequestType.UPLOAD_PHOTO_FILE)
                        || requestType.equals(RequestType.PHOTOS_UPLOAD_AVATAR)
                        || requestType.equals(RequestType.USERS_SET_COVER)) {
                    MyWorldRequestUtils.signParams(mContext, rParams, "img_file");
                } else {
                    MyWorldRequestUtils.signParams(mContext, rParams);
                }
                break;
        }

        // Mail API calls, video metadata, signup and registration, the profile lookup and the
        // absolute status and catalog endpoints receive params, the caller's map that signParams
        // never touched, instead of the signed copy.
        switch (requestType) {
            // mail api
            case USER_PHONES_ADD:
                return MyWorldRequestUtils.buildMailApiRequest("user/phones/add", params);
            case USER_PHONES_VERIFY:
                return MyWorldRequestUtils.buildMailApiRequest("user/phones/verify", params);
            case VERIFY_TOKENS_SEND:
                return MyWorldRequestUtils.buildMailApiRequest("tokens/send", params);
            case VERIFY_TOKENS_CHECK:
                return MyWorldRequestUtils.buildMailApiRequest("user/phones/verify/confirm", params);
            case GET_MPOP_TOKEN:
                return MyWorldRequestUtils.buildMailApiRequest("tokens", params);

            // Plain API reads and simple actions: all become a GET built from the signed map.
            case MOBILE_UNREGISTER:
            case GET_STREAM_LAST:
            case GET_STREAM_PREVIOUS:
            case GET_STREAM_BY_AUTHOR_LAST:
            case GET_STREAM_BY_AUTHOR_PREVIOUS:
            case GET_USERS_INFO:
            case GET_FRIENDS_LAST:
            case GET_FRIENDS_WITH_MUSIC_LAST:
            case GET_FRIENDS_WITH_MUSIC_PREVIOUS:
            case GET_FRIENDS_PREVIOUS:
            case GET_GUESTS_LAST:
            case GET_GUESTS_PREVIOUS:
            case GET_INVITATION_COUNT:
            case GET_FRIENDS_ONLINE:
            case GET_THREADS_LIST_LAST:
            case GET_THREADS_LIST_PREVIOUS:
            case GET_THREAD_LAST:
            case GET_THREAD_PREVIOUS:
            case HAS_NEW_MESSAGES:
            case GET_UNREAD_COUNT:
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
            case GET_PHOTOS:
            case GET_ALBUMS:
            case GET_COMMENTS_LAST:
            case GET_COMMENTS_PREVIOUS:
            case GET_SUGGESTS:
            case GET_PHOTO_STREAM_LAST:
            case GET_PHOTO_STREAM_PREVIOUS:
            case GET_PHOTO_STAT:
            case PHOTOS_GET_STREAM:
            case USERS_GET_COVER:
            case FRIENDS_GET_COMMON_LAST:
            case FRIENDS_GET_COMMON_PREVIOUS:
            case GUEST_ADD:
            case FRIENDS_ADD:
            case AUDIO_GET_FIRST:
            case AUDIO_GET_PREVIOUS:
            case AUDIO_LINK:
            case AUDIO_UNLINK:
            case NOTIFY_GET:
            case NOTIFY_ACTION:
            case MOBILE_REGISTER:
            case MICROPOST_GET:
            case PHOTOS_SET_AVATAR:
            case USERS_SET_ONLINE:
            case VIDEO_TOP:
            case VIDEO_LAST:
            case VIDEO_RECOMMENDED:
            case VIDEO_ADD:
            case VIDEO_ALBUMS:
            case VIDEO_RELATED:
            case VIDEO_DEL:
            case VIDEO_BY_THREAD_ID:
            case AUDIO_ALBUMS_FREE:
            case STREAM_FILTERS:
            case GET_ATTACHMENTS:
                return MyWorldRequestUtils.buildHttpGet(rParams);
            // Takes the unsigned params, whose only entry from getVideoMetadata is the metadata
            // url.
            case GET_VIDEO_METADATA:
                return MyWorldRequestUtils.buildVideoMetadataUrl(params);
            // The six suggest types share one builder and differ only in the path segment passed
            // to it.
            case SUGGEST_JOB:
                return MyWorldRequestUtils.buildSuggestRequest("job", rParams);
            case SUGGEST_SCHOOL:
                return MyWorldRequestUtils.buildSuggestRequest("school", rParams);
            case SUGGEST_INSTITUTE:
                return MyWorldRequestUtils.buildSuggestRequest("institute", rParams);
            case SUGGEST_COLLEGE:
                return MyWorldRequestUtils.buildSuggestRequest("college", rParams);
            case SUGGEST_FACULTY:
                return MyWorldRequestUtils.buildSuggestRequest("faculty", rParams);
            case SUGGEST_CATHEDRA:
                return MyWorldRequestUtils.buildSuggestRequest("cathedra", rParams);
            // Variants of buildHttpPost; the extra string arguments name keys of the map, from
            // 'text' and 'photo' here up to eight names for POST_STREAM.
            case MULTIPOST_SEND:
                return MyWorldRequestUtils.buildHttpPost(rParams, "text", "photo");
            case POST_STREAM_SHARE:
                return MyWorldRequestUtils.buildHttpPost(rParams, "url", "description", "title", "img_url", "user_text");
            case POST_STREAM:
                return MyWorldRequestUtils.buildHttpPost(rParams, "user_text", "text", "title", "link1_text", "link1_href", "link2_text",
                        "link2_href", "img_url");
            case POST_STREAM_TEXT:
                return MyWorldRequestUtils.buildHttpPost(rParams, "text");
            case POST_MESSAGE_DEFERRED:
            case POST_MESSAGE:
                return MyWorldRequestUtils.buildHttpPost(rParams, "uid", "message");
            case POST_STREAM_COMMENT:
                return MyWorldRequestUtils.buildHttpPost(rParams, "thread_id", "text");
            case UPLOAD_PHOTO_URL:
                return MyWorldRequestUtils.buildHttpPost(rParams, "aid", "img_url", "name", "description", "theme", "tags");
            // Uploads are multipart; img_file is passed apart from the plain fields, and
            // USERS_SET_COVER names no plain fields besides it.
            case UPLOAD_PHOTO_FILE:
                return MyWorldRequestUtils.buildMultipartFileHttpPost(rParams, new String[] {"aid", "name", "description", "theme", "tags"},
                        "img_file");
            case PHOTOS_UPLOAD_AVATAR:
                return MyWorldRequestUtils.buildMultipartFileHttpPost(rParams, new String[] {"left", "top", "width"}, "img_file");
            case USERS_SET_COVER:
                return MyWorldRequestUtils.buildMultipartFileHttpPost(rParams, new String[] {}, "img_file");
            case SEARCH_USERS_LAST:
            case SEARCH_USERS_PREVIOUS:
            case FRIENDS_SEARCH:
            case AUDIO_SEARCH:
            case DIALOGS_FROM_FRIENDS:
            case GROUPS_SEARCH:
            case VIDEO_SEARCH:
                return MyWorldRequestUtils.buildHttpPost(rParams, "query");
            case GET_COUNTRIES:
                return MyWorldRequestUtils.buildGeoRequest("countries", rParams);
            case GET_REGIONS:
                return MyWorldRequestUtils.buildGeoRequest("regions", rParams);
            case GET_CITIES:
                return MyWorldRequestUtils.buildGeoRequest("cities", rParams);
            case GET_PROFILE_CITIES:
                // The country value becomes part of the path: country '1' gives
                // 'profile_cities/1'.
                return MyWorldRequestUtils.buildGeoRequest("profile_cities/" + rParams.get("country"), rParams);
            case USERS_LOOK:
                return MyWorldRequestUtils.buildHttpPost(rParams, "phones", "emails");
            case DIALOGUES_GET_COMPANIONS:
                return MyWorldRequestUtils.buildHttpPost(rParams, "search");
            case GET_MAIL_USER_PROFILE:
                return MyWorldRequestUtils.buildMailApiRequest("user", params, "phone");
            case SIGNUP:
                return MyWorldRequestUtils.buildMailApiPostRequest("user/signup", params);
            case SEND_REG_SMS_CODE:
                return MyWorldRequestUtils.buildMailApiPostRequest("tokens/send", params);
            case CONFIRM_REGISTRATION:
                return MyWorldRequestUtils.buildMailApiPostRequest("user/signup/confirm", params);
            // Absolute endpoints outside the API get the caller's map unsigned.
            case GET_TELED_USER_INFO:
                return MyWorldRequestUtils.buildGenericGetRequest("http://status.social.example/online_status", params);
            case STAT_CONSUMER:
                return MyWorldRequestUtils.buildHttpPost(rParams, "batch");
            case SAVE_ANKETA:
                return MyWorldRequestUtils.buildHttpPost(rParams, "name", "last_name", "birthday", "sex", "show_age", "city",
                        "marital_status", "partner");
            case SAVE_JOB:
            case DELETE_JOB:
                return MyWorldRequestUtils.buildHttpPost(rParams, "jobs");
            case SAVE_EDUCATION:
            case DELETE_EDUCATION:
                return MyWorldRequestUtils.buildHttpPost(rParams, "education");
            case GET_ALTERATIVE_EMAILS:
            case CHECK_EMAIL:
                return MyWorldRequestUtils.buildMailApiPostRequest("user/exists", params);
            case GET_COUNTRY_CODE_BY_IP:
                // Passes null params, so no query comes from the map; getCountryCodeByIp sends an
                // empty map anyway.
                return MyWorldRequestUtils.buildGenericGetRequest("http://geo.portal.example/platform/geo/rb", null);
            case GET_AUDIO_TOP_FREE:
                return MyWorldRequestUtils.buildGenericGetRequest("https://mobile.social.example/cgi-bin/app/catalogxml", params);
            // Any type not listed above, such as the delete and subscribe types, falls back to a
            // signed GET.
            default:
                return MyWorldRequestUtils.buildHttpGet(rParams);
        }
    }


    /**
     * Starts authorization in a background task.
     * @see #authorize(String, String)
     */
    @Override
    public AuthorizationTask authorize(AuthorizationTask.AuthorizationTaskListener listener, String login, String password) {
        return (AuthorizationTask) new AuthorizationTask(listener, login, password).executeParallel();
    }

    /**
     * Variant of authorize for the second login step; the task also carries the continue URL.
     */
    public AuthorizationTask continueAuthorize(AuthorizationTask.AuthorizationTaskListener listener, String login, String password, String continueUrl) {
        return (AuthorizationTask) new AuthorizationTask(listener, login, password, continueUrl).executeParallel();
    }

    /**
     * Shortest form: no response processor and no cache read.
     */
    private AsyncRequestTask startRequestTask(RequestType requestType, TreeMap<String, String> rParams, AsyncRequestListener listener) {
        return startRequestTask(requestType, rParams, listener, null, false);
    }

    private AsyncRequestTask startRequestTask(RequestType requestType, TreeMap<String, String> rParams, AsyncRequestListener listener, ResponseProcessor processor) {
        return startRequestTask(requestType, rParams, listener, processor, false);
    }

    /**
     * Every async request funnels through here: the task gets the shared Context, is told through
     * setReadCache whether to use the cache, and is started in parallel before being returned.
     */
    private AsyncRequestTask startRequestTask(RequestType requestType, TreeMap<String, String> rParams, AsyncRequestListener listener, ResponseProcessor processor, boolean needCach) {
        AsyncRequestTask task = new AsyncRequestTask(mContext, requestType, rParams, listener, processor);
        task.setReadCache(needCach);
        return (AsyncRequestTask) task.executeParallel();
    }

    /**
     * @param limit if <=0 field is not set
     */
    @Override
    public AsyncRequestTask streamGetLast(AsyncRequestListener listener, int limit, boolean needCach, String filterGroup) {
        // Only this first-page read can ask for the cache; streamGetPrevious always passes false.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get");
        rParams.put("filter_group", filterGroup);

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_LAST, rParams, listener, null, needCach);
    }

    /**
     * @param limit if <=0 field is not set
     */
    @Override
    public AsyncRequestTask streamGetPrevious(AsyncRequestListener listener, String skip, int limit, String filterGroup) {
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get");
        rParams.put("filter_group", filterGroup);

        // skip is the paging cursor from the previous page and is sent only when non-empty, so an
        // empty skip asks for the newest events again.
        if (!TextUtils.isEmpty(skip)) {
            rParams.put("skip", skip);
        }
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_PREVIOUS, rParams, listener, null);
    }

    /**
     * Feed for unregistered users: stream.get_free with the fixed android3 group. Categories are
     * joined by buildVarargParam and sent only when that gives text; null or an empty list sends
     * no category.
     */
    public AsyncRequestTask streamGetFreeLast(AsyncRequestListener listener, int limit, boolean needCach, ArrayList<Integer> categories) {
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get_free");
        rParams.put("filter_group", "android3");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (categories != null && !categories.isEmpty()) {
            String value = MyWorldRequestUtils.buildVarargParam(categories);

            if (!TextUtils.isEmpty(value)) {
                rParams.put("category", value);
            }
        }

        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_FREE_LAST, rParams, listener, null, needCach);
    }

    public AsyncRequestTask streamGetFreePrevious(AsyncRequestListener listener, String skip, int limit, ArrayList<Integer> categories) {
        // Paged counterpart of streamGetFreeLast with the same category handling, plus skip when
        // non-empty; it never reads the cache.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get_free");
        rParams.put("filter_group", "android3");

        if (!TextUtils.isEmpty(skip)) {
            rParams.put("skip", skip);
        }
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (categories != null && !categories.isEmpty()) {
            String value = MyWorldRequestUtils.buildVarargParam(categories);

            if (!TextUtils.isEmpty(value)) {
                rParams.put("category", value);
            }
        }

        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_FREE_PREVIOUS, rParams, listener, null);
    }


    @Override
    public AsyncRequestTask streamGetByAuthorLast(AsyncRequestListener listener, String uid, int limit) {
        // appendFreeMethodSuffix picks the _free variant for unregistered users; a null or empty
        // uid sends no uid at all.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", appendFreeMethodSuffix("stream.getByAuthor"));
        rParams.put("filter_group", "android3");

        if (!TextUtils.isEmpty(uid)) {
            rParams.put("uid", uid);
        }

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_BY_AUTHOR_LAST, rParams, listener);
    }



    @Override
    public AsyncRequestTask streamGetByAuthorPrevious(AsyncRequestListener listener, String uid, String skip, int limit) {
        // Next page of the author's stream: skip, like uid and limit, is sent only when set.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", appendFreeMethodSuffix("stream.getByAuthor"));
        rParams.put("filter_group", "android3");

        if (!TextUtils.isEmpty(uid)) {
            rParams.put("uid", uid);
        }

        if (!TextUtils.isEmpty(skip)) {
            rParams.put("skip", skip);
        }

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_STREAM_BY_AUTHOR_PREVIOUS, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamPost(AsyncRequestListener listener, String userText, String text, String title, String link1Text, String link1Href, String link2Text, String link2Href, String imgUrl) {
        // Each optional field is sent only when non-empty, so passing null and passing '' both
        // leave it out.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.post");

        if (!TextUtils.isEmpty(userText)) {
            rParams.put("user_text", userText);
        }

        if (!TextUtils.isEmpty(text)) {
            rParams.put("text", text);
        }

        if (!TextUtils.isEmpty(title)) {
            rParams.put("title", title);
        }

        if (!TextUtils.isEmpty(link1Text)) {
            rParams.put("link1_text", link1Text);
        }

        if (!TextUtils.isEmpty(link1Href)) {
            rParams.put("link1_href", link1Href);
        }

        if (!TextUtils.isEmpty(link2Text)) {
            rParams.put("link2_text", link2Text);
        }

        if (!TextUtils.isEmpty(link2Href)) {
            rParams.put("link2_href", link2Href);
        }

        if (!TextUtils.isEmpty(imgUrl)) {
            rParams.put("img_url", imgUrl);
        }

        return startRequestTask(RequestType.POST_STREAM, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamPost(AsyncRequestListener listener, String userText, String text, String title, String link1Text, String link1Href, String imgUrl) {
        // Delegates to the full form with both second-link fields null, so they are not sent.
        return streamPost(listener, userText, userText, title, link1Text, link1Href, null, null, imgUrl);
    }

    @Override
    public AsyncRequestTask streamPost(AsyncRequestListener listener, String userText, String text, String title, String imgUrl) {
        // Delegates with every link field null, so only the user text, title and image url can be
        // sent.
        return streamPost(listener, userText, userText, title, null, null, null, null, imgUrl);
    }

    /**
     * @param flags if you want privileges and career set this param
     */
    @Override
    public AsyncRequestTask usersGetInfo(AsyncRequestListener listener, int flags, String... uids) {
        // flags is tested bit by bit: FLAG_PRIVILEGES (1) adds privileges=1 and FLAG_CAREER (2)
        // adds full_career=1, so flags 0 sends neither. The uids are joined by buildVarargParam
        // and left out when that gives nothing.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", appendFreeMethodSuffix("users.getInfo"));
        rParams.put("is_friend", "1");

        if ((flags & FLAG_PRIVILEGES) > 0) {
            rParams.put("privileges", "1");
        }

        if ((flags & FLAG_CAREER) > 0) {
            rParams.put("full_career", "1");
        }

        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        if (uids != null) {
            String value = MyWorldRequestUtils.buildVarargParam(uids);
            if (!TextUtils.isEmpty(value)) {
                rParams.put("uids", value);
            }
        }

        rParams.put("with_filed_url", "1");

        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        return startRequestTask(RequestType.GET_USERS_INFO, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsGetLast(AsyncRequestListener listener, boolean ext, int limit, String otherUid, boolean needCach, ResponseProcessor processor, boolean withMusic) {
        // withMusic switches to the music request type, adds with_audio and privileges, and drops
        // the caller's processor. otherUid, when given, is sent as uid2; this first page may read
        // the cache.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("friends.get"));
        rParams.put("v", "1");
        rParams.put("ext", ext ? "1" : "0");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        RequestType type = RequestType.GET_FRIENDS_LAST;
        if (withMusic) {
            type = RequestType.GET_FRIENDS_WITH_MUSIC_LAST;
            rParams.put("with_audio", "1");
            rParams.put("privileges", "1");
            processor = null;
        }

        rParams.put("with_filed_url", "1");

        if (otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        return startRequestTask(type, rParams, listener, processor, needCach);
    }

    /**
     * @param offset last element where you stopped
     */
    @Override
    public AsyncRequestTask friendsGetPrevious(AsyncRequestListener listener, boolean ext, int limit, int offset, String otherUid, ResponseProcessor processor, boolean withMusic) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("friends.get"));
        rParams.put("v", "1");
        rParams.put("ext", ext ? "1" : "0");

        // offset is sent only when positive, so 0 and negative values both ask from the start.
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        RequestType type =  RequestType.GET_FRIENDS_PREVIOUS;
        if (withMusic) {
            type = RequestType.GET_FRIENDS_WITH_MUSIC_PREVIOUS;
            rParams.put("with_audio", "1");
            rParams.put("privileges", "1");
            processor = null;
        }

        if (otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        rParams.put("with_filed_url", "1");

        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        return startRequestTask(type, rParams, listener, processor);
    }

    @Override
    public AsyncRequestTask usersGetGuestsLast(AsyncRequestListener listener, boolean ext, int limit, boolean needCach) {
        // Guests list; only this first page can read the cache.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.getGuests");
        rParams.put("ext", ext ? "1" : "0");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        rParams.put("with_filed_url", "1");

        rParams.put("with_achievement", "1");

        return startRequestTask(RequestType.GET_GUESTS_LAST, rParams, listener, null, needCach);
    }

    /**
     * @param offset last element where you stopped
     */
    @Override
    public AsyncRequestTask usersGetGuestsPrevious(AsyncRequestListener listener, boolean ext, int limit, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.getGuests");
        rParams.put("ext", ext ? "1" : "0");

        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        rParams.put("with_filed_url", "1");

        rParams.put("with_achievement", "1");

        return startRequestTask(RequestType.GET_GUESTS_PREVIOUS, rParams, listener, null);
    }

    @Override
    public AsyncRequestTask friendsGetInvitationsCount(AsyncRequestListener listener, String otherUid) {
        // Counts pending invitations; otherUid is sent as uid.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.getInvitationsCount");
        rParams.put("uid", otherUid);
        return startRequestTask(RequestType.GET_INVITATION_COUNT, rParams, listener);
    }

    /**
     * @param offset last element where you stopped
     */
    @Override
    public AsyncRequestTask friendsGetOnline(AsyncRequestListener listener, int limit, int offset, String otherUid) {
        // Online friends, paged by limit and offset, each sent only when positive.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("friends.getOnline"));

        rParams.put("ext", "1");

        rParams.put("with_filed_url", "1");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        rParams.put("uid2", otherUid);
        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        return startRequestTask(RequestType.GET_FRIENDS_ONLINE, rParams, listener);
    }

    @Override
    public AsyncRequestTask hasNewMessagesInThread(AsyncRequestListener listener, String myUid, String otherUid) {
        // Uses the thread-list method with both uids, answered under HAS_NEW_MESSAGES so the
        // listener can tell it apart from an ordinary thread-list read.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "messages.getThreadsList");
        rParams.put("uid", myUid);
        rParams.put("uid2", otherUid);
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.HAS_NEW_MESSAGES, rParams, listener);
    }

    @Override
    public AsyncRequestTask messagesSetTypingStatus(AsyncRequestListener listener, String toUid, boolean isTyping) {
        // The typing state rides on messages.post with action write_on or write_off instead of a
        // message body.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "messages.post");
        rParams.put("uid", toUid);

        if (isTyping) {
            rParams.put("action", "write_on");
        } else {
            rParams.put("action", "write_off");
        }

        return startRequestTask(RequestType.POST_MESSAGE_TYPE_STATUS, rParams, listener);
    }

    /**
     * Performs messages.post request in the current thread.
     * <p> The call blocks while network request completes.
     * <p> Response transformation(ResponseProcessor) is NOT performed.
     */
    @Override
    public Pair<Exception, String> syncMessagesPost(String uid, String message) {
        // Runs on the calling thread through doRequest; raw=1 is added only on this synchronous
        // path.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "messages.post");
        rParams.put("uid", uid);
        rParams.put("raw", "1");
        rParams.put("message", message);
        return doRequest(RequestType.POST_MESSAGE, rParams);
    }

    @Override
    public AsyncRequestTask messagesDelete(AsyncRequestListener listener, String uid2, String messageId) {
        // The message id goes in the post parameter, the companion's id in uid2.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "messages.delete");
        rParams.put("post", messageId);
        rParams.put("uid2", uid2);
        return startRequestTask(RequestType.DELETE_MESSAGE, rParams, listener);
    }

    @Override
    public AsyncRequestTask messagesDeleteThread(AsyncRequestListener listener, String uid2) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "messages.deleteThread");
        rParams.put("uid", uid2);
        return startRequestTask(RequestType.DELETE_THREAD, rParams, listener);
    }
    
    // STREAM

    @Override
    public AsyncRequestTask streamComment(AsyncRequestListener listener, String threadId, String text, String rt) {
        // rt is optional and sent only when non-null, so an empty string is still sent.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.comment");
        rParams.put("thread_id", threadId);
        rParams.put("text", text);
        
        if (rt != null) {
            rParams.put("rt", rt);
        }
        return startRequestTask(RequestType.POST_STREAM_COMMENT, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamLike(AsyncRequestListener listener, String threadId) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.like");
        rParams.put("thread_id", threadId);
        return startRequestTask(RequestType.POST_STREAM_LIKE, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamUnlike(AsyncRequestListener listener, String threadId) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.unlike");
        rParams.put("thread_id", threadId);
        return startRequestTask(RequestType.POST_STREAM_UNLIKE, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamDeleteComment(AsyncRequestListener listener, String threadId, Comment comment) {
        // Uses the comment's id; a null comment throws NullPointerException before any request is
        // built.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "comment.delete");
        rParams.put("thread_id", threadId);
        rParams.put("comment_id", comment.id);
        return startRequestTask(RequestType.DELETE_STREAM_COMMENT, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamDeleteEvent(AsyncRequestListener listener, FeedEvent event) {
        // Only the event's threadId is sent.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.delete");
        rParams.put("thread_id", event.threadId);
        return startRequestTask(RequestType.DELETE_STREAM_EVENT, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamShare(AsyncRequestListener listener, String url, String description, String title, String imgUrl, String userText) {
        // url is always put; the other fields only when non-empty.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.share");
        rParams.put("url", url);

        if (!TextUtils.isEmpty(description)) {
            rParams.put("description", description);
        }

        if (!TextUtils.isEmpty(title)) {
            rParams.put("title", title);
        }

        if (!TextUtils.isEmpty(imgUrl)) {
            rParams.put("img_url", imgUrl);
        }

        if (!TextUtils.isEmpty(userText)) {
            rParams.put("user_text", userText);
        }

        return startRequestTask(RequestType.POST_STREAM_SHARE, rParams, listener);
    }

    // PHOTO

    /**
     * @param limit if <=0 field is not set<p>
     * @param offset if <=0 field is not set
     * @param pids photo id's
     */
    @Override
    public AsyncRequestTask photosGet(AsyncRequestListener listener, String otherUid, String aid, int limit, int offset, String... pids) {
        // aid and otherUid are sent when non-null, limit and offset when positive, and pids joined
        // by buildVarargParam when that gives text; with none of them only the method and defaults
        // are sent.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("photos.get"));

        if (aid != null) {
            rParams.put("aid", aid);
        }

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        if (pids != null) {
            String value = MyWorldRequestUtils.buildVarargParam(pids);
            if (!TextUtils.isEmpty(value)) {
                rParams.put("pids", value);
            }
        }

        if (otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.GET_PHOTOS, rParams, listener);
    }

    public AsyncRequestTask photosGet(AsyncRequestListener listener, String threadId) {
        // Form keyed by thread: type is the enum name PHOTO of ShareTool.ContentType.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", appendFreeMethodSuffix("photos.get"));
        rParams.put("thread_id", threadId);
        rParams.put("type", ShareTool.ContentType.PHOTO.name());
        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_PHOTOS, rParams, listener);
    }

    @Override
    public AsyncRequestTask photosCopy(AsyncRequestListener listener, String uid, String absPid) {
        // Copies one photo into the fixed _mydialog album for the user in uid2; syncPhotosCopy
        // below sends the same params on the calling thread.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.copy");
        rParams.put("aid", "_mydialog");
        rParams.put("pid", absPid);
        rParams.put("uid2", uid);
        return startRequestTask(RequestType.COPY_PHOTOS, rParams, listener);
    }

    @Override
    public Pair<Exception, String> syncPhotosCopy(String uid, String absPid) {
        // Same params as photosCopy, but executed through doRequest and returned as an exception
        // and body pair.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.copy");
        rParams.put("aid", "_mydialog");
        rParams.put("pid", absPid);
        rParams.put("uid2", uid);
        return doRequest(RequestType.COPY_PHOTOS, rParams);
    }

    /**
     * @param aids album id's
     */
    @Override
    public AsyncRequestTask photosGetAlbums(AsyncRequestListener listener, boolean needCach, String otherUid, String... aids) {
        // aids are joined with buildVarargParam; needCach lets the task read the cache.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("photos.getAlbums"));

        if (otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        if (aids != null) {
            String value = MyWorldRequestUtils.buildVarargParam(aids);
            if (!TextUtils.isEmpty(value)) {
                rParams.put("aids", value);
            }
        }

        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.GET_ALBUMS, rParams, listener, null, needCach);
    }

    /**
     * @param imageUrl url of image you want to upload to our server
     */
    @Override
    public AsyncRequestTask photosUploadUrl(AsyncRequestListener listener, String aid, String imageUrl, String name, String description, int theme, String... tags) {
        // Shares its base params with photosUploadFile; the image is referenced by url, so
        // buildHttpRequest builds a plain POST rather than a multipart one.
        TreeMap<String, String> rParams = getDefaultUploadPhotoParams(aid, name, description, theme, tags);
        rParams.put("img_url", imageUrl);
        return startRequestTask(RequestType.UPLOAD_PHOTO_URL, rParams, listener);
    }

    /**
     * Performs photos.upload request in the current thread.
     * <p> The call blocks while network request completes.
     * @param imageUri uri of image you want to upload to our server
     */
    @Override
    public Pair<Exception, String> photosUploadFile(String aid, Uri imageUri, String name, String description, int theme, String otherUid, boolean skipHistory, String... tags) {
        // Blocks the calling thread. img_file carries the Uri as a string; buildHttpRequest turns
        // it into a multipart POST and passes img_file to signParams by name.
        TreeMap<String, String> rParams = getDefaultUploadPhotoParams(aid, name, description, theme, tags);
        if (skipHistory) {
            rParams.put("skip_history", "1");
        }
        if (otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        rParams.put("img_file", imageUri.toString());

        return doRequest(RequestType.UPLOAD_PHOTO_FILE, rParams);
    }

    /**
     * @param limit if <=0 field is not set
     */
    @Override
    public AsyncRequestTask streamGetCommentsLast(AsyncRequestListener listener, String threadId, int limit) {
        // First page of comments; no cache read.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("stream.getComments"));
        rParams.put("thread_id", threadId);

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.GET_COMMENTS_LAST, rParams, listener, null);
    }

    @Override
    public AsyncRequestTask streamGetCommentsPrevious(AsyncRequestListener listener, String threadId, int limit, String aftrId, long afterIdLong) {
        // after_id can come as text or as a number; the number is put second, so when both are set
        // it wins: aftrId 'x' and afterIdLong 7 send after_id=7.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("stream.getComments"));
        rParams.put("thread_id", threadId);

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (!TextUtils.isEmpty(aftrId)) {
            rParams.put("after_id", aftrId);
        }
        if (afterIdLong > 0) {
            rParams.put("after_id", String.valueOf(afterIdLong));
        }

        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.GET_COMMENTS_PREVIOUS, rParams, listener, null);
    }

    /**
     * Common photos.upload params: aid and theme always, name, description and tags only when
     * non-empty; tags are joined by buildVarargParam.
     */
    private TreeMap<String, String> getDefaultUploadPhotoParams(String aid, String name, String description, int theme, String[] tags) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.upload");
        rParams.put("aid", aid);

        if (!TextUtils.isEmpty(name)) {
            rParams.put("name", name);
        }

        if (!TextUtils.isEmpty(description)) {
            rParams.put("description", description);
        }

        rParams.put("theme", String.valueOf(theme));

        if (tags != null) {
            String value = MyWorldRequestUtils.buildVarargParam(tags);
            if (!TextUtils.isEmpty(value)) {
                rParams.put("tags", value);
            }
        }
        return rParams;
    }

    /**
     * Fails fast with IllegalStateException when init has not run, unlike getJavaCookieStore.
     */
    public DefaultHttpClient getHttpClient() {
        if (mClient == null) {
            throw new IllegalStateException("mClient == null, you shoud call init() before.. ");
        }
        return mClient;
    }

    /**
     * Refreshes authorization. Note: This method blocks thread.
     * @return whether the user is logged in afterwards
     */
    public boolean syncAuthorize() throws ParseException, IOException, JSONException, MrimDisabledException, TwoPhaseAuthEnableException {
        final String allThreadsTag = Thread.currentThread().getName();
        boolean authorizationLocked = false;
        try {
            // Only the thread that wins tryLock performs the refresh; it then takes mRequestLock
            // too, which holds back new doRequest calls until both are released in finally.
            authorizationLocked = mAuthLock.tryLock();
            if (authorizationLocked) {
                mRequestLock.lock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock locked at syncAuthorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock locked at syncAuthorize");
            } else {
                // Another authorization is running: wait for it and report its outcome through
                // mIsLoggedIn instead of refreshing twice.
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "authorization already started.");
                waitAuthorization();

                return mIsLoggedIn;
            }

            boolean success = false;

            // First renews the web login cookies with the stored login and password, skipped when
            // either is null; a failure here throws before any token request is sent.
            syncGetAuthCookie(PrefUtils.getLogin(), PrefUtils.getPassword());

            // The same request object is sent on every attempt.
            HttpPost request = MyWorldRequestUtils.buildAuthRequestFrom("refresh_token", PrefUtils.getRefreshToken());
            String result = null;

            int attemptsCount = 0;

            StatusLine statusLine = null;
            // attemptsCount++ < 3 allows attempts 1, 2 and 3; a 200 with a non-empty body ends the
            // loop early.
            while (!success && attemptsCount++ < AUTHORIZATION_ATTEMPTS) {
                HttpResponse response = mClient.execute(ServerRedirect.apply(request));
                HttpEntity entity = response.getEntity();
                statusLine = response.getStatusLine();
                if (entity != null) {
                    result = EntityUtils.toString(entity, HTTP.UTF_8);
                }

                success = statusLine.getStatusCode() == HttpStatus.SC_OK && !TextUtils.isEmpty(result);
            }

            // Judged on the last attempt's status: 300 or more logs out and closes the main menu
            // unless the authorization screen is already showing.
            if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                mIsLoggedIn = false;
                DebugLog.e(TAG, "Authorization error: LOGOUT! " + result);

                if (!AuthorizationActivity.isAlreadyShown()) {
                    MainMenuActivity.quit();
                }
            } else {
                // Any lower status counts as logged in; the auth info is saved only when the body
                // has text.
                mIsLoggedIn = true;
                if (!TextUtils.isEmpty(result)) {
                    MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
                    AuthorizationInfo info = parser.parseAuthInfo(result);
                    PrefUtils.saveAuthInfo(info);
                }

                // When no email is known and none was loaded yet, an async users.getInfo with
                // flags 0 is started and its listener handles the email.
                if (TextUtils.isEmpty(PrefUtils.getUserEmail()) && !PrefUtils.isEmailLoaded()) {
                    usersGetInfo(new UserEmailLoadingListener(), 0);
                }

            }
        } finally {
            // Locks are released only by the thread that took them; a thread that only waited
            // never holds them here.
            if (authorizationLocked) {
                mAuthLock.unlock();
                mRequestLock.unlock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock unlocked at syncAuthorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock unlocked at syncAuthorize");
            }
        }
        return mIsLoggedIn;
    }

    /**
     * Executes authorization. Note: This method blocks thread.
     * 
     * @return AuthorizationInfo with all data for later requests.
     * @throws ru.pelraro.my.util.exception.AuthException 
     */
    public AuthorizationInfo authorize(String login, String password) throws ClientProtocolException, IOException, JSONException, AuthException {
        AuthorizationInfo info = null;
        final String allThreadsTag = Thread.currentThread().getName();
        boolean authorizationLocked = false;
        try {
            // Same single-winner locking as syncAuthorize; a thread that loses waits and then
            // returns PrefUtils.loadAuthInfo(), whatever the winning thread saved.
            authorizationLocked = mAuthLock.tryLock();
            if (authorizationLocked) {
                mRequestLock.lock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock locked at authorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock locked at authorize");
            } else {
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "authorization already started.");
                waitAuthorization();
                return PrefUtils.loadAuthInfo();
            }

            // Web login first, then the token exchange, which sends the cookies that login left in
            // the WebView cookie jar.
            syncGetAuthCookie(login, password);
            info = finishAuthorization();
        } finally {
            if (authorizationLocked) {
                mAuthLock.unlock();
                mRequestLock.unlock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock unlocked at syncAuthorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock unlocked at syncAuthorize");
            }
        }
        return info;
    }

    /**
     * Exchanges the mobile host's WebView cookies for tokens, then completes the login in order:
     * saves the tokens, marks the user logged in, registers for push, calls users.createMy and
     * loads the user's own profile.
     */
    private AuthorizationInfo finishAuthorization() throws IOException, JSONException, AuthException {
        // With no cookies for that host, getCookie gives null and that is what
        // buildAuthRequestFrom receives.
        HttpPost request = MyWorldRequestUtils.buildAuthRequestFrom("cookie", CookieManager.getInstance().getCookie("https://mobile.social.example"));

        // Both avatar keys become the current time in milliseconds, refreshed on every login
        // attempt before the request is sent.
        generateAvatarRandomKeys();

        HttpResponse response = mClient.execute(ServerRedirect.apply(request));
        HttpEntity entity = response.getEntity();
        String result = null;
        if (entity != null) {
            result = EntityUtils.toString(entity, HTTP.UTF_8);
        }

        StatusLine statusLine = response.getStatusLine();
        // A 400 may carry a known error_description that becomes a specific exception; unknown
        // ones fall through to the generic status check below.
        if(statusLine.getStatusCode() == 400){
            parseCustom400Error(result);
        }

        // Any remaining status of 300 or more, or an empty body, fails the login with
        // HttpResponseException.
        if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        } else if (TextUtils.isEmpty(result)) {
            throw new HttpResponseException(statusLine.getStatusCode(), "Empty response entity");
        }

        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
        AuthorizationInfo info = parser.parseAuthInfo(result);
        // Tokens are saved before the follow-up calls, which send info.accessToken as session_key.
        PrefUtils.saveAuthInfo(info);
        mIsLoggedIn = true;

        FcmRegistrationService.registerOnServer();

        // syncCreateMyWorld swallows its errors; syncGetMyUserInfo can still throw
        // HttpResponseException after the tokens were saved.
        syncCreateMyWorld(info);
        syncGetMyUserInfo(info);
        return info;
    }


    /**
     * Second step of a two-step login: like authorize, but the cookies are obtained with the
     * continue URL instead of the password.
     */
    public AuthorizationInfo continueAuthorize(String login, String continueUrl) throws ClientProtocolException, IOException, JSONException, AuthException {
        AuthorizationInfo info = null;
        final String allThreadsTag = Thread.currentThread().getName();
        boolean authorizationLocked = false;
        try {
            authorizationLocked = mAuthLock.tryLock();
            if (authorizationLocked) {
                mRequestLock.lock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock locked at authorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock locked at authorize");
            } else {
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "authorization already started.");
                waitAuthorization();
                return PrefUtils.loadAuthInfo();
            }

            syncGetAuthCookieByToken(login, continueUrl);
            info = finishAuthorization();
        } finally {
            if (authorizationLocked) {
                mAuthLock.unlock();
                mRequestLock.unlock();
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mAuthLock unlocked at syncAuthorize");
                DebugLog.d(TAG, "[thread : " + allThreadsTag + "] " + "mRequestLock unlocked at syncAuthorize");
            }
        }
        return info;
    }

    /**
     * Reads error_description from a JSON body: MRIM_DISABLED throws MrimDisabledException,
     * SUSPEND or DELETED throw UserSuspendedException, anything else returns quietly. A body that
     * is not a JSON object makes the constructor throw JSONException.
     */
    private void parseCustom400Error(String result) throws JSONException, AuthException {
        JSONObject resultJSON = new JSONObject(result);
        final String oauthError = resultJSON.optString("error_description");

        if(OAUTH_ERROR_MRIM_DISABLED.equals(oauthError)) throw new MrimDisabledException();
        if(OAUTH_ERROR_SUSPENDED.equals(oauthError) || OAUTH_ERROR_DELETED.equals(oauthError)) throw new UserSuspendedException();
    }

    /**
     * Loads the logged-in user's own profile with the new access token as session_key, signing and
     * executing the GET directly and so bypassing doRequest's lock wait and retry.
     */
    private void syncGetMyUserInfo(AuthorizationInfo info) throws HttpResponseException {
        if (info != null) {
            try {
                TreeMap<String, String> rParams = getDefaultRequestParams();
                rParams.put("method", "users.getInfo");
                rParams.put("session_key", info.accessToken);
                MyWorldRequestUtils.signParams(mContext, rParams);
                
                HttpGet request = MyWorldRequestUtils.buildHttpGet(rParams);
                request.addHeader("X-Client-Version", VersionUtils.getVersionName());

                DebugLog.v(TAG, "syncGetMyUserInfo: " + request.getURI());
                HttpResponse response = mClient.execute(ServerRedirect.apply(request));
                HttpEntity entity = response.getEntity();
                String result = null;
                if (entity != null) {
                    result = EntityUtils.toString(entity, HTTP.UTF_8);
                }

                if (!TextUtils.isEmpty(result)) {
                    MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
                    // An error body wins over parsing: a ban also logs out and clears stored
                    // authorization, and every error is rethrown as HttpResponseException.
                    MyWorldResponseError error = MyWorldResponseError.parseError(result);
                    if (error != null) {
                        if (error.errorCode == MyWorldResponseError.USER_IS_BANNED) {
                            mIsLoggedIn = false;
                            PrefUtils.clearAuthorizationInfo();
                        }
                        throw new HttpResponseException(error.errorCode, error.errorMsg);
                    } else {
                        List<User> userInfo = parser.parseUsersGetInfo(result);
                        if (userInfo != null && !userInfo.isEmpty()) {
                            // Only the first user in the answer is stored.
                            User user = userInfo.get(0);
                            PrefUtils.saveUserInfo(user);

                            PrefUtils.setPhoneVerified(user.isVerified);
                            // An unverified user gets the last verification notice time reset to
                            // 0.
                            if (!user.isVerified) {
                                PrefUtils.setLastVerifNotifTime(0L);
                            }

                            if (user.viralForced) {
                                PrefUtils.clearViralPass(user.uid);
                            }
                        }
                    }
                }
            } catch (HttpResponseException re) {
                // HttpResponseException passes through to the login caller; any other failure,
                // JSON parsing included, is only logged.
                throw re;
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    private void generateAvatarRandomKeys() {
        PrefUtils.setAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
        PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Performs users.createMy request in the current thread.
     * <p> The call blocks while network request completes.
     * <p> Response transformation(ResponseProcessor) is NOT performed.
     */
    public boolean syncCreateMyWorld(AuthorizationInfo info) {
        // Returns false for null info and on any failure; otherwise the parsed users.createMy
        // answer.
        boolean result = false;
        if (info != null) {
            try {
                
                TreeMap<String, String> rParams = getDefaultRequestParams();
                rParams.put("method", "users.createMy");
                rParams.put("session_key", info.accessToken);
                MyWorldRequestUtils.signParams(mContext, rParams);

                HttpGet request = MyWorldRequestUtils.buildHttpGet(rParams);
                request.addHeader("X-Client-Version", VersionUtils.getVersionName());
                HttpResponse response = mClient.execute(ServerRedirect.apply(request));
                HttpEntity entity = response.getEntity();
                String resultString = null;
                if (entity != null) {
                    resultString = EntityUtils.toString(entity, HTTP.UTF_8);
                }
                if (!TextUtils.isEmpty(resultString)) {
                    MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
                    result = parser.parseUsersCreateMy(resultString);
                }
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }
        }
        return result;
    }


    /**
     * Builds the cookie login query: the login is trimmed and URL-encoded, the password only
     * encoded. A null login or password sends nothing and returns normally.
     */
    public void syncGetAuthCookie(String login, String password) throws IOException, MrimDisabledException, TwoPhaseAuthEnableException {
        DebugLog.d(TAG, "syncAuthCookie started");
        if (login != null && password != null) {
            // Create request
            TreeMap<String, String> rParams = new TreeMap<>();
            rParams.put("Login", UrlUtils.urlEncode(login.trim()));
            rParams.put("Password", UrlUtils.urlEncode(password));
            rParams.put("simple", "1");
            rParams.put("mob_json", "1");
            getAuthCookie(login, rParams);
        }
    }

    /**
     * Like syncGetAuthCookie, but authenticates with the continue URL as token. An HTTP error here
     * also closes the main menu before being rethrown.
     */
    public void syncGetAuthCookieByToken(String login, String continueUrl) throws IOException, MrimDisabledException, TwoPhaseAuthEnableException {
        DebugLog.d(TAG, "syncAuthCookie started");
        if (login != null && continueUrl != null) {
            // Create request
            TreeMap<String, String> rParams = new TreeMap<>();
            rParams.put("Login", UrlUtils.urlEncode(login.trim()));
            rParams.put("token", UrlUtils.urlEncode(continueUrl));

            try {
                getAuthCookie(login, rParams);
            } catch (HttpResponseException e) {
                DebugLog.e(TAG, "Web cookie: login/password incorrect LOGOUT! ");

                MainMenuActivity.quit();

                throw e;
            }
        }
    }

    /**
     * Performs the cookie login GET for either credential kind. Reusable tsa or GarageID cookies
     * are attached first; a status of 300 or more drains the entity so the pooled connection is
     * freed, then throws.
     */
    private void getAuthCookie(String login, TreeMap<String, String> rParams) throws IOException, MrimDisabledException, TwoPhaseAuthEnableException {
        HttpGet request = MyWorldRequestUtils.buildGenericGetRequest("https://auth.portal.example/cgi-bin/auth", rParams);

        addMailAuthCookiesToRequest(login, request);

        HttpResponse response = mClient.execute(ServerRedirect.apply(request));
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        // The login is recorded before the body is checked, so it is stored even when
        // processCookieResponse then throws for bad credentials or a second step.
        PrefUtils.setLastSuccessfulLogin(login);
        processCookieResponse(response);
    }

    /**
     * Turns the cookie login answer into WebView cookies. The body is read once, existing cookies
     * are wiped, the two status checks may throw, and only then are the failure marker and
     * Set-Cookie headers examined.
     */
    private void processCookieResponse(HttpResponse response) throws IOException, MrimDisabledException, TwoPhaseAuthEnableException {
        DebugLog.d(TAG, "processCookieResponse");

        InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
        final String responseString = readCloseInputStream(stream, "UTF-8");

        CookieManager.getInstance().setAcceptCookie(true);
        // Wiping comes before checkForTwoPhase, so the cookies that method stores are not removed
        // again.
        CookieManager.getInstance().removeAllCookie();

        Header[] headers = response.getHeaders("Set-Cookie");

        checkForMrimDisabled(response);
        checkForTwoPhase(response, responseString);

        // A body containing fail=1, or an answer without any Set-Cookie header, counts as wrong
        // credentials and is reported as 401 with a localized message.
        if (responseString.contains("fail=1") || headers.length == 0) {
            throw new HttpResponseException(HttpStatus.SC_UNAUTHORIZED, mContext.getString(R.string.invalid_credentials_message));
        }

        for (Header header : headers) {
            if (header.getName().contains("Set-Cookie")) {
                String setCookieVal = header.getValue();

                // Save tsa cookie so that a later login with the same account can reuse it
                if (header.getValue().contains("tsa")) {
                    int tsaIndex = -1;

                    // Only the first ';'-separated piece containing tsa is stored under the auth
                    // host, for example 'tsa=abc' from 'tsa=abc; path=/'; saveTsaCookieToPref
                    // reads it back from the WebView, so setCookie must come first.
                    String[] parts = Pattern.compile(";").split(header.getValue());

                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].contains("tsa")) {
                            tsaIndex = i;
                            break;
                        }
                    }

                    if (tsaIndex != -1) {
                        CookieManager.getInstance().setCookie("https://auth.portal.example", parts[tsaIndex]);

                        saveTsaCookieToPref();
                    }
                }

                // Save GarageID cookie so that a later login with the same account can reuse it
                if (setCookieVal.contains("GarageID")) {
                    int garageIdIndex = -1;

                    // Same search for GarageID; here the whole piece, name included, is kept in
                    // preferences, which is why addMailAuthCookiesToRequest sends it as is while
                    // it prefixes the bare tsa value with 'tsa='.
                    String[] parts = Pattern.compile(";").split(header.getValue());

                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].contains("GarageID")) {
                            garageIdIndex = i;
                            break;
                        }
                    }

                    if (garageIdIndex != -1) {
                        CookieManager.getInstance().setCookie("https://auth.portal.example", parts[garageIdIndex]);

                        PrefUtils.setGarageIdCookie(parts[garageIdIndex]);
                    }
                }
                // Apart from the two pieces above, the full header is also stored under its own or
                // the default domain.
                setCookiesManually(setCookieVal);
            }
        }
    }

    /**
     * Stores every piece of a raw Set-Cookie value in the WebView cookie manager,
     * under the cookie's own domain if present, otherwise under the default host.
     */
    private void setCookiesManually(String rawCookie) {
        // Example: 'sid=1; domain=d; path=/' stores 'sid=1', ' domain=d' and ' path=/' each under
        // 'd'; without a domain piece they go under the mobile host. Only the first domain piece
        // counts.
        String[] pieces = rawCookie.split(";");
        String domain = "https://mobile.social.example";
        int n = pieces.length;

        for (int i = 0; i < n; i++) {
            String piece = pieces[i];

            if (piece.trim().startsWith("domain=") && piece.split("=").length > 1) {
                domain = piece.split("=")[1];
                break;
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        for (String piece : pieces) {
            cookieManager.setCookie(domain, piece);
        }
        // CookieManager.flush exists from Lollipop on and writes the cookies to storage right
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Throws when the status header equals SWA_STATUS_MRIM_DISABLED exactly; a missing header
     * passes.
     */
    private void checkForMrimDisabled(HttpResponse response) throws MrimDisabledException {
        Header swaStatusHeader = response.getFirstHeader(HEADER_SWA_STATUS);

        if (swaStatusHeader != null && swaStatusHeader.getValue().equals(SWA_STATUS_MRIM_DISABLED)) {
            throw new MrimDisabledException();
        }
    }

    /**
     * When the status header marks a two-step login, stores the continue URL and the answer's
     * cookies, flags the second step, and always throws TwoPhaseAuthEnableException, even when
     * parsing failed. Any other answer clears the second-step flag.
     */
    private void checkForTwoPhase(HttpResponse response, String responseString) throws TwoPhaseAuthEnableException {
        Header swaStatusHeader = response.getFirstHeader(HEADER_SWA_STATUS);

        if (swaStatusHeader != null && swaStatusHeader.getValue().equalsIgnoreCase(SWA_STATUS_TWO_PHASE_AUTH)) {
            try {
                MyWorldResponseParserImpl parserImpl = new MyWorldResponseParserImpl();
                String continueUrl = parserImpl.parseSecStepContinueUrl(responseString);

                if (continueUrl != null) {
                    DebugLog.v(TAG, "AUTH: " + "continueUrl received");

                    PrefUtils.setSecStepContinueUrl(continueUrl);
                
                    // Set Cookies
                    Header[] headers = response.getHeaders("Set-Cookie");
                    // Every Set-Cookie header is stored whole under the auth host; when one
                    // contains tsa, saveTsaCookieToPref copies the value found there into
                    // preferences.
                    for (Header header : headers) {
                        CookieManager.getInstance().setCookie("https://auth.portal.example", header.getValue());
                        if (header.getValue().contains("tsa")) {
                            int tsaIndex = -1;

                            String[] parts = Pattern.compile(";").split(header.getValue());

                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i].contains("tsa")) {
                                    tsaIndex = i;
                                    break;
                                }
                            }

                            if (tsaIndex != -1) {
                                saveTsaCookieToPref();
                            }
                        }                    
                    }

                    PrefUtils.setIsInSecStep(true);
                } else {
                    // A missing continue URL is handled by the same catch as parse errors.
                    throw new Exception("Can not get continue url");
                }
            } catch(Exception e) {
                // Both second-step markers are reset, so no half-stored step is left for the next
                // login.
                DebugLog.e(TAG, e.toString());

                // drop the second step state
                PrefUtils.setSecStepContinueUrl(null);
                PrefUtils.setIsInSecStep(false);
            }

            throw new TwoPhaseAuthEnableException();
        } else {
            PrefUtils.setIsInSecStep(false);
        }
    }

    @Override
    public AsyncRequestTask friendsGetSuggests(AsyncRequestListener listener, boolean ext, int limit, int offset) {
        // limit and offset are sent as given, zero included.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.getSuggests");
        rParams.put("ext", ext ? "1" : "0");
        rParams.put("with_filed_url", "1");
        rParams.put("v", "1");
        rParams.put("limit", String.valueOf(limit));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.GET_SUGGESTS, rParams, listener);
    }

    @Override
    public AsyncRequestTask usersTopContent(AsyncRequestListener listener, boolean filterGroup, int limit, int offset) {
        // filter_group is 1 only when asked for; not_friends is always set.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.topContent");
        rParams.put("with_filed_url", "1");
        if (filterGroup) {
            rParams.put("filter_group", "1");
        }
        rParams.put("not_friends", "1");
        rParams.put("limit", String.valueOf(limit));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.USERS_TOP_CONTENT, rParams, listener);
    }


    /**
     * @param query search string
     * @param sex -1 to leave unset
     * @param limit if <=0 field is not set
     * @param offset if > 0 the next page is requested
     */
    @Override
    public AsyncRequestTask usersSearch(AsyncRequestListener listener, String query, int sex, String ageInterval, String city, String city1, String city2, int limit, int offset, boolean fromGccontacts) {
        // Without offset the request is typed as the first page; a positive offset switches to
        // SEARCH_USERS_PREVIOUS. sex -1 is the only value that leaves sex out.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("users.search"));
        if (fromGccontacts) {
            rParams.put("is_friend", "1");
        }

        if (!TextUtils.isEmpty(query)) {
            rParams.put("query", query);
        }
        if (sex != -1) {
            rParams.put("sex", String.valueOf(sex));
        }
        if (!TextUtils.isEmpty(ageInterval)) {
            rParams.put("age_interval", ageInterval);
        }
        // city, city1 and city2 all write the same key, so the last non-empty one wins: city '1'
        // and city2 '3' send city=3.
        if (!TextUtils.isEmpty(city)) {
            rParams.put("city", String.valueOf(city));
        }
        if (!TextUtils.isEmpty(city1)) {
            rParams.put("city", String.valueOf(city1));
        }
        if (!TextUtils.isEmpty(city2)) {
            rParams.put("city", String.valueOf(city2));
        }
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        RequestType reqType = RequestType.SEARCH_USERS_LAST;
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
            reqType = RequestType.SEARCH_USERS_PREVIOUS;
        }
        rParams.put("with_filed_url", "1");
        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");

        return startRequestTask(reqType, rParams, listener);
    }

    @Override
    public AsyncRequestTask usersFastSearch(AsyncRequestListener listener, String query, int limit, int offset) {
        // Plain query search: no sex, age or city filters and no friends-only flag.
        return usersSearch(listener, query, -1, null, null, null, null, limit, offset, false);
    }


    @Override
    public AsyncRequestTask streamPostText(AsyncRequestListener listener, String text) {
        // Empty text is left out rather than sent blank.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.postText");
        if (!TextUtils.isEmpty(text)) {
            rParams.put("text", text);
        }
        return startRequestTask(RequestType.POST_STREAM_TEXT, rParams, listener);
    }

    @Override
    public AsyncRequestTask getCountries(AsyncRequestListener listener) {
        // No extra params; buildHttpRequest sends this to the geo builder with the countries path.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        return startRequestTask(RequestType.GET_COUNTRIES, rParams, listener);
    }

    @Override
    public AsyncRequestTask getRegions(AsyncRequestListener listener, String country) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        // Regions and cities share the geo builder; the country or region id selects the list.
        rParams.put("country", country);
        return startRequestTask(RequestType.GET_REGIONS, rParams, listener);
    }

    @Override
    public AsyncRequestTask getCitiesInRegion(AsyncRequestListener listener, String region) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("region", region);
        return startRequestTask(RequestType.GET_CITIES, rParams, listener);
    }

    @Override
    public AsyncRequestTask getCitiesInCountry(AsyncRequestListener listener, String country) {
        // Same request type as getCitiesInRegion, told apart only by the key: country instead of
        // region.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("country", country);
        return startRequestTask(RequestType.GET_CITIES, rParams, listener);
    }

    @Override
    public AsyncRequestTask getProfileCitiesInCountry(AsyncRequestListener listener, String country) {
        // The country id also becomes part of the path in buildHttpRequest.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("country", country);
        return startRequestTask(RequestType.GET_PROFILE_CITIES, rParams, listener);
    }

    @Override
    public AsyncRequestTask suggestJob(AsyncRequestListener listener, String jobName, String cityId) {
        // Suggest maps start empty: no app_id, format or signature. The job name is URL-encoded
        // here; city is optional.
        TreeMap<String, String> rParams = new TreeMap<>();
        if (cityId != null) {
            rParams.put("city", cityId);
        }
        rParams.put("jobname", UrlUtils.urlEncode(jobName));

        return startRequestTask(RequestType.SUGGEST_JOB, rParams, listener);
    }

    @Override
    public AsyncRequestTask suggestSchool(AsyncRequestListener listener, String cityId) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("city", cityId);
        return startRequestTask(RequestType.SUGGEST_SCHOOL, rParams, listener);
    }

    @Override
    public AsyncRequestTask suggestCollege(AsyncRequestListener listener, String cityId) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("city", cityId);
        return startRequestTask(RequestType.SUGGEST_COLLEGE, rParams, listener);
    }

    @Override
    public AsyncRequestTask suggestInstitute(AsyncRequestListener listener, String cityId) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("city", cityId);

        return startRequestTask(RequestType.SUGGEST_INSTITUTE, rParams, listener);
    }

    /**
     * @param instId institute id
     */
    @Override
    public AsyncRequestTask suggestFaculty(AsyncRequestListener listener, String instId) {
        TreeMap<String, String> rParams = new TreeMap<>();
        // The institute id is sent under the key anstitute.
        rParams.put("anstitute", instId);

        return startRequestTask(RequestType.SUGGEST_FACULTY, rParams, listener);
    }

    /**
     * @param instId institute id
     * @param facId faculty id
     */
    @Override
    public AsyncRequestTask suggestCathedra(AsyncRequestListener listener, String instId, String facId) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("anstitute", instId);
        rParams.put("faculty", facId);
        return startRequestTask(RequestType.SUGGEST_CATHEDRA, rParams, listener);
    }


    /**
     * Same as stream.get with the photostream filter group.
     * @param listener listener
     * @param limit limit of result
     * @return a task that has been started
     */
    @Override
    public AsyncRequestTask getPhotoStreamLast(AsyncRequestListener listener, int limit) {
        // Same method as streamGetLast with the fixed iosapi_photostream group; limit only when
        // positive.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get");
        rParams.put("filter_group", "iosapi_photostream");
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_PHOTO_STREAM_LAST, rParams, listener);
    }

    /**
     * Gets photo stream elements older than those provided by {@link #getPhotoStreamLast(AsyncRequestListener, int)}.
     * @param listener callback listener
     * @param limit limit of returned rows
     * @param timeStamp value sent as the skip parameter
     * @return a task that has been started
     */
    @Override
    public AsyncRequestTask getPhotoStreamPrevious(AsyncRequestListener listener, int limit, String timeStamp) {
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "stream.get");
        rParams.put("filter_group", "iosapi_photostream");
        if (!TextUtils.isEmpty(timeStamp)) {
            rParams.put("skip", timeStamp);
        }
        // Here limit is sent even when zero or negative.
        rParams.put("limit", String.valueOf(limit));
        rParams.put("with_filed_url", "1");

        return startRequestTask(RequestType.GET_PHOTO_STREAM_PREVIOUS, rParams, listener);
    }

    /**
     * Returns stats for photos.
     * @param listener listener
     * @param pidArray value sent as thread_id
     * @return a task that has been started
     */
    @Override
    public AsyncRequestTask photosGetStat(AsyncRequestListener listener, String pidArray) {
        TreeMap<String, String> rParams = getDefaultRequestParams();

        // The pid list is sent as thread_id.
        rParams.put("method", appendFreeMethodSuffix("photos.getStat"));
        rParams.put("thread_id", pidArray);

        return startRequestTask(RequestType.GET_PHOTO_STAT, rParams, listener);
    }

    @Override
    public AsyncRequestTask photosGetStream(AsyncRequestListener listener, String uid, int limit, int offset, boolean readCache) {
        // uid2 always; limit and offset when positive; readCache is passed to the task.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("photos.getStream"));
        rParams.put("uid2", uid);

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }

        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.PHOTOS_GET_STREAM, rParams, listener, null, readCache);
    }

    @Override
    public AsyncRequestTask usersGetCover(AsyncRequestListener listener, String uid2) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("users.getCover"));
        rParams.put("uid2", uid2);
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.USERS_GET_COVER, rParams, listener);
    }

    @Override
    public AsyncRequestTask usersSetCoverFile(AsyncRequestListener listener, String filepath) {
        // Both cover setters share USERS_SET_COVER and so the multipart builder; this one fills
        // img_file with the path, the url form fills img_url instead.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setCover");
        rParams.put("img_file", filepath);
        return startRequestTask(RequestType.USERS_SET_COVER, rParams, listener);
    }

    @Override
    public AsyncRequestTask usersSetCoverUrl(AsyncRequestListener listener, String urlString) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setCover");
        rParams.put("img_url", urlString);
        rParams.put("skip_history", "1");
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.USERS_SET_COVER, rParams, listener);
    }

    @Override
    public AsyncRequestTask usersSetOnline(AsyncRequestListener listener) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method","users.setOnline");
        rParams.put("mobile","1");
        return startRequestTask(RequestType.USERS_SET_ONLINE,rParams,listener);
    }

    @Override
    public AsyncRequestTask friendsGetCommonLast(AsyncRequestListener listener, String otherUid, int limit) {
        // First page of friends shared with otherUid; limit only when positive.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.getCommon");
        rParams.put("uid2", otherUid);
        rParams.put("ext", "1");
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.FRIENDS_GET_COMMON_LAST, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsGetCommonPrevious(AsyncRequestListener listener, String otherUid, int limit, int offset) {
        final TreeMap<String,String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.getCommon");
        rParams.put("uid2", otherUid);
        rParams.put("ext", "1");
        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }
        rParams.put("with_filed_url", "1");
        return startRequestTask(RequestType.FRIENDS_GET_COMMON_PREVIOUS,rParams,listener);
    }

    @Override
    public AsyncRequestTask usersLook(AsyncRequestListener listener, String phones, String emails) {
        // Either list may be null and is then left out; both are sent as the caller formatted
        // them.
        final TreeMap<String,String> rParams = getDefaultRequestParams();
        rParams.put("method","users.look");
        if(phones!=null) {
            rParams.put("phones", phones);
        }
        if(emails!=null){
            rParams.put("emails", emails);
        }
        return startRequestTask(RequestType.USERS_LOOK,rParams,listener);
    }

    @Override
    public AsyncRequestTask guestAdd(AsyncRequestListener listener, String otherUid) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "guest.add");
        rParams.put("uid2", otherUid);

        return startRequestTask(RequestType.GUEST_ADD, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsAddViral(AsyncRequestListener listener, Iterable<String> uids) {
        // The uids are joined with commas: ids 1 and 2 give '1,2'; viral=1 is added. Errors of
        // FRIENDS_ADD never trigger doRequest's forced logout.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.add");
        rParams.put("uids", TextUtils.join(",", uids));
        rParams.put("viral", "1");

        return startRequestTask(RequestType.FRIENDS_ADD, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsAdd(AsyncRequestListener listener, String otherUid) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.add");
        rParams.put("uid", otherUid);

        return startRequestTask(RequestType.FRIENDS_ADD, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsAdd(AsyncRequestListener listener, String phones, String emails) {
        // Friends by contact data; empty strings are left out.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.add");
        if (!TextUtils.isEmpty(phones)) {
            rParams.put("phones", phones);
        }
        if (!TextUtils.isEmpty(emails)) {
            rParams.put("emails", emails);
        }

        return startRequestTask(RequestType.FRIENDS_ADD, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsRemove(AsyncRequestListener listener, String uids) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "friends.delete");
        rParams.put("uids", uids);

        return startRequestTask(RequestType.FRIENDS_REMOVE, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsSearch(AsyncRequestListener listener, String query, int limit, int offset, String otherUid) {
        // users.search limited to friends with is_friend=1; limit and offset are sent only when
        // positive.
        final TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "users.search");
        rParams.put("query", query);

        rParams.put("is_friend", "1");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }
        if(otherUid != null) {
            rParams.put("uid2", otherUid);
        }

        rParams.put("ext", "1");
        rParams.put("with_achievement", "1");


        return startRequestTask(RequestType.FRIENDS_SEARCH, rParams, listener);
    }

    @Override
    public AsyncRequestTask friendsIncubator(AsyncRequestListener listener, int limit, int offset) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "friends.incubator");
        if(limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        if(offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        return startRequestTask(RequestType.FRIENDS_INCUBATOR, rParams, listener);
    }

    /**
     * Form-encoded POST through HttpURLConnection, bypassing mClient and its settings. An invalid
     * URL becomes IllegalArgumentException; any status other than 200 becomes IOException.
     */
    private void post(String urlString, Map<String, String> parameters) throws IOException {

        URL url;
        try {

            url = new URL(urlString);

        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + urlString);
        }


        // Entries are joined as given with '&': {a=1, b=2} gives 'a=1&b=2'; nothing is URL-encoded
        // here.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {

            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // getBytes uses the default charset, UTF-8 on Android, matching the declared content type;
        // its length fixes the streamed body size.
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) new URL(ServerRedirect.rewrite(url.toString())).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {

                throw new IOException("Post failed with error code " + status);

            }
        } finally {

            // Disconnect runs even when writing or the status check failed.
            if (conn != null) {

                conn.disconnect();

            }
        }
    }

    /**
     * Album tracks for unregistered users with cache reading on; from 0 selects AUDIO_GET_FIRST,
     * any other value AUDIO_GET_PREVIOUS, while offset is sent only when positive.
     */
    public AsyncRequestTask audioGetByAlbumFree(AsyncRequestListener listener, int count, int from, String albumId) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "audio.get_free");
        rParams.put("aid", albumId);

        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (from > 0) {
            rParams.put("offset", String.valueOf(from));
        }

        rParams.put("need_offset", "1");

        boolean firstPage = from == 0;
        return startRequestTask(firstPage ? RequestType.AUDIO_GET_FIRST : RequestType.AUDIO_GET_PREVIOUS, rParams, listener, null, true);
    }

    @Override
    public AsyncRequestTask audioGet(AsyncRequestListener listener, String otherUid, int count, int from, String albumId) {
        final TreeMap<String,String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("audio.get"));

        // otherUid takes precedence: when it is set the album id is ignored.
        if(otherUid != null) {
            rParams.put("uid2", otherUid);
        } else if (albumId != null) {
            rParams.put("aid", albumId);
        }

        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (from > 0) {
            rParams.put("offset", String.valueOf(from));
        }

        rParams.put("need_offset", "1");

        boolean firstPage = from == 0;
        return startRequestTask(firstPage ? RequestType.AUDIO_GET_FIRST : RequestType.AUDIO_GET_PREVIOUS, rParams, listener, null, true);
    }

    @Override
    public AsyncRequestTask audioSearch(AsyncRequestListener listener, String query, int with_lyrics, int count) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("audio.search"));
        rParams.put("query", query);

        // with_lyrics is sent as limit and count as offset, each only when positive.
        if (with_lyrics>0) {
            rParams.put("limit", String.valueOf(with_lyrics));
        }
        if (count > 0) {
            rParams.put("offset", String.valueOf(count));
        }
        return startRequestTask(RequestType.AUDIO_SEARCH, rParams, listener);
    }

    @Override
    public AsyncRequestTask audioLink(AsyncRequestListener listener, String aid) {
        // The given id is sent as mid; audioUnlink sends it as mids.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "audio.link");
        rParams.put("mid", aid);
        return startRequestTask(RequestType.AUDIO_LINK, rParams, listener);
    }

    @Override
    public AsyncRequestTask audioUnlink(AsyncRequestListener listener, String aid) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "audio.unlink");
        rParams.put("mids", aid);
        return startRequestTask(RequestType.AUDIO_UNLINK, rParams, listener);
    }

    @Override
    public AsyncRequestTask audioGetTop(AsyncRequestListener listener, int count, int from) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "audio.top");

        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (from > 0) {
            rParams.put("offset", String.valueOf(from));
        }
        return startRequestTask(RequestType.AUDIO_GET_TOP, rParams, listener);
    }

    public AsyncRequestTask audioGetTopFree(AsyncRequestListener listener, int count, int from) {
        // Built without default params: the catalog endpoint takes handler=audio and type=top plus
        // optional paging, sent unsigned.
        TreeMap<String, String> rParams = new TreeMap<> ();
        rParams.put("handler", "audio");
        rParams.put("type", "top");

        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (from > 0) {
            rParams.put("offset", String.valueOf(from));
        }
        return startRequestTask(RequestType.GET_AUDIO_TOP_FREE, rParams, listener);
    }


    @Override
    public AsyncRequestTask dialoguesGetCompanions(AsyncRequestListener listener, String search, int count, int offset) {
        // get_last_message=1 is always sent; search is put as given.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "dialogues.getCompanions");
        rParams.put("get_last_message", "1");
        rParams.put("search", search);

        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }
        return startRequestTask(RequestType.DIALOGUES_GET_COMPANIONS, rParams, listener);
    }

    @Override
    public AsyncRequestTask searchDialogsInFriends(AsyncRequestListener listener, String query,
                                                   int limit, int offset, ResponseProcessor processor) {
        // Friend search for dialogs; the caller's processor shapes the result.
        TreeMap<String, String> rParams = getDefaultRequestParams();

        rParams.put("method", "users.search");
        rParams.put("query", query);
        rParams.put("is_friend", "1");

        if (limit > 0) {
            rParams.put("limit", String.valueOf(limit));
        }
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        return startRequestTask(RequestType.DIALOGS_FROM_FRIENDS, rParams, listener, processor);
    }


    // ------------------------ <MAIL>

    /**
     * Method for mail auth
     */
    @Override
    public AsyncRequestTask getMpopToken(AsyncRequestListener listener) {
        // The only parameter is the URL-encoded login as email; buildHttpRequest routes it to the
        // mail API's tokens path, and doRequest maps any error answer to AUTHORIZATION_FAILED.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));
        return startRequestTask(RequestType.GET_MPOP_TOKEN, rParams, listener);
    }

    /**
     * Returns a new JSON object holding only the login under email.
     */
    private JSONObject getMailApiBaseJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", PrefUtils.getLogin());
        return json;
    }

    /**
     * Mail api method, it's based on JSON
     */
    @Override
    public AsyncRequestTask userPhonesAdd(AsyncRequestListener listener, String phoneNumber, boolean isVisible) throws JSONException {
        // Phone data goes in a one-element JSON array; the values inside are URL-encoded before
        // serialisation, and the whole JSON text is encoded again for the phones param.
        JSONArray jsonParams = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("mobile", true);
        json.put("phone", UrlUtils.urlEncode(phoneNumber));
        json.put("visibility", UrlUtils.urlEncode(isVisible ? "visible" : "hidden"));
        jsonParams.put(json);

        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("token", UrlUtils.urlEncode(PrefUtils.getMpopToken()));
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));
        rParams.put("phones", UrlUtils.urlEncode(jsonParams.toString()));

        return startRequestTask(RequestType.USER_PHONES_ADD, rParams, listener);
    }

    /**
     * Mail api method, it's based on JSON
     */
    @Override
    public AsyncRequestTask userPhonesVerify(AsyncRequestListener listener, String phoneId) throws JSONException {
        // Mail API calls authenticate with the mpop token and login, both URL-encoded; the phone
        // id is encoded too.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("token", UrlUtils.urlEncode(PrefUtils.getMpopToken()));
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));

        rParams.put("id", UrlUtils.urlEncode(phoneId));
        return startRequestTask(RequestType.USER_PHONES_VERIFY, rParams, listener);
    }

    /**
     * Mail api method, it's based on JSON
     */
    @Override
    public AsyncRequestTask verifySmsSend(AsyncRequestListener listener, String uuid, String phoneId) throws JSONException {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("token", UrlUtils.urlEncode(PrefUtils.getMpopToken()));
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));

        // The reg_token JSON asks for a code for target user/phones/verify by phone, with index 0;
        // the serialised JSON is then URL-encoded.
        JSONObject json = new JSONObject();
        json.put("id", UrlUtils.urlEncode(phoneId));
        json.put("target", "user/phones/verify");
        json.put("format", UrlUtils.urlEncode("default"));
        json.put("transport", UrlUtils.urlEncode("phone"));
        json.put("index", UrlUtils.urlEncode(Integer.toString(0)));
        rParams.put("reg_token", UrlUtils.urlEncode(json.toString()));

        return startRequestTask(RequestType.VERIFY_TOKENS_SEND, rParams, listener);
    }

    /**
     * Mail api method, it's based on JSON
     */
    @Override
    public AsyncRequestTask verifySmsCheck(AsyncRequestListener listener, String phoneId, String regId, String code) throws JSONException {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("token", UrlUtils.urlEncode(PrefUtils.getMpopToken()));
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));

        rParams.put("id", UrlUtils.urlEncode(phoneId));

        // reg_token pairs the registration id with the code the user typed; only the id is
        // URL-encoded inside the JSON.
        JSONObject json = new JSONObject();
        json.put("id", UrlUtils.urlEncode(regId));
        json.put("value", code);
        rParams.put("reg_token", UrlUtils.urlEncode(json.toString()));

        return startRequestTask(RequestType.VERIFY_TOKENS_CHECK, rParams, listener);
    }

    /**
     * Mail api method, it's based on JSON
     */
    @Override
    public AsyncRequestTask getMailUserProfile(AsyncRequestListener listener, String number) throws JSONException {
        TreeMap<String, String> rParams = new TreeMap<>();

        // The phone number is the one value left unencoded; buildHttpRequest passes 'phone' to the
        // mail builder by name.
        rParams.put("token", UrlUtils.urlEncode(PrefUtils.getMpopToken()));
        rParams.put("email", UrlUtils.urlEncode(PrefUtils.getLogin()));
        rParams.put("phone", number);
        return startRequestTask(RequestType.GET_MAIL_USER_PROFILE, rParams, listener);
    }

    @Override
    public AsyncRequestTask notifyAction(AsyncRequestListener listener, String notificationId, String notificationType, boolean isAccept) {
        // isAccept maps to action 1 or 0; category is fixed to mobapp3android.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "notify.action");
        rParams.put("id", notificationId);
        rParams.put("type", notificationType);
        rParams.put("action", isAccept ? "1" : "0");
        rParams.put("category", "mobapp3android");
        return startRequestTask(RequestType.NOTIFY_ACTION, rParams, listener);
    }

    @Override
    public AsyncRequestTask groupsSubscribe(AsyncRequestListener listener, String id) {
        // Subscribes to one group by its id in uid2; the overload below subscribes to categories
        // instead.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "groups.subscribe");
        rParams.put("uid2", id);

        return startRequestTask(RequestType.GROUPS_SUBSCRIBE, rParams, listener);
    }

    public AsyncRequestTask groupsSubscribe(AsyncRequestListener listener, List<Integer> categories) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "groups.subscribe");
        // Category ids are joined with commas: 3 and 5 give '3,5'.
        rParams.put("category", TextUtils.join(",", categories));

        return startRequestTask(RequestType.GROUPS_SUBSCRIBE, rParams, listener);
    }

    @Override
    public AsyncRequestTask groupsUnsubscribe(AsyncRequestListener listener, String id) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "groups.unsubscribe");
        rParams.put("uid2", id);

        return startRequestTask(RequestType.GROUPS_UNSUBSCRIBE, rParams, listener);
    }

    //--------------------------------------------------------------
    // PUSH UP
    @Override
    public AsyncRequestTask mobileRegister(AsyncRequestListener listener, String flag, String appVersion, String registerId) {
        // Push registration builds its map by hand, so there is no format=json; os is the fixed
        // value 3.
        final TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", "mobile.register");
        rParams.put("app_id", APP_ID);
        rParams.put("version", appVersion);
        rParams.put("flags", flag);
        rParams.put("os", "3");
        rParams.put("token", registerId);
        return startRequestTask(RequestType.MOBILE_REGISTER, rParams, listener);
    }

    @Override
    public AsyncRequestTask mobileUnregister(AsyncRequestListener listener, String registerId) {
        // Errors of MOBILE_UNREGISTER are never parsed in doRequest, so they come back as the
        // plain HTTP status.
        final TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", "mobile.unregister");
        rParams.put("app_id", APP_ID);
        rParams.put("os", "3");
        rParams.put("token", registerId);
        return startRequestTask(RequestType.MOBILE_UNREGISTER, rParams, listener);
    }

    @Override
    public AsyncRequestTask photosUploadAvatar(AsyncRequestListener listener, String filepath, Bundle avatarCoords) {
        // The crop box comes from the Bundle's left, top and width ints, and Bundle.getInt reads a
        // missing key as 0. skip_history=1 is always sent.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.uploadAvatar");
        rParams.put("img_file", filepath);
        rParams.put("skip_history", "1");
        rParams.put("left", Integer.toString(avatarCoords.getInt("left")));
        rParams.put("top", Integer.toString(avatarCoords.getInt("top")));
        rParams.put("width", Integer.toString(avatarCoords.getInt("width")));

        return startRequestTask(RequestType.PHOTOS_UPLOAD_AVATAR, rParams, listener);
    }


    @Override
    public AsyncRequestTask photosSetAvatar(AsyncRequestListener listener, String thumbId, Bundle avatarCoords) {
        // Uses an existing photo instead of a file, with the same crop box keys.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.setAvatar");
        rParams.put("pid", thumbId);
        rParams.put("left", Integer.toString(avatarCoords.getInt("left")));
        rParams.put("top", Integer.toString(avatarCoords.getInt("top")));
        rParams.put("width", Integer.toString(avatarCoords.getInt("width")));

        return startRequestTask(RequestType.PHOTOS_SET_AVATAR, rParams, listener);
    }


    public AsyncRequestTask photosDel(AsyncRequestListener listener, List<String> pids) {
        // Pids are joined with commas, skipping empty entries after the first: '1', '' and '3'
        // give '1,3'. A null or empty list sends no pids.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "photos.del");
        if (pids != null && pids.size() > 0) {
            StringBuilder allPidsString = new StringBuilder(pids.get(0));
            if (pids.size() > 1) {
                for (int i = 1; i < pids.size(); i++) {
                    if (!TextUtils.isEmpty(pids.get(i))) {
                        allPidsString.append(',').append(pids.get(i));
                    }
                }
            }
            rParams.put("pids", allPidsString.toString());
        }

        return startRequestTask(RequestType.PHOTOS_DEL, rParams, listener);
    }

    @Override
    public AsyncRequestTask viralGetSuggestions(AsyncRequestListener listener, int from) {
        // skip carries from as a cursor; the map is built by hand, so no format param.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", appendFreeMethodSuffix("friends.getSuggests"));
        rParams.put("ext", "1");
        rParams.put("skip", String.valueOf(from));
        rParams.put("app_id", APP_ID);
        return startRequestTask(RequestType.GET_VIRAL_SUGGESTIONS, rParams, listener);
    }

    @Override
    public AsyncRequestTask viralSendEmails(AsyncRequestListener listener, String uids) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", "friends.sendEmail");
        rParams.put("uids", uids);
        rParams.put("app_id", APP_ID);
        rParams.put("viral", "1");
        return startRequestTask(RequestType.SEND_VIRAL_EMAILS, rParams, listener);
    }

    public AsyncRequestTask multipostSend(AsyncRequestListener listener, String text) {
        // text is always present, as '' when the caller passes null or empty.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "multipost.send");

        if (!TextUtils.isEmpty(text)) {
            rParams.put("text", text);
        } else {
            rParams.put("text", "");
        }

        return startRequestTask(RequestType.MULTIPOST_SEND, rParams, listener);
    }

    public AsyncRequestTask likesShow(AsyncRequestListener listener, String threadId, int count, int offset) {
        // offset is always sent, limit only when positive.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "likes.show");
        rParams.put("thread_id", threadId);
        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        rParams.put("offset", String.valueOf(offset));
        return startRequestTask(RequestType.LIKES_SHOW, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamAbuse(AsyncRequestListener listener, Map<String, String> params, boolean whiteBlocked) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.abuse");
        // Caller entries are added after method, so a method key in params replaces stream.abuse.
        rParams.putAll(params);

        // With whiteBlocked, the disturber id is written to the local blocked list before the
        // request is sent, whatever its outcome.
        if (whiteBlocked) {
            String disturber = params.get("disturber");
            if (disturber != null) {
                DatabaseHelper.getInstance(mContext).writeBlockedUserIds(disturber);
            }
        }

        return startRequestTask(RequestType.STREAM_ABUSE, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamGetInfoBlocks(AsyncRequestListener listener) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.getInfoBlocks");
        rParams.put("need_friends_count", "1");
        return startRequestTask(RequestType.STREAM_GET_INFO_BLOCKS, rParams, listener);
    }

    @Override
    public AsyncRequestTask filterStreams(AsyncRequestListener listener) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.filters");
        return startRequestTask(RequestType.STREAM_FILTERS, rParams, listener);
    }

    @Override
    public AsyncRequestTask groupsGetMy(AsyncRequestListener listener, int count, int offset) {
        // Hand-built map; unregistered users add their chosen categories. offset 0 selects
        // GET_GROUPS_FIRST, any other value GET_GROUPS_PREVIOUS, and the cache may be read.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", appendFreeMethodSuffix("groups.show"));
        rParams.put("app_id", APP_ID);
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));
        
        if (PrefUtils.isUnregUser()) {
            rParams.put("category", TextUtils.join(",", PrefUtils.getCategories()));
        }

        boolean firstPage = offset == 0;
        return startRequestTask(firstPage ? RequestType.GET_GROUPS_FIRST : RequestType.GET_GROUPS_PREVIOUS, rParams, listener, null, true);

    }

    @Override
    public AsyncRequestTask groupsSearch(AsyncRequestListener listener, String query, int count, int offset) {
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("method", appendFreeMethodSuffix("groups.search"));
        rParams.put("app_id", APP_ID);
        rParams.put("query", query);
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.GROUPS_SEARCH, rParams, listener);
    }

    public AsyncRequestTask messageSetRead(AsyncRequestListener listener, String uid, String muid) {
        // Marks messages read without fake_param.
        return messageSetRead(listener, uid, muid, null);
    }

    public AsyncRequestTask messageSetRead(AsyncRequestListener listener, String uid, String muid, String fakeParam) {
        // Read receipts also use messages.post, with action readed and the message ids in ids;
        // fake_param is added only when non-null.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("app_id", APP_ID);
        rParams.put("method", "messages.post");
        rParams.put("action", "readed");
        rParams.put("uid", uid);
        rParams.put("ids", muid);
        if (fakeParam != null) {
            rParams.put("fake_param", fakeParam);
        }

        return startRequestTask(RequestType.MESSAGE_SET_READ, rParams, listener);
    }

    public AsyncRequestTask getTeledUserInfo(AsyncRequestListener listener, String uids) {
        // buildHttpRequest sends this to a fixed absolute status endpoint with the caller's map,
        // unsigned.
        TreeMap<String, String> rParams = new TreeMap<>();
        rParams.put("uids", uids);
        return startRequestTask(RequestType.GET_TELED_USER_INFO, rParams, listener);
    }


    /**
     * Requests the metadata of the video from its metadata url.
     * @param listener listener
     * @param video video to get information about.
     * @return a task that has been started
     */
    @Override
    public AsyncRequestTask getVideoMetadata(AsyncRequestListener listener, VideoClip video) {
        // Only the clip's metadata url is passed; buildHttpRequest hands this map to
        // buildVideoMetadataUrl, and doRequest adds the saved video key header and stores a new
        // key from the answer.
        TreeMap<String, String> rParams = new TreeMap<> ();

        String urlString = video.getMetadataUrl();

        rParams.put("url", urlString);

        return startRequestTask(RequestType.GET_VIDEO_METADATA, rParams, listener);
    }


    @Override
    public AsyncRequestTask getVideoTop(AsyncRequestListener listener, int count, int offset) {
        // Paging values are sent as given, zero included.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("video.top"));
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.VIDEO_TOP, rParams, listener);
    }


    /**
     * @param uid2 id of the author
     */
    @Override
    public AsyncRequestTask getVideoLast(AsyncRequestListener listener, String uid2, int count, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        // uid2 picks the author whose videos are listed.
        rParams.put("method", "video.last");
        rParams.put("uid2", uid2);
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.VIDEO_LAST, rParams, listener);
    }


    @Override
    public AsyncRequestTask getRecommendedVideo(AsyncRequestListener listener, int count, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "video.recommended");
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.VIDEO_RECOMMENDED, rParams, listener);
    }


    /**
     * @param uid2 id of the author
     */
    @Override
    public AsyncRequestTask getVideoAlbums(AsyncRequestListener listener, String uid2, int count, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "video.getAlbums");
        rParams.put("uid2", uid2);
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        return startRequestTask(RequestType.VIDEO_ALBUMS, rParams, listener);
    }


    /**
     * @param uid2 id of the author
     * @param vid album id
     */
    @Override
    public AsyncRequestTask getVideoFromAlbum(AsyncRequestListener listener, String uid2, String vid, int count, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        // vid is sent as aid, the album to read.
        rParams.put("method", "video.get");
        rParams.put("uid2", uid2);
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));
        rParams.put("aid", vid);

        return startRequestTask(RequestType.VIDEO_GET, rParams, listener);
    }


    /**
     * @param threadId thread id of the video
     * @param vid album id, optional
     */
    @Override
    public AsyncRequestTask videoAdd(AsyncRequestListener listener, String threadId, String vid) {
        // vid, when non-empty, is sent as aid2 to pick the target album.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "video.add");
        rParams.put("thread_id", threadId);
        if (!TextUtils.isEmpty(vid)) {
            rParams.put("aid2", vid);
        }
        
        return startRequestTask(RequestType.VIDEO_ADD, rParams, listener);
    }

    /**
     * @param threadId thread id of the video
     */
    @Override
    public AsyncRequestTask videoDel(AsyncRequestListener listener, String threadId) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "video.del");
        rParams.put("thread_id", threadId);

        return startRequestTask(RequestType.VIDEO_DEL, rParams, listener);
    }

    @Override
    public AsyncRequestTask videoSearch(AsyncRequestListener listener, String query, int count, int offset,
                                        Constants.UrlParams.VideoDuration videoDuration, Constants.UrlParams.VideoSort videoSort,
                                        boolean sortOrderAsc, boolean hiQualityOnly) {
        // Optional query; sort_at and duration only when the enums give non-empty values, while
        // sort_order and hd_exists are always sent, as asc or desc and 1 or 0.
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("video.search"));
        if (!TextUtils.isEmpty(query)) {
            rParams.put("query", query);
        }
        rParams.put("limit", String.valueOf(count));
        rParams.put("offset", String.valueOf(offset));

        if (!TextUtils.isEmpty(videoSort.getSort())) {
            rParams.put("sort_at", videoSort.getSort());
        }
        rParams.put("sort_order", sortOrderAsc ? "asc" : "desc");

        if (!TextUtils.isEmpty(videoDuration.getDuration())) {
            rParams.put("duration", videoDuration.getDuration());
        }
        rParams.put("hd_exists", hiQualityOnly ? "1" : "0");

        return startRequestTask(RequestType.VIDEO_SEARCH, rParams, listener);
    }


    /**
     * @param threadId thread id of the video
     */
    @Override
    public AsyncRequestTask getRelatedVideo(AsyncRequestListener listener, String threadId, int count, int offset) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        // Related videos for a thread; paging sent only when positive.
        rParams.put("method", appendFreeMethodSuffix("video.related"));
        rParams.put("thread_id", threadId);
        if (count > 0) {
            rParams.put("limit", String.valueOf(count));
        }
        if (offset > 0) {
            rParams.put("offset", String.valueOf(offset));
        }

        return startRequestTask(RequestType.VIDEO_RELATED, rParams, listener);
    }


    /**
     * @param threadId thread id of the video
     */
    @Override
    public AsyncRequestTask getVideoByThreadId(AsyncRequestListener listener, String threadId) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("video.byThreadID"));
        rParams.put("thread_id", threadId);

        return startRequestTask(RequestType.VIDEO_BY_THREAD_ID, rParams, listener);
    }

    @Override
    public AsyncRequestTask saveAnketa(AsyncRequestListener listener, Person person) {
        // Writes the profile card: sex is 0 for male and 1 otherwise, show_age 1 or 0, and the
        // birthday millis are formatted by DATE_FORMAT_FOR_SAVING.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");
        rParams.put("name", person.firstName);
        rParams.put("last_name", person.lastName);
        rParams.put("birthday", DATE_FORMAT_FOR_SAVING.format(new Date(person.birthday)));
        rParams.put("sex", person.isMale ? "0" : "1");
        rParams.put("show_age", person.showAge ? "1" : "0");

        // Without a city (cityId 0 or less) the country id is sent in the city field.
        if (person.cityId > 0) {
            rParams.put("city", String.valueOf(person.cityId));
        } else {
            rParams.put("city", String.valueOf(person.countryId));
        }

        rParams.put("marital_status", person.relationshipState.serverName());
        // A partner is sent only when the state allows one and an id is known.
        if (person.relationshipState.hasPartner() && !TextUtils.isEmpty(person.partnerId)) {
            rParams.put("partner", person.partnerId);
        }

        return startRequestTask(RequestType.SAVE_ANKETA, rParams, listener);
    }

    @Override
    public AsyncRequestTask setFriendsOnly(AsyncRequestListener listener, boolean isFriendsOnly) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");
        // my_for_friend is 1 to limit the profile to friends and 0 otherwise.
        rParams.put("my_for_friend", isFriendsOnly ? "1" : "0");
        return startRequestTask(RequestType.SET_FRIENDS_ONLY, rParams, listener);
    }

    @Override
    public AsyncRequestTask saveJob(AsyncRequestListener listener, Person.Job job) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");

        // The job goes as a one-element JSON array. A JSONException is only printed, and the
        // request then goes out without a jobs param.
        try {
            JSONArray jobsArray = new JSONArray();
            JSONObject job1 = new JSONObject();
            // Ids 0 and Integer.MAX_VALUE are treated as a new job, so no career_id is sent.
            if (job.id != 0 && job.id != Integer.MAX_VALUE) {
                job1.put("career_id", job.id); // UPDATE
            }
            if (job.cityId > 0) {
                job1.put("city_id", job.cityId);
            } else {
                job1.put("city_id", job.countryId);
            }
            job1.put("company", job.company);
            job1.put("enter_date", DateUtil.ENTER_LEAVE_DATE_FORMAT.format(job.enterDate));
            if (!TextUtils.isEmpty(job.position)) {
                job1.put("position", job.position);
            }
            // No leave date, or Constants.HIGHEST_DATE, is sent as 0000-00-00.
            if (job.leaveDate != null && !job.leaveDate.equals(Constants.HIGHEST_DATE)) {
                job1.put("leave_date", DateUtil.ENTER_LEAVE_DATE_FORMAT.format(job.leaveDate));
            } else {
                job1.put("leave_date", "0000-00-00");
            }
            jobsArray.put(job1);

            rParams.put("jobs", jobsArray.toString());
            DebugLog.v(TAG, "SAVE JOB " + jobsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return startRequestTask(RequestType.SAVE_JOB, rParams, listener);
    }

    @Override
    public AsyncRequestTask saveEducation(AsyncRequestListener listener, Person.Education education) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");

        try {
            JSONArray eduArray = new JSONArray();
            JSONObject edu1 = new JSONObject();
            // Same new-versus-update rule as saveJob: ids 0 and Integer.MAX_VALUE send no edu_id.
            if (education.id != 0 && education.id != Integer.MAX_VALUE) {
                edu1.put("edu_id", education.id); // UPDATE
            }
            if (education.cityId > 0) {
                edu1.put("city_id", education.cityId);
            } else {
                edu1.put("city_id", education.countryId);
            }
            // Institute id 0 means a free-text institute: institute_id becomes 'other' and the
            // name goes in supname.
            if (education.instituteId != 0) {
                edu1.put("institute_id", education.instituteId);
            } else {
                edu1.put("institute_id", "other");
                edu1.put("supname", education.name);
            }
            edu1.put("enterdate", DateUtil.ENTER_LEAVE_DATE_FORMAT.format(education.enterDate));
            if (education.leaveDate != null && !education.leaveDate.equals(Constants.HIGHEST_DATE)) {
                edu1.put("leavedate", DateUtil.ENTER_LEAVE_DATE_FORMAT.format(education.leaveDate));
            } else {
                edu1.put("leavedate", "0000-00-00");
            }
            edu1.put("type", education.type.systemName());

            // Faculty and cathedra are each sent by id when non-zero and by name when non-empty;
            // both can appear together.
            if (education.facultyId != 0) {
                edu1.put("faculty_id", education.facultyId);
            }
            if (!TextUtils.isEmpty(education.facultyName)) {
                edu1.put("faculty_name", education.facultyName);
            }
            if (education.cathedraId != 0) {
                edu1.put("subfaculty_id", education.cathedraId);
            }
            if (!TextUtils.isEmpty(education.cathedraName)) {
                edu1.put("sub_faculty_name", education.cathedraName);
            }
            eduArray.put(edu1);

            rParams.put("education", eduArray.toString());
            DebugLog.v(TAG, "SAVE EDU " + eduArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return startRequestTask(RequestType.SAVE_EDUCATION, rParams, listener);
    }

    @Override
    public AsyncRequestTask deleteJob(AsyncRequestListener listener, Person.Job job) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");

        // Deletion needs only the id and delete=1 in a one-element array.
        try {
            JSONArray jobsArray = new JSONArray();
            JSONObject job1 = new JSONObject();
            job1.put("career_id", job.id);
            job1.put("delete", "1");
            jobsArray.put(job1);

            rParams.put("jobs", jobsArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return startRequestTask(RequestType.DELETE_JOB, rParams, listener);
    }

    @Override
    public AsyncRequestTask deleteEducation(AsyncRequestListener listener, Person.Education education) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "users.setInfo");

        try {
            JSONArray eduArray = new JSONArray();
            JSONObject edu1 = new JSONObject();
            edu1.put("edu_id", education.id);
            edu1.put("delete", "1");
            eduArray.put(edu1);

            rParams.put("education", eduArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return startRequestTask(RequestType.DELETE_EDUCATION, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId, String type) {
        // Three streamByThreadId forms: with type, with type and pid, and a plain one that alone
        // uses the _free variant for unregistered users.
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.byThreadID");
        rParams.put("thread_id", threadId);
        rParams.put("type", type);
        return startRequestTask(RequestType.GET_THREAD_BY_ID, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId, String type, String pid) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "stream.byThreadID");
        rParams.put("thread_id", threadId);
        rParams.put("type", type);
        rParams.put("pid", pid);
        return startRequestTask(RequestType.GET_THREAD_BY_ID, rParams, listener);
    }

    @Override
    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", appendFreeMethodSuffix("stream.byThreadID"));
        rParams.put("thread_id", threadId);
        return startRequestTask(RequestType.GET_THREAD_BY_ID, rParams, listener);
    }

    @Override
    public AsyncRequestTask groupsCategoryFree(AsyncRequestListener listener) {
        final TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "groups.category_free");
        return startRequestTask(RequestType.GROUPS_CATEGORY_FREE, rParams, listener);
    }

    @Override
    public AsyncRequestTask getAttachments(AsyncRequestListener listener, String huid, String type) {
        // filter is sent only when a type is given; cache reading is on.
        final TreeMap<String,String> params = getDefaultRequestParams();

        if (type != null) {
            params.put("filter", type);
        }

        params.put("huid", huid);
        params.put("method", appendFreeMethodSuffix("stream.attachments"));
        params.put("with_filed_url", "1");
        return startRequestTask(RequestType.GET_ATTACHMENTS, params, listener, null, true);
    }

    /**
     * Mail API signup, sent unsigned through buildMailApiPostRequest. Login and password are
     * URL-encoded; name and birthday go as JSON strings; lang joins language and country, such as
     * en_US.
     */
    public AsyncRequestTask signup(AsyncRequestListener listener, RegInfo info) {
        final TreeMap<String,String> params = new TreeMap<>();

        params.put("login", UrlUtils.urlEncode(info.getLogin()));
        params.put("domain", info.getDomain());
        params.put("password", UrlUtils.urlEncode(info.getPassword()));
        params.put("device", new DeviceInfo().getJson());
        params.put("sex", info.isMale() ? "male" : "female");

        try {
            JSONObject json = new JSONObject();
            json.put("first", info.getFirstName());
            json.put("last", info.getLastName());
            params.put("name", json.toString());
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

        try {
            JSONObject json = new JSONObject();
            json.put("day", info.getBirthdayDay());
            json.put("month", info.getBirthdayMonth());
            json.put("year", info.getBirthdayYear());
            params.put("birthday", json.toString());
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

        Locale currentLocale = MyWorldApp.getInstance().getResources().getConfiguration().locale;
        String locale = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
        params.put("lang", locale);
        
        // The phone goes as a one-element JSON array with country fixed to ru and hidden
        // visibility; only the number is URL-encoded. A JSONException only drops this one param.
        try {
           JSONArray jobsArray = new JSONArray();
           JSONObject jsonNumberObject = new JSONObject();
           jsonNumberObject.put("mobile", true);
           jsonNumberObject.put("phone", UrlUtils.urlEncode(info.getPhone()));
           jsonNumberObject.put("country", "ru");
           jsonNumberObject.put("visibility", "hidden");

           jobsArray.put(jsonNumberObject);

           params.put("phones", jobsArray.toString());
        } catch (JSONException e) {
           DebugLog.printStackTrace(e);
        }

        return startRequestTask(RequestType.SIGNUP, params, listener);
    }
    
    public AsyncRequestTask sendRegSmsCode(AsyncRequestListener listener, String id, RegInfo info) {
        final TreeMap<String,String> params = new TreeMap<>();

        try {
            // reg_token asks for a code by phone for target user/signup in only_code format; the
            // email is login, '@' and domain joined.
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("target", "user/signup");
            json.put("format", "only_code");
            json.put("transport", "phone");

            json.put("address", info.getPhone());
            params.put("reg_token", json.toString());
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

        params.put("email", info.getLogin() + "@" + info.getDomain());

        return startRequestTask(RequestType.SEND_REG_SMS_CODE, params, listener);
    }
    
    public AsyncRequestTask confirmRegistration(AsyncRequestListener listener, String id, String code, RegInfo info) {
        final TreeMap<String,String> params = new TreeMap<>();

       try {
           // reg_token carries the registration id and the code typed by the user.
           JSONObject json = new JSONObject();
           json.put("id", id);
           json.put("value", code);
           params.put("reg_token", json.toString());
       } catch (JSONException e) {
           DebugLog.printStackTrace(e);
       }

        params.put("email", info.getLogin() + "@" + info.getDomain());

        return startRequestTask(RequestType.CONFIRM_REGISTRATION, params, listener);
    }
    
    public AsyncRequestTask getAlternativeEmails(AsyncRequestListener listener, String firstName, String lastName, int birthday_day, int birthday_month, int birthday_year) {
        // Both existence checks share getUserExistsParams; checkIsEmailExists adds the email to
        // test.
        TreeMap<String,String> params = getUserExistsParams(firstName, lastName, birthday_day, birthday_month, birthday_year);
        return startRequestTask(RequestType.GET_ALTERATIVE_EMAILS, params, listener);
    }
    
    public AsyncRequestTask checkIsEmailExists(AsyncRequestListener listener, String email, String firstName, String lastName, int birthday_day, int birthday_month, int birthday_year) {
        TreeMap<String,String> params = getUserExistsParams(firstName, lastName, birthday_day, birthday_month, birthday_year);
        params.put("email", email);
        return startRequestTask(RequestType.CHECK_EMAIL, params, listener);
    }

    /**
     * name is sent only when a first or last name is non-null, and birthday only when day, month
     * and year are all positive, so 0 in any of them drops the whole birthday.
     */
    private TreeMap<String, String> getUserExistsParams(String firstName, String lastName, int birthday_day, int birthday_month, int birthday_year) {
        final TreeMap<String,String> params = new TreeMap<>();
       try {
            JSONObject json = new JSONObject();
            boolean needRequest = false;
           if (firstName != null) {
               json.put("first", firstName);
               needRequest = true;
           }
           if (lastName != null) {
               json.put("last", lastName);
               needRequest = true;
           }

            if (needRequest) {
                params.put("name", json.toString());
            }

        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

        if (birthday_day > 0 && birthday_month > 0 && birthday_year > 0) {
           try {
               JSONObject json = new JSONObject();
               json.put("day", birthday_day);
               json.put("month", birthday_month);
               json.put("year", birthday_year);
               params.put("birthday", json.toString());
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
            }
        }

        return params;
    }

    public AsyncRequestTask audioAlbumsFree(AsyncRequestListener listener) {
        TreeMap<String, String> rParams = getDefaultRequestParams();
        rParams.put("method", "audio.albums_free");
        return startRequestTask(RequestType.AUDIO_ALBUMS_FREE, rParams, listener);
    }

    public AsyncRequestTask getCountryCodeByIp(AsyncRequestListener listener) {
        // The map stays empty; buildHttpRequest calls the geo endpoint with null params.
        TreeMap<String, String> rParams = new TreeMap<>();
        return startRequestTask(RequestType.GET_COUNTRY_CODE_BY_IP, rParams, listener);
    }

    /**
     * Drops the cookies the HTTP client keeps (and persists) from the API's answers; the WebView
     * cookies of the login are replaced on the next login.
     */
    public void resetClientCookies() {
        if (mClient != null) {
            mClient.getCookieStore().clear();
        }
    }

    /**
     * Reuses stored login cookies only for the same login as the last success: the bare tsa value
     * is sent as 'tsa=value', otherwise the stored GarageID piece as is. A different login wipes
     * both stored cookies; an empty login does nothing.
     */
    public void addMailAuthCookiesToRequest(String login, HttpRequestBase request) {
        if (TextUtils.isEmpty(login)) {
            return;
        }

        if (login.equals(PrefUtils.getLastSuccessfulLogin())) {
            String tsaCookie = PrefUtils.getTsaCookie();
            String garageIdCookie = PrefUtils.getGarageIdCookie();

            if (!TextUtils.isEmpty(tsaCookie)) {
                request.addHeader("Cookie", "tsa=" + tsaCookie);
            } else if (!TextUtils.isEmpty(garageIdCookie)) {
                request.addHeader("Cookie", garageIdCookie);
            }

            DebugLog.e("TEMP", "logging with same login: " + login + " reuse cookies: tsa " + (TextUtils.isEmpty(tsaCookie) ? "absent" : "present")
                    + " garageId " + (TextUtils.isEmpty(garageIdCookie) ? "absent" : "present"));
        } else if (!TextUtils.isEmpty(PrefUtils.getLastSuccessfulLogin())) {
            DebugLog.e("TEMP", "logging with different login: " + login + " Clean cookies. last login was " + PrefUtils.getLastSuccessfulLogin());
            // Drop tsa and GarageID cookie when account is changed.
            PrefUtils.removeGarageIdCookie();
            PrefUtils.removeTsaCookie();
        }
    }
}
