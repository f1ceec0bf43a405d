/*
 * Turns raw touches on a list or grid view into item-level callbacks. Taps and long presses go
 * through a GestureDetector and resolve to the tagged item under the finger. A mostly horizontal
 * drag starts swipe selection, which reports the first item touched and then each new item the
 * finger moves onto. onTouch, doOnHover and the gesture callbacks share the down point, the
 * selecting flag, the last hovered item and the root view.
 */
package ru.pelraro.my.fragment.photos;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.pelraro.my.R;

public class SwipeToSelectTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private View mRootView;
    private SwipeToSelectListener mListener;
    private GestureDetector mGestureDetector;

    private int mDownX;
    private int mDownY;
    private int mSlop;
    private boolean mIsDown;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean mIsSelecting;

    private View mLastHoverView;

    public SwipeToSelectTouchListener(Context context, SwipeToSelectListener listener) {
        // Movement must exceed twice the system touch slop before it counts. With a slop of 8 px,
        // the threshold is 16.
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        mListener = listener;
        mGestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Stored on every event so that onSingleTapUp and onLongPress, which the detector fires
        // later, search the view that received the touches.
        mRootView = v;

        // When the detector consumes an event (a tap on an item), the swipe logic below never sees
        // it. onDown returns false, so ACTION_DOWN still reaches the switch.
        if (mGestureDetector.onTouchEvent(e)) {
            return true;
        }

        int x = (int) e.getX();
        int y = (int) e.getY();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mIsDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a vertical abort, moves are ignored until the next down.
                if (mIsDown) {
                    if (mIsSelecting) {
                        doOnHover(findChildViewByCoord(v, x, y));
                        // Returning true consumes the move, so the view does not scroll while
                        // selecting.
                        return true;
                    } else if (Math.abs(mDownX - x) > mSlop) {
                        mIsSelecting = true;
                        doOnHover(findChildViewByCoord(v, x, y));
                        return true;
                    } else if (Math.abs(mDownY - y) > mSlop) {
                        // Vertical movement past the threshold gives this gesture up to normal
                        // scrolling.
                        mIsDown = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsSelecting) {
                    // Clearing the hover item makes the next swipe begin with onSelectionStarted
                    // again.
                    mLastHoverView = null;
                    mIsSelecting = false;
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Searches two levels: direct children that are ViewGroups, then their visible children tagged
     * with an item position. Non-group direct children are skipped. Returns v itself if it is not
     * a group, and null if nothing matches.
     */
    private View findChildViewByCoord(View v, int x, int y) {
        if (!(v instanceof ViewGroup)) {
            return v;
        }

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup groupChild = (ViewGroup) child;

                Rect groupRect = new Rect();
                groupChild.getHitRect(groupRect);

                for (int j = 0; j < groupChild.getChildCount(); j++) {
                    View groupChildChild = groupChild.getChildAt(j);
                    if (groupChildChild.getTag(R.id.tag_item_position) != null
                            && groupChildChild.getVisibility() == View.VISIBLE) {
                        Rect rect = new Rect();
                        groupChildChild.getHitRect(rect);
                        // Hit rects are relative to the parent group, so they are shifted into v's
                        // coordinates. A group at (0,200) with an item at (120,0,240,120) gives
                        // (120,200,240,320), which contains the point (150,250).
                        rect.offset(groupRect.left, groupRect.top);
                        if (rect.contains(x, y)) {
                            return groupChildChild;
                        }
                    }
                }
            }
        }

        return null;
    }

    private void doOnHover(View rowView) {
        // Touches in gaps between items are ignored.
        if (rowView == null) {
            return;
        }

        // The first item starts the selection. A different item produces onHover, and staying on
        // the same item produces nothing.
        if (mLastHoverView == null) {
            mLastHoverView = rowView;
            mListener.onSelectionStarted(rowView);
        } else if (mLastHoverView != rowView) {
            mLastHoverView = rowView;
            mListener.onHover(rowView);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        View selectedView = findChildViewByCoord(mRootView, x, y);

        if (selectedView != null) {
            mListener.onClick(selectedView);
            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        // Fires while the finger is still down, so the gesture can continue into a swipe
        // afterwards.
        View selectedView = findChildViewByCoord(mRootView, x, y);

        if (selectedView != null) {
            mListener.onLongClick(selectedView);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * onSelectionStarted and onHover come from swipes; onClick and onLongClick come from the
     * detector.
     */
    public interface SwipeToSelectListener {

        void onSelectionStarted(View view);

        void onHover(View view);

        void onClick(View view);

        void onLongClick(View view);
    }
}
