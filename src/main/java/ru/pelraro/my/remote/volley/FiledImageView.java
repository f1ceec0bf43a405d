/*
 * Loads its image through a URL that FiledUtil.buildFiledUrl rewrites for the view's current
 * width, height and crop flag, and can size one side from the other with an aspect ratio. The
 * inherited loader compares getImageUrl with the URL already loading, so a new size after layout
 * changes the URL and starts a fresh load. An OutOfMemoryError while loading is logged and
 * swallowed.
 */
package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.my.remote.util.FiledUtil;
import ru.pelraro.my.util.DebugLog;

public class FiledImageView extends NetworkImageView {

    private boolean mCropped = true;
    private float mAspectRatio = 0;

    public FiledImageView(Context context) {
        super(context);
    }

    public FiledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FiledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getImageUrl() {
        // Before layout the size is 0 x 0, and the inherited loader waits for a measured size
        // unless both sides wrap content.
        return FiledUtil.buildFiledUrl(super.getImageUrl(), getWidth(), getHeight(), mCropped);
    }

    public boolean isCropped() {
        return mCropped;
    }

    public void setCropped(boolean cropped) {
        // Starts no reload; the new flag is used at the next load attempt, such as the next
        // layout.
        mCropped = cropped;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // With an exact width of 400 and ratio 2 the height is 200, cut to 150 under an AT_MOST
        // 150 limit, in which case the ratio is not kept. The height-based branch mirrors this.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Size is based on width
            width = widthSize;
            height = (int) (width / mAspectRatio);
            if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
                height = heightSize;
            }
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // Size is based on height
            height = heightSize;
            width = (int) (height * mAspectRatio);
            if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                width = widthSize;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width, height);
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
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
