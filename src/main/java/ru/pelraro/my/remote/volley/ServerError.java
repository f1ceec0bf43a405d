package ru.pelraro.my.remote.volley;

import com.android.volley.MyWorldResponseError;
import com.android.volley.NetworkResponse;

/**
 * Volley's server error for an API error answer; the network response's status code is the API
 * error code.
 */
public class ServerError extends com.android.volley.ServerError {
    private final MyWorldResponseError mApiError;

    public ServerError(NetworkResponse networkResponse, MyWorldResponseError apiError) {
        super(networkResponse);
        mApiError = apiError;
    }

    public MyWorldResponseError getApiError() {
        return mApiError;
    }

    @Override
    public String getMessage() {
        return mApiError != null ? mApiError.errorMsg : super.getMessage();
    }
}
