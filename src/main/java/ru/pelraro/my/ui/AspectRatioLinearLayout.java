/*
 * A LinearLayout that sizes itself to a fixed ratio of width to height, with its children laid out
 * inside that box. The ratio and the leading side come from the shared AspectRatioRelativeLayout
 * styleable when inflated, or from the setters. onMeasure reads the leading side from its spec,
 * computes the other side, and hands EXACTLY specs for both to LinearLayout's own measuring. An
 * UNSPECIFIED spec on the leading side bypasses the ratio completely.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.pelraro.my.R;

public class AspectRatioLinearLayout extends LinearLayout {

    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;
    private static final float DEFAULT_ASPECT = 1F;
    /**
     * The original aspect of a view. Used to resize it while keeping the
     * aspect.
     */
    private float mAspectRatio = DEFAULT_ASPECT;
    /**
     * Must be WIDTH or HEIGHT. Only setMasterDimension enforces this; the value from XML is stored
     * as read.
     */
    private int mMasterDimension = WIDTH;

    public AspectRatioLinearLayout(final Context context) {
        super(context);
    }

    public AspectRatioLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initFromAttributes(context, attrs);
    }

    public AspectRatioLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.initFromAttributes(context, attrs);
    }

    /**
     * Missing attributes fall back to ratio 1 and WIDTH, which gives a square driven by the width.
     * The TypedArray is recycled after both reads.
     */
    private void initFromAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout, 0, 0);
        mAspectRatio = a.getFloat(R.styleable.AspectRatioRelativeLayout_aspectRatio, DEFAULT_ASPECT);
        mMasterDimension = a.getInt(R.styleable.AspectRatioRelativeLayout_masterDimension, WIDTH);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int w = 0;
        int h = 0;

        // Example with ratio 2: under WIDTH, a 400 px width gives h = (int)(400 / 2) = 200; under
        // HEIGHT, a 150 px height gives w = 300. The cast to int drops fractions, so a ratio of 3
        // with a width of 100 yields a height of 33.
        switch (mMasterDimension) {
            case HEIGHT:
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                h = MeasureSpec.getSize(heightMeasureSpec);
                w = (int) (h * mAspectRatio);
                break;
            case WIDTH:
                final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                if (widthMode == MeasureSpec.UNSPECIFIED) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                w = MeasureSpec.getSize(widthMeasureSpec);
                h = (int) (w / mAspectRatio);
                break;
            // An unknown master value reaches this branch with w and h still 0, so the layout is
            // measured at exactly zero size.
            default:
                break;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Neither setter calls requestLayout, so a change shows only after some other event triggers a
     * new measure.
     */
    public void setAspectRatio(final float aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public int getMasterDimension() {
        return mMasterDimension;
    }

    public void setMasterDimension(final int masterDimension) {
        if ((masterDimension != WIDTH) && (masterDimension != HEIGHT)) {
            throw new IllegalArgumentException("Dimension must be either WIDTH or HEIGHT");
        }

        this.mMasterDimension = masterDimension;
    }
}
