/*
 * Keeps mTextSize as the preferred text size in pixels. At each layout after a change of text,
 * size or bounds, it tries sizes from that preferred size downward, one pixel at a time, until the
 * text fits the content height or the minimum is reached. Each size is measured with a
 * StaticLayout at the view's content width. The public setTextSize calls change the preferred
 * size, while shrinking goes through super so the preferred size stays put. onTextChanged restores
 * the preferred size before the next fit.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that makes its text smaller, down to a minimum size, until it fits the view's height.
 * Each change of size is reported to the OnTextResizeListener. Setting a new text starts again
 * from the size the view had before any shrinking.
 */
public class AutoResizeTextView extends TextView {

    public interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }

    /**
     * The minimum defaults to 12 sp, converted to pixels in the constructor; setMinTextSize takes
     * pixels, since it is compared with pixel sizes.
     */
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 12f;
    private static final float STEP_PX = 1f;

    private OnTextResizeListener mTextResizeListener;
    private float mTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The size from XML or the theme becomes the size each fit starts from.
        mTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    public void setOnResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // getTextSize returns pixels, so both overrides store mTextSize in pixels whatever unit
        // the caller passed.
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Marks the view for a new fit at the next onLayout; resetting to the preferred size lets
        // a shorter text grow back.
        mNeedsResize = true;
        // mTextSize is still unset while the super constructor sets the first text.
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            // Compound paddings include any drawables beside the text, so the fit uses only the
            // area left for the text itself.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // When the text is empty, the area is not laid out yet or the preferred size is zero, the
        // size is left as it is and mNeedsResize stays set for a later layout.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mTextSize == 0) {
            return;
        }
        float oldSize = getTextSize();
        float size = mTextSize;
        // A copy of the paint is used so that trying sizes does not change the size the view draws
        // with.
        TextPaint paint = new TextPaint(getPaint());
        // Example: preferred 40 px, minimum 36 px, area 95 px, and text taller than 95 px at 40,
        // 39 and 38 px but 90 px high at 37 px; the loop tries 40, 39, 38 and 37 and stops at 37.
        // Once the minimum is reached it is kept even if the text still overflows.
        while (size > mMinTextSize && getTextHeight(text, paint, width, size) > height) {
            size = Math.max(size - STEP_PX, mMinTextSize);
        }
        // oldSize is the size currently drawn. The listener can therefore hear of growth too, when
        // a larger view lets the text return toward the preferred size.
        if (size != oldSize) {
            // Set through super, so the size to start from stays mTextSize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (mTextResizeListener != null) {
                mTextResizeListener.onTextResize(this, oldSize, size);
            }
        }
        mNeedsResize = false;
    }

    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        // Measures with the view's own line spacing multiplier and extra, so the height follows
        // the view's line settings.
        StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight();
    }
}
