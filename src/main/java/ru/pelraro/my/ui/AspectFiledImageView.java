/*
 * An image view that derives one side from the other using a fixed ratio of width to height. The
 * ratio and the leading side come from the AspectRatioRelativeLayout styleable attributes when
 * inflated, or from the setters. onMeasure takes the size of the leading side from its spec,
 * computes the other side, and passes EXACTLY specs for both to the superclass. When the leading
 * side's spec is UNSPECIFIED, measuring is left entirely to the superclass.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.FiledImageView;

public class AspectFiledImageView extends FiledImageView {

    public static final int WIDTH = 0, HEIGHT = 1;

    private static final float DEFAULT_ASPECT = 1F;

    /**
     * The original aspect of a view. Used to resize it while keeping the
     * aspect.
     */
    private float mAspectRatio = DEFAULT_ASPECT;
    /**
     * Holds WIDTH or HEIGHT. setMasterDimension rejects other values, but the XML attribute read
     * in initFromAttributes is stored without that check.
     */
    private int mMasterDimension = WIDTH;

    public AspectFiledImageView(final Context context) {
        super(context);
    }

    public AspectFiledImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.initFromAttributes(context, attrs);
    }

    public AspectFiledImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.initFromAttributes(context, attrs);
    }

    /**
     * Both XML values default to a ratio of 1 and WIDTH. The TypedArray is recycled only after
     * both values have been copied out.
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

        // Example with ratio 1.5: under WIDTH, a 300 px width spec gives h = (int)(300 / 1.5) =
        // 200; under HEIGHT, a 200 px height spec gives w = (int)(200 * 1.5) = 300. Only the
        // spec's size is used, so AT_MOST is treated the same as EXACTLY.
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
            // Any other master value leaves w and h at 0, so the view is measured as exactly 0x0.
            default:
                break;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    public float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * No layout is requested here, so a new ratio or master dimension takes effect only on the
     * next measure pass.
     */
    @Override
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
