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
 * Retry policy that re-authorizes synchronously on an auth failure and grows the timeout on any
 * other error.
 */
public class AuthRetryPolicy implements RetryPolicy {

    /** The current timeout in milliseconds. */
    private int mCurrentTimeoutMs;

    /** The current retry count. */
    private int mCurrentRetryCount;

    /** The default socket timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 60 * 1000;

    /** The default number of retries */
    public static final int MAX_RETRIES = 3;

    /** The default backoff multiplier */
    public static final float BACKOFF_MULT = 1f;

    /**
     * Constructs a new retry policy using the default timeouts.
     */
    public AuthRetryPolicy() {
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
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        // The count rises before the check, so with MAX_RETRIES 3 there are up to three retries
        // (four attempts); the fourth failure is rethrown.
        mCurrentRetryCount++;

        if (error instanceof AuthFailureError) {
            // If re-authorization throws, retrying stops with that error instead of the original.
            syncAuthorize();
        } else {
            // BACKOFF_MULT 1 doubles the timeout on each retry: 60 s, 120 s, 240 s.
            mCurrentTimeoutMs += (mCurrentTimeoutMs * BACKOFF_MULT);
        }

        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= MAX_RETRIES;
    }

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
}
