/*
 * Volley ImageLoader that gives each image request its own AuthRetryPolicy, so image loads retry
 * and re-authorize on auth failures the same way API requests do.
 */
package ru.pelraro.my.remote.volley;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.ImageLoader;

public class MyImageLoader extends ImageLoader {

    public MyImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Returns a fresh instance for each request, because the policy keeps its own retry count and
     * timeout.
     */
    protected RetryPolicy getRetryPolicy() {
        return new AuthRetryPolicy();
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ScaleType scaleType, String cacheKey) {
        Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
        request.setRetryPolicy(getRetryPolicy());
        return request;
    }
}
