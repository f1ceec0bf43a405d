/*
 * A touch listener for a ViewPager's pages that keeps the parent from intercepting mostly
 * horizontal drags and turns a tap into a page click. It sums the distance the finger travels on
 * each axis since ACTION_DOWN. On moves, the parent may intercept only while the vertical sum is
 * larger. A release with both sums under the touch slop is reported to OnPageClickListener with
 * the tapped page.
 */
package ru.pelraro.my.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.MyWorldApp;

public class VideoPagerTouchListener implements View.OnTouchListener {

    private int mTouchSlop;

    private ViewPager mPager;

    private OnPageClickListener mListener;
    private float mPageWidth;

    private float yDistance;
    private float xDistance;

    private float lastX;
    private float lastY;

    public interface OnPageClickListener {
        void onClick(ViewPager pager, int pos);
    }

    public VideoPagerTouchListener(ViewPager pager, OnPageClickListener listener, float pageWidth) {
        mTouchSlop = ViewConfiguration.get(MyWorldApp.getInstance()).getScaledTouchSlop();
        mPager = pager;
        mListener = listener;
        mPageWidth = pageWidth;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent p = v.getParent();
        if (p == null) {
            return false;
        }

        final float curX = event.getX();
        final float curY = event.getY();

        // This runs before the switch, so on ACTION_DOWN the sums use stale last points and are
        // then reset.
        xDistance += Math.abs(curX - lastX);
        yDistance += Math.abs(curY - lastY);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = event.getX();
                lastY = event.getY();
                p.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                lastX = curX;
                lastY = curY;
                if (xDistance >= yDistance) {
                    p.requestDisallowInterceptTouchEvent(true);
                } else {
                    p.requestDisallowInterceptTouchEvent(false);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (xDistance < mTouchSlop && yDistance < mTouchSlop) {
                    if (mListener != null) {
                        int w = mPager.getMeasuredWidth();
                        int pos = mPager.getCurrentItem();
                        // Counts how many page widths fit left of the tap and adds them to the
                        // current item: with a 1000 px pager, mPageWidth 0.4 and a tap at x 900,
                        // the steps at 400 and 800 add 2.
                        for (float x = w * mPageWidth ; x <= curX; x += w * mPageWidth, pos++);
                        mListener.onClick(mPager, pos);
                    }
                    // Only a tap consumes the event; every other event returns false.
                    return true;
                }
                break;
        }

        return false;
    }
}
