/*
 * Forces the measured size so that width divided by height equals mAspectRatio. The constructors
 * that get XML attributes read the aspect and master dimension from them. onMeasure takes the size
 * the parent gives the master side, derives the other side from it, and passes both to ImageView
 * as exact sizes. setAspectRatio triggers a new layout pass only when the value really changes.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.my.R;

/**
 * Plain ImageView that keeps a fixed aspect (width / height), derived from the master dimension;
 * square by default. Used for local thumbnails, which need no network loading.
 */
public class AspectImageView extends ImageView {

    /**
     * Values of masterDimension: with WIDTH the width comes from the parent and the height is
     * derived, with HEIGHT the reverse; any other value is treated as WIDTH in onMeasure.
     */
    public static final int WIDTH = 0, HEIGHT = 1;

    private static final float DEFAULT_ASPECT = 1F;

    private float mAspectRatio = DEFAULT_ASPECT;
    private int mMasterDimension = WIDTH;

    /**
     * A view built in code keeps aspect 1 with WIDTH as master until setAspectRatio is called.
     */
    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Shares the AspectRatioRelativeLayout styleable: index 0 is the aspect, 1 the master
        // dimension.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout, 0, 0);
        mAspectRatio = a.getFloat(R.styleable.AspectRatioRelativeLayout_aspectRatio, DEFAULT_ASPECT);
        mMasterDimension = a.getInt(R.styleable.AspectRatioRelativeLayout_masterDimension, WIDTH);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero or negative aspect makes the view measure as a plain ImageView, and also keeps
        // the division below from dividing by zero.
        if (mAspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w;
        int h;
        if (mMasterDimension == HEIGHT) {
            // With no bound from the parent on the master side there is no size to derive from, so
            // ImageView measures normally.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            h = MeasureSpec.getSize(heightMeasureSpec);
            // Example: height 200 px and aspect 1.5 give width 300 px; the cast drops any
            // fraction.
            w = (int) (h * mAspectRatio);
        } else {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            w = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 px and aspect 1.5 give height 200 px; width 100 px gives 66 px,
            // since 66.67 is truncated.
            h = (int) (w / mAspectRatio);
        }
        // Both sides are passed as EXACTLY, so the derived side is used as computed rather than as
        // the parent's spec for it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        // A later value of 0 or less falls back to normal ImageView measuring on the next pass.
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
