package ru.pelraro.my.remote.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

import ru.pelraro.my.remote.impl.MyWorldServerManager;

/**
 * Retry policy for image requests: retries any error, re-authorizing on auth failures
 * and backing off the timeout otherwise.
 */
public class ImageRetryPolicy implements RetryPolicy {
    /**
     * The current timeout in milliseconds.
     */
    private int mCurrentTimeoutMs;

    /**
     * The current retry count.
     */
    private int mCurrentRetryCount;

    /**
     * The maximum number of attempts.
     */
    public static final int MAX_RETRIES = 3;

    /**
     * The backoff multiplier for the policy.
     */
    public static final float BACKOFF_MULT = 1f;

    /**
     * The base socket timeout in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT_MS = 2500;

    public ImageRetryPolicy() {
        mCurrentTimeoutMs = DEFAULT_TIMEOUT_MS;
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Prepares for the next retry by re-authorizing on auth failure or applying a backoff to the timeout.
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        if (error instanceof AuthFailureError) {
            syncAuthorize();
        } else {
            // A BACKOFF_MULT of 1 doubles the timeout: 2500 ms, then 5000, then 10000. The float
            // result is narrowed back to int by the compound assignment. Auth failures leave the
            // timeout unchanged.
            mCurrentTimeoutMs += (mCurrentTimeoutMs * BACKOFF_MULT);
        }
        // The count is incremented before this check, and retries are allowed while the count is
        // at most MAX_RETRIES. So the fourth error is rethrown, giving four attempts in all. The
        // check runs after re-authorizing, so a last auth failure still triggers syncAuthorize.
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /**
     * Maps the checked exceptions into VolleyError subclasses so retry can throw them. A failure
     * here ends retrying with the new error instead of the original one.
     */
    private void syncAuthorize() throws VolleyError {
        try {
            MyWorldServerManager.getInstance().syncAuthorize();
        } catch (HttpResponseException e) {
            throw new ServerError();
        } catch (IOException e) {
            throw new NetworkError(e);
        } catch (JSONException e) {
            throw new ParseError(e);
        } catch (Exception e) {
            throw new ServerError();
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= MAX_RETRIES;
    }
}
