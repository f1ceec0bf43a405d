/*
 * Tracks the one request currently running so that another thread can cancel it. The slot is set
 * before the blocking executeSync and cleared in finally, even when the request fails.
 */
package ru.pelraro.my.service.upload;

import com.android.volley.VolleyError;

import ru.pelraro.my.remote.volley.ApiRequest;

class RequestHolder {

    private ApiRequest<?> mRequest;

    public <T> T executeRequest(ApiRequest<T> request) throws VolleyError {
        synchronized (this) {
            mRequest = request;
        }
        try {
            return request.executeSync();
        } finally {
            synchronized (this) {
                mRequest = null;
            }
        }
    }

    public synchronized void cancel() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }
}
