package ru.pelraro.my.remote.volley;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.ImageLoader;

public class MyImageLoader extends ImageLoader {

    public MyImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Image requests get the same re-authorizing retry policy as API calls.
     */
    @Override
    protected RetryPolicy getRetryPolicy() {
        return new AuthRetryPolicy();
    }
}
