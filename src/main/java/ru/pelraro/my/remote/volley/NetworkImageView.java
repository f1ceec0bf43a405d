package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.lanberen.hlplib.GraphicUtils;

import ru.pelraro.my.R;
import ru.pelraro.my.util.BitmapCache;

/**
 * Volley image view that applies an optional mask bitmap to every bitmap drawable it is given.
 * <p>It loads its image like Volley's NetworkImageView, with what the app needs on top: the URL
 * actually loaded is {@link #getImageUrl()}, which subclasses rewrite (for example for the view
 * size), a {@link LoadListener} hears the load start, succeed or fail, and an empty URL can leave
 * the current image in place (see {@link #setShouldCleanImageOnEmptyUrl(boolean)}).
 */
public class NetworkImageView extends ImageView {

    /**
     * Told about each network load of the view's image.
     */
    public interface LoadListener {
        void onLoadStarted(NetworkImageView view);

        void onLoadSucceded(NetworkImageView view);

        void onLoadFailed(NetworkImageView view, VolleyError error);
    }

    /** The URL set by the caller; getImageUrl may turn it into another one. */
    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageContainer mImageContainer;
    private LoadListener mLoadListener;
    private boolean mShouldCleanImageOnEmptyUrl = true;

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

    /**
     * Sets the URL to load with the given loader. The load starts once the view has a size.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    /**
     * The URL the view loads. Subclasses may return a rewritten form of the URL that was set.
     */
    public String getImageUrl() {
        return mUrl;
    }

    /**
     * Shown while loading, and for an empty URL.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setLoadListener(LoadListener listener) {
        mLoadListener = listener;
    }

    /**
     * With false, an empty URL cancels the load but keeps the image shown (one set directly as a
     * bitmap, for instance). The default is true: the default image, or none, is shown.
     */
    public void setShouldCleanImageOnEmptyUrl(boolean shouldClean) {
        mShouldCleanImageOnEmptyUrl = shouldClean;
    }

    /**
     * Starts loading getImageUrl() unless that URL is already loaded or loading. Nothing happens
     * until the view is measured, unless both its sides wrap content.
     */
    protected void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }

        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            if (mShouldCleanImageOnEmptyUrl) {
                setDefaultImageOrNull();
            }
            return;
        }

        final String url = getImageUrl();
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(url)) {
                // already loading or loaded
                return;
            } else {
                mImageContainer.cancelRequest();
                setDefaultImageOrNull();
            }
        }

        // WRAP_CONTENT sides do not limit the decoded size.
        int maxWidth = wrapWidth ? 0 : width;
        int maxHeight = wrapHeight ? 0 : height;

        if (mLoadListener != null) {
            mLoadListener.onLoadStarted(this);
        }
        mImageContainer = mImageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mLoadListener != null) {
                    mLoadListener.onLoadFailed(NetworkImageView.this, error);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // A cached bitmap arrives at once, maybe inside a layout pass; setting it there
                // would request a layout inside a layout, so it is posted instead.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (mLoadListener != null) {
                        mLoadListener.onLoadSucceded(NetworkImageView.this);
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, maxWidth, maxHeight, scaleType);
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // A detached view drops its request and image, and loads again when laid out.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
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
