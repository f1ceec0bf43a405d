/*
 * Draws one outlined circle per adapter page of the bound ViewPager, plus a filled circle at the
 * current page plus the scroll offset, so the fill glides between outlines during a drag.
 * setViewPager registers the indicator as the pager's page change listener. It keeps mCurrentPage
 * and mPageOffset from those callbacks and passes every callback on to an optional second
 * listener. Touches on either side of the view's middle move the pager one page. Measuring asks
 * for the row of circles plus padding.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.R;

/**
 * A row of small circles under a ViewPager, one per page, with the current page's circle filled.
 * The filled circle slides with the pager; tapping left or right of it turns a page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Radius and outline width in dp, turned into pixels with the display density; circle centres
     * sit three radii apart.
     */
    private static final float RADIUS_DP = 4f;
    private static final float STROKE_DP = 1f;

    /**
     * mPaintPage fills each circle with transparent; mPaintStroke draws the outlines and
     * mPaintFill the current page, both in the same colour.
     */
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        int color = getResources().getColor(R.color.blue_main);
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(Color.TRANSPARENT);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(STROKE_DP * density);
        mPaintStroke.setColor(color);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(color);
    }

    public void setViewPager(ViewPager viewPager) {
        // Binding the same pager again returns early, so the indicator is not registered twice as
        // its listener.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        // The page count comes from the adapter, so one is required; the previous pager has
        // already lost the listener when this throws.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    /**
     * The listener is told of the pager's page changes after the indicator has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // mCurrentPage is also set directly, so the redraw shows the item without waiting for a
        // pager callback.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    private int getCount() {
        // An unbound pager, or one without an adapter, counts as zero pages, and onDraw then draws
        // nothing.
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        // The adapter may have shrunk since the last page callback, so the index is clamped to
        // keep the fill on the last circle.
        if (mCurrentPage >= count) {
            mCurrentPage = count - 1;
        }
        final float threeRadius = mRadius * 3;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The circles are centred as a group: each takes three radii, the last one two.
        final float rowWidth = count * threeRadius - mRadius;
        // Example: 3 pages, radius 8 px and content width 100 px give a row of 3*24-8 = 64 px. The
        // first centre is then 18+8 = 26 px from the left padding, and the next ones are at 50 and
        // 74.
        final float startX = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + mRadius;
        // The outline is drawn inward by half its stroke width, so its outer edge lies on the
        // circle's radius.
        final float strokeRadius = mRadius - mPaintStroke.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * threeRadius;
            canvas.drawCircle(cx, centerY, mRadius, mPaintPage);
            canvas.drawCircle(cx, centerY, strokeRadius, mPaintStroke);
        }
        // Example: halfway through a drag from page 1 to page 2, the offset is 0.5 and the fill
        // sits 1.5 spacings from the first centre, between the two outlines.
        float fillX = startX + (mCurrentPage + mPageOffset) * threeRadius;
        canvas.drawCircle(fillX, centerY, mRadius, mPaintFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || getCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Taps are judged from the view's middle: more than three radii to the left goes back
            // a page, more than three radii to the right goes forward. Taps near the middle, or
            // beyond the first or last page, do nothing. Returning true for every event keeps the
            // gesture through to ACTION_UP.
            final float half = getWidth() / 2f;
            if (event.getX() < half - mRadius * 3 && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > half + mRadius * 3 && mCurrentPage < getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the offset from page position towards position + 1, so position plus
        // offset places the fill between the two circles.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Width is the circle row, count*3r - r, plus padding; height is one diameter plus
        // padding. The extra pixel keeps the int truncation from cutting the edge of the circles,
        // and resolveSize then fits both values into the parent's specs.
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * mRadius * 3 - mRadius + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }
}
