package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging by touch can be switched off, e.g. while a zoomed image is being
 * dragged. Pages can still be changed from code with setCurrentItem.
 */
public class SuspendableViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public SuspendableViewPager(Context context) {
        super(context);
    }

    public SuspendableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is off the touches go to the children (the zoomed image) untouched.
        if (!mPagingEnabled) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // ViewPager loses track of a pointer when a pinch on a child ends with the other
            // finger; the gesture is simply not intercepted then.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
