package com.android.volley;

/**
 * Reaches Volley's package-private bookkeeping of a request for the app's own requests
 * (ru.pelraro.my.remote.volley.JsonRequest).
 */
public final class RequestBookkeeping {

    private RequestBookkeeping() {
    }

    /**
     * Tells the requests waiting on the request's cache key that it brings no response, so the
     * next of them goes to the network instead.
     */
    public static void noUsableResponse(Request<?> request) {
        request.notifyListenerResponseNotUsable();
    }
}
