package ru.pelraro.my.remote.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.MyWorldResponseError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestBookkeeping;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request whose body is JSON text parsed by {@link #parseJson(String)}.
 * <p>A body of the form {"error": {"error_code": ..., "error_msg": ...}} is an API error: it is
 * delivered as a {@link ServerError}, or as an {@link AuthFailureError} for code 102. The error's
 * network response carries the API error code as its status code.
 * <p>Responses are handed to {@link #deliverResponse(Object, boolean)}; the flag is true for the
 * cached copy of a soft-expired entry, which a fresh response from the network follows.
 */
public abstract class JsonRequest<T> extends Request<T> {
    protected static final String TAG = JsonRequest.class.getSimpleName();

    private static final String PROTOCOL_CHARSET = "UTF-8";

    /**
     * How long a cached response may still be shown (as an intermediate answer, while the fresh
     * one is loading) when the server itself sends no longer lifetime: 3 days.
     */
    private static final long CACHE_TTL_MS = 3L * 24 * 60 * 60 * 1000;

    private boolean mSoftCacheHit;
    private boolean mIntermediateDelivered;
    private boolean mResponseDelivered;
    /** Content type of the entity built by the last getBody call, null for a params body. */
    private String mEntityContentType;

    public JsonRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    /**
     * Parses the body of a successful response.
     */
    protected abstract T parseJson(String json) throws JSONException;

    /**
     * @param intermediate true when the response is a cached copy that will be followed by a
     *                     refreshed one
     */
    protected abstract void deliverResponse(T response, boolean intermediate);

    @Override
    protected void deliverResponse(T response) {
        deliverResponse(response, mSoftCacheHit && !mIntermediateDelivered);
    }

    /**
     * Volley drops the cached (intermediate) response of a request cancelled before it is
     * delivered, and with it the network call that was to follow; the requests waiting on the
     * same cache key would then wait for ever, so they are let go.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (mSoftCacheHit && !mIntermediateDelivered) {
            RequestBookkeeping.noUsableResponse(this);
        }
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // Volley's CacheDispatcher and ExecutorDelivery mark the soft-expired cache path.
        if ("cache-hit-refresh-needed".equals(tag)) {
            mSoftCacheHit = true;
        } else if ("intermediate-response".equals(tag)) {
            mIntermediateDelivered = true;
        }
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = bodyToString(response);
        VolleyError apiError = parseApiError(response, json);
        if (apiError != null) {
            return Response.error(apiError);
        }
        try {
            return Response.success(parseJson(json), buildCacheEntry(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * An HTTP error whose body is an API error is reported as that API error.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            VolleyError apiError = parseApiError(response, bodyToString(response));
            if (apiError != null) {
                return apiError;
            }
        }
        return volleyError;
    }

    private static String bodyToString(NetworkResponse response) {
        if (response.data == null) {
            return "";
        }
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    /**
     * Returns null unless the body is a JSON object holding an "error" object.
     */
    private static VolleyError parseApiError(NetworkResponse response, String json) {
        String trimmed = json.trim();
        if (!trimmed.startsWith("{") || !trimmed.contains("\"error\"")) {
            return null;
        }
        JSONObject jsError;
        try {
            jsError = new JSONObject(trimmed).optJSONObject("error");
        } catch (JSONException e) {
            return null;
        }
        if (jsError == null) {
            return null;
        }
        MyWorldResponseError error = new MyWorldResponseError(jsError.optString("error_msg"),
                jsError.optInt("error_code", MyWorldResponseError.UNKNOWN_ERROR));
        NetworkResponse apiResponse = new NetworkResponse(error.errorCode, response.data,
                response.notModified, response.networkTimeMs, response.allHeaders);
        if (error.errorCode == MyWorldResponseError.AUTHORIZATION_FAILED) {
            return new AuthFailureError(apiResponse);
        }
        return new ServerError(apiResponse, error);
    }

    /**
     * A cacheable response is kept for CACHE_TTL_MS (or the server's longer lifetime) but always
     * needs a refresh, so a later request shows it at once and then gets the fresh one.
     */
    private Cache.Entry buildCacheEntry(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry != null && shouldCache()) {
            long now = System.currentTimeMillis();
            entry.softTtl = Math.min(entry.softTtl, now);
            entry.ttl = Math.max(entry.ttl, now + CACHE_TTL_MS);
        }
        return entry;
    }

    /**
     * Clears the delivered mark, so a response that follows an intermediate one (even a 304 of
     * the cached entry) is delivered too.
     */
    public void resetDelivered() {
        mResponseDelivered = false;
    }

    @Override
    public void markDelivered() {
        super.markDelivered();
        mResponseDelivered = true;
    }

    @Override
    public boolean hasHadResponseDelivered() {
        return mResponseDelivered;
    }

    /**
     * A request with its own body (a multipart upload) returns it here; null sends the params.
     */
    public HttpEntity getBodyEntity() throws IOException {
        return null;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        HttpEntity entity;
        try {
            entity = getBodyEntity();
            if (entity == null) {
                mEntityContentType = null;
                return super.getBody();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeTo(out);
            Header contentType = entity.getContentType();
            mEntityContentType = contentType != null ? contentType.getValue() : null;
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getBodyContentType() {
        return mEntityContentType != null ? mEntityContentType : super.getBodyContentType();
    }
}
