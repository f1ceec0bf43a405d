package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.lanberen.hlplib.GraphicUtils;

import ru.pelraro.my.R;
import ru.pelraro.my.util.BitmapCache;

/**
 * Volley image view that applies an optional mask bitmap to every bitmap drawable it is given.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private BitmapDrawable mask;

    private MaskBitmap mMaskBitmapTask;

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public NetworkImageView(Context context) {
        super(context);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.NetworkImageView, 0, 0);
        // Attribute indices 0, 1 and 2 are read as the default image, the error image and the
        // mask.
        setDefaultImageResId(a.getResourceId(0, 0));
        setErrorImageResId(a.getResourceId(1, 0));
        mask = (BitmapDrawable) a.getDrawable(2);
        if (mask != null) {
            // Re-sets the drawable inflated before the mask was known, so that it gets masked too.
            setImageDrawable(getDrawable());
        }
        a.recycle();
    }

    public void setImageUrl(String url) {
        setImageUrl(url, VolleySingleton.getImageLoader());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageResource(int resId) {
        if (mask != null) {
            // Goes through setImageDrawable so that resources are masked as well. An id of 0 or
            // less gives null, which is still masked.
            setImageDrawable(resId > 0 ? getResources().getDrawable(resId) : null);
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only bitmap drawables or null are masked; other drawables pass through unchanged.
        Drawable masked = mask != null && (drawable == null || drawable instanceof BitmapDrawable) ?
                maskBitmapDrawable((BitmapDrawable)drawable) : drawable;

        super.setImageDrawable(masked);
    }

    private BitmapDrawable maskBitmapDrawable(BitmapDrawable drawable) {
        Bitmap src = null, dst;
        String key;

        if (drawable == null || drawable.getBitmap() == null) {
            // The cache key combines the source and mask bitmap hash codes, so each pair is masked
            // once and then reused.
            key = "MaskedImageView_MaskedBitmap_null_" + Integer.toString(mask.getBitmap().hashCode());
        } else {
            src = drawable.getBitmap();
            key = "MaskedImageView_MaskedBitmap_" + Integer.toString(src.hashCode()) + "_"
                    + Integer.toString(mask.getBitmap().hashCode());
        }

        if ((dst = BitmapCache.getBitmap(key)) == null) {
            // src is null here for an empty drawable.
            dst = GraphicUtils.maskBitmap(src, mask.getBitmap());
            BitmapCache.putBitmap(key, dst);
        }

        return new BitmapDrawable(getResources(), dst);
    }

    /**
     * Takes effect on the next image set; the current image is not re-masked.
     */
    public void setMask(BitmapDrawable mask) {
        this.mask = mask;
    }

    /**
     * @param resId 0 to remove mask
     */
    public void setMask(int resId) {
        setMask(resId == 0 ? null : (BitmapDrawable) getResources().getDrawable(resId));
    }

    private class MaskBitmap extends AsyncTask<Void, Void, BitmapDrawable> {

        BitmapDrawable original;

        private MaskBitmap(BitmapDrawable original) {
            this.original = original;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            return maskBitmapDrawable(original);
        }
    }
}
