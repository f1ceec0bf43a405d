/*
 * Image view that catches OutOfMemoryError raised while the inherited loader loads an image and
 * logs its stack trace, so the error does not propagate out of the load call.
 */
package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.my.util.DebugLog;

public class SafeImageView extends FiledImageView {
    public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeImageView(Context context) {
        super(context);
    }

    @Override
    protected void loadImageIfNecessary(boolean isInLayoutPass) {
        try {
            super.loadImageIfNecessary(isInLayoutPass);
        } catch (OutOfMemoryError e) {
            DebugLog.printStackTrace(e);
        }
    }

}
