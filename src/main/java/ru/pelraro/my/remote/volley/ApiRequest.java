/*
 * Describes a signed call to the platform API as a Volley request. The URL is rebuilt on every
 * getUrl call from the URL parameters plus the method name and app id, and the signature covers
 * those together with the body parameters, which are sent through getParams. Signing follows the
 * user state in PrefUtils: registered users sign with a session key, and unregistered ones sign
 * with a timestamp and the other key and also get the _free method suffix. Requests are uncached
 * by default, retry through AuthRetryPolicy, and can run synchronously through executeSync.
 */
package ru.pelraro.my.remote.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UrlUtils;
import ru.pelraro.my.util.VersionUtils;

public abstract class ApiRequest<T> extends JsonRequest<T> {
    private String mApiRoot = "https://appsmail.ru/platform/api";
    private String mApiMethod;
    private boolean mIsSoftCacheHit;
    private boolean mIsSoftCacheDelivered;

    private Map<String, String> mUrlParams, mBodyParams;

    public ApiRequest(int method, String apiMethod, Map<String, String> urlParams,
                      Map<String, String> bodyParams, Response.ErrorListener errorListener) {
        // No URL goes to the superclass because getUrl is overridden to build the signed URL each
        // time it is asked for.
        super(method, null, errorListener);
        mUrlParams = urlParams;
        mBodyParams = bodyParams;
        // Caching stays off unless a subclass calls setShouldCache(true) again.
        setShouldCache(false);
        setRetryPolicy(new AuthRetryPolicy());
        mApiMethod = apiMethod;
    }

    public ApiRequest(int method, String apiMethod, Map<String, String> urlParams) {
        this(method, apiMethod, urlParams, null, null);
    }

    public ApiRequest(int method, String apiMethod, Map<String, String> urlParams, Response.ErrorListener errorListener) {
        this(method, apiMethod, urlParams, null, errorListener);
    }

    /**
     * Turns alternating key and value arguments into a map. A pair with a null value is dropped,
     * and a repeated key keeps its last value, so buildParams("uid", "7", "q", null) gives
     * {uid=7}. An odd number of arguments throws InvalidParameterException.
     */
    public static Map<String, String> buildParams(String... values) {
        if (values.length % 2 != 0) {
            throw new InvalidParameterException("Values length must be even");
        }
        Map<String, String> result = new HashMap<String, String>(values.length / 2);
        for (int i = 0; i < values.length; i+=2) {
            String value = values[i+1];
            if (value != null) {
                result.put(values[i], value);
            }
        }
        return result;
    }

    /**
     * For unregistered users the method name gets a _free suffix, so "feed" becomes "feed_free".
     */
    private static String appendFreeMethodSuffix(String method) {
        if (PrefUtils.isUnregUser()) {
            return method + "_free";
        }
        return method;
    }

    private static void appendSignParams(Map<String, String> params, Map<String, String> bodyParams) {
        if(PrefUtils.isUnregUser()) {
            signParamsFree(params, bodyParams);
        } else {
            signParamsRegular(params, bodyParams);
        }
    }

    private static void signParamsRegular(Map<String, String> params, Map<String, String> bodyParams) {
        String accessToken = PrefUtils.getAccessToken();
        params.put("session_key", accessToken);
        params.put("secure", String.valueOf(0));
        // The signature covers URL and body parameters together in key order, and on a shared key
        // the body value wins in this copy. sig is added only afterwards, so it is not part of the
        // signed set.
        TreeMap<String, String> sortingMap = new TreeMap<>(params);
        if (bodyParams != null)
            sortingMap.putAll(bodyParams);
        String sig = MyWorldRequestUtils.sign(PrefUtils.getUid(), Constants.PRIVATE_KEY, sortingMap, "img_file");
        params.put("sig", sig);
    }

    private static void signParamsFree(Map<String, String> params, Map<String, String> bodyParams) {
        // The timestamp is in seconds and is stamped again, with a new signature, each time the
        // URL is built.
        params.put("ctime", Long.toString(System.currentTimeMillis() / 1000));
        params.put("secure", String.valueOf(1));
        TreeMap<String, String> sortingMap = new TreeMap<>(params);
        if (bodyParams != null)
            sortingMap.putAll(bodyParams);
        String sig = MyWorldRequestUtils.sign("", Constants.SECRET_KEY, sortingMap, "img_file");
        params.put("sig", sig);
    }

    @Override
    public String getUrl() {
        return buildUrl();
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        DebugLog.d(TAG, "Request [ " + mApiMethod + " ] finished with status: " + response.statusCode);
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("X-Client-Lang", MyWorldApp.getInstance().getResources().getConfiguration().locale.getLanguage());
        headers.put("X-Client-Version", VersionUtils.getVersionName());
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mBodyParams;
    }

    @Override
    public String getCacheKey() {
        // Joins key=value& pairs from the URL parameters and then the body parameters, each in its
        // map's iteration order.
        StringBuilder cacheKey = new StringBuilder();
        Map<String, String> params = mUrlParams;
        if (params != null) {
            for (String key : params.keySet()) {
                cacheKey.append(key).append("=").append(params.get(key)).append("&");
            }
        }

        params = mBodyParams;
        if (params != null) {
            for (String key : params.keySet()) {
                cacheKey.append(key).append("=").append(params.get(key)).append("&");
            }
        }

        return cacheKey.toString();
    }

    /**
     * Runs on the calling thread straight through the network, bypassing the queue and its cache,
     * and blocks until done. A failed parse is thrown as the response's error, and performRequest
     * may throw a VolleyError itself.
     */
    public T executeSync() throws VolleyError {
        Response<T> response = parseNetworkResponse(VolleySingleton.getNetwork().performRequest(this));
        if (response.isSuccess()) {
            return response.result;
        }
        throw response.error;
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        if ("cache-hit-refresh-needed".equals(tag)) {
            mIsSoftCacheHit = true;
        } else if ("intermediate-response".equals(tag)) {
            mIsSoftCacheDelivered = true;
        }
    }

    /**
     * True from a soft-expired cache hit until Volley adds the intermediate-response marker after
     * delivering that cached copy. This lets a subclass tell the cached copy apart from the
     * network refresh that follows.
     */
    protected boolean isIntermediateDelivery() {
        return mIsSoftCacheHit && !mIsSoftCacheDelivered;
    }

    public Map<String, String> getUrlParams() {
        return mUrlParams;
    }

    private String buildUrl() {
        Map<String, String> allParams = new HashMap<>();
        if (mUrlParams != null) {
            allParams.putAll(mUrlParams);
        }
        allParams.put("method", appendFreeMethodSuffix(mApiMethod));
        allParams.put("app_id", "YOUR_APP_ID");

        Map<String, String> paramsForSign = null;
        if (mBodyParams != null) {
            paramsForSign = new HashMap<>(mBodyParams);
        }

        // Adds the signing parameters and sig to allParams, so it must run before the query is
        // written.
        appendSignParams(allParams, paramsForSign);

        StringBuilder sb = new StringBuilder(mApiRoot).append("?");
        String value;
        // Keys are written as they are and only values are URL-encoded, in HashMap order; the
        // signature was computed over the sorted copy.
        for (String key : allParams.keySet()) {
            value = UrlUtils.urlEncode(allParams.get(key));
            sb.append(key);
            sb.append("=");
            sb.append(value);
            sb.append("&");
        }

        // allParams always holds at least method and app_id, so there is always a trailing & to
        // drop.
        sb.deleteCharAt(sb.length() - 1);
        String url = sb.toString();

        // The query carries the session key and signature, so only the root is logged
        DebugLog.d(TAG, ("[" + mApiMethod + "]  " + mApiRoot));

        return url;
    }

    public String getApiRoot() {
        return mApiRoot;
    }

    public void setApiRoot(String apiRoot) {
        mApiRoot = apiRoot;
    }
}
