/*
 * Adds swipe-to-reveal rows to a ListView. Dragging a row left slides it over an image appended to
 * the row, and a tap on that image is reported to an OnSwipeListener with the adapter position.
 * onTouch runs a small state machine: in DOWN, detectGestureType chooses SCROLL or SWIPE; in
 * SWIPE, processSwipe moves the row; on ACTION_UP or ACTION_CANCEL, finishSwipe animates it open
 * or shut. Open rows are kept by list position in mSwipedRows and rows being dragged in
 * mSwipingRows. Both sets are cleared whenever the observed adapter changes, and header rows are
 * skipped and subtracted from every position given to the listener.
 */
package ru.pelraro.my.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;

public class SwipeTouchListener extends DataSetObserver implements View.OnTouchListener {

    private ListView mListView;
    private OnSwipeListener mSwipeListener;

    /**
     * Horizontal movement must exceed this many touch slops to start a swipe, while vertical
     * movement needs only one; with a slop of 8 px, 9 px down means scroll, but a swipe needs more
     * than 24 px sideways.
     */
    private static final int SWIPE_TO_SCROLL_COEFF = 3;
    private int mTouchSlop;

    private float mStartX;
    private float mStartY;
    /**
     * X of the previous move event during a swipe; each move shifts the row by the difference from
     * it.
     */
    private float mLastX;

    private GestureState mState = GestureState.UP;
    /**
     * When false, onTouch returns false at once without touching mState, so the list gets every
     * event.
     */
    private boolean mIsSwipeEnabled = true;

    private ViewGroup mSelectedRow;

    /**
     * List positions whose back view was added during the current drag; finishSwipe only animates
     * rows found here.
     */
    private Set<Integer> mSwipingRows = new HashSet<>();
    /**
     * List positions left open, each mapped to the animator that opened it, so a reset can cancel
     * it if it is still running.
     */
    private Map<Integer, ObjectAnimator> mSwipedRows = new HashMap<>();

    /**
     * Back view width and the furthest a row may slide; getSelectedRow sets it to the hit row's
     * height, which makes the back view square.
     */
    private int mBackViewWidth;

    private static final String PROPERTY_X = "x";

    private static final long ANIM_DURATION = 100;

    private int mHeadersCount;

    public enum GestureState {
        SWIPE, ANIMATED_SWIPE, SCROLL, UP, DOWN
    }

    public SwipeTouchListener(ListView listView) {
        mListView = listView;

        Context context = MyWorldApp.getInstance();
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        int action = MotionEventCompat.getActionMasked(event);

        if (!mIsSwipeEnabled) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mLastX = mStartX = event.getX();
                mState = GestureState.DOWN;
                break;

            case MotionEvent.ACTION_MOVE:
                switch (mState) {
                    case DOWN:
                        detectGestureType(event);
                        break;

                    case SWIPE:
                        // A row that has left the list has no parent and is not moved.
                        if (mSelectedRow != null && mSelectedRow.getParent() != null) {
                            // The list gets a cancel first so it drops its own press and scroll
                            // handling of this gesture.
                            throwCancelEvent(event);
                            processSwipe(event);
                            handled = true;
                        }
                        break;

                    // A move while UP is taken as the start of a gesture whose ACTION_DOWN was not
                    // seen.
                    case UP:
                        mStartX = event.getX();
                        mStartY = event.getY();
                        mLastX = mStartX;
                        mState = GestureState.DOWN;
                        break;

                    // Once a gesture is judged a scroll, its later moves are left to the list
                    // until the next down.
                    case ANIMATED_SWIPE:
                    case SCROLL:
                        break;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mState == GestureState.SWIPE) {
                    finishSwipe(mSelectedRow);
                    handled = true;
                } else if (mState == GestureState.DOWN) {
                    // A tap that never passed the slop may be a click on an open row's back view.
                    handled = processOnClick(event);
                }
                mState = GestureState.UP;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mState == GestureState.SWIPE) {
                    finishSwipe(mSelectedRow);
                }
                mState = GestureState.UP;
                break;
        }

        return handled;
    }

    // Swipe

    private void processSwipe(MotionEvent event) {
        // Positive when the finger moved left since the last event, so subtracting it from the
        // translation makes the row follow the finger.
        float dX = mLastX - event.getX();

        mLastX = event.getX();

        int selectedRowPos = getListView().getPositionForView(mSelectedRow);

        // With a back view width of 60, a translation of -50 plus a 20 px move left gives -70,
        // clamped to -60; moving right past the rest position clamps to 0.
        float tx =  mSelectedRow.getTranslationX() - dX;
        if (tx < -mBackViewWidth) {
            tx = -mBackViewWidth;
            mStartX =  mLastX - mBackViewWidth;
        } else if (tx > 0) {
            tx = 0;
            mStartX = mLastX;
        }

        // The back view is added on the first move that shifts the row off zero, and only once
        // until finishSwipe clears the position.
        if (tx != 0) {
            if (!mSwipingRows.contains(selectedRowPos)) {
                mSwipingRows.add(selectedRowPos);
                addBackView(mSelectedRow);
            }
        }

        mSelectedRow.setTranslationX(tx);
    }

    private boolean processOnClick(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        ViewGroup row = getSelectedRow(x, y);
        // Only a tap inside an open row's back view counts; the cancel sent to the list keeps it
        // from also treating the tap as a row click.
        if (mSwipeListener != null && row != null && isBackViewHit(row, x, y)) {
            throwCancelEvent(event);
            mSwipeListener.onBackViewClick(getBackView(row), getListView().getPositionForView(row) - mHeadersCount);
            return true;
        }
        return false;
    }

    private void detectGestureType(MotionEvent event) {
        float dX = mStartX - event.getX();
        float dY = mStartY - event.getY();

        // Vertical movement is checked first, so a drag that passes the slop vertically becomes a
        // scroll even if it also moved sideways.
        if (Math.abs(dY) > mTouchSlop) {
            mState = GestureState.SCROLL;
            
        } else if (isSwipePerformed(dX)) {
            // Restarting from the current point makes the row follow only movement made after
            // this, instead of jumping by the distance already covered.
            mStartX = event.getX();
            mStartY = event.getY();
            mLastX = mStartX;
            mState = GestureState.SWIPE;

            // Keeps the list's parents from taking the gesture away while the row is dragged.
            mListView.requestDisallowInterceptTouchEvent(true);
            mSelectedRow = getSelectedRow((int) mStartX, (int) mStartY);

            // Every other open row is closed, but not the one now being swiped.
            List<Integer> list = new ArrayList<>();
            if (mSelectedRow != null) {
                list.add(getListView().getPositionForView(mSelectedRow));
                resetSwipedRowsAnimated(list);
            }
        }
    }

    private boolean isSwipePerformed(float dX) {
        return Math.abs(dX) > mTouchSlop * SWIPE_TO_SCROLL_COEFF;
    }

    // Swipe management

    public void resetSwipedRowsAnimated(List<Integer> toExclude) {
        // A position becomes a child index by subtracting the first visible position; an
        // off-screen row gives no child, and removeBackViewAnimated skips anything that is not a
        // child of the list.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        for (Iterator<Integer> it = mSwipedRows.keySet().iterator(); it.hasNext();) {
            Integer rowPos = it.next();
            if (toExclude.contains(rowPos)) {
                continue;
            }
            mSwipedRows.get(rowPos).cancel();
            ViewGroup row = (ViewGroup) getListView().getChildAt(rowPos - firstVisiblePosition);
            removeBackViewAnimated(row);
            // Removing through the iterator lets the map change while it is walked.
            it.remove();
        }
    }

    public void resetSwipedRowsAnimated() {
        resetSwipedRowsAnimated(new ArrayList<Integer>());
    }

    public void resetSwipedRowsNoAnimation(List<Integer> toExclude) {
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        for (Iterator<Integer> it = mSwipedRows.keySet().iterator(); it.hasNext();) {
            Integer rowPos = it.next();
            if (toExclude.contains(rowPos)) {
                continue;
            }
            ViewGroup row = (ViewGroup) mListView.getChildAt(rowPos - firstVisiblePosition);
            // A position with no row on screen ends the whole loop, leaving that entry and the
            // ones after it recorded.
            if (row == null) {
                return;
            }
            // The row snaps back with no animation, and its open animator is stopped.
            row.setTranslationX(0);
            removeBackView(row);
            mSwipedRows.get(rowPos).cancel();
            it.remove();
        }
    }

    /**
     * Forgets positions without touching the rows, since after a data change they may name other
     * items.
     */
    private void clearSwipeInfo() {
        mSwipedRows.clear();
        mSwipingRows.clear();
    }

    public void enableSwipes(boolean enabled) {
        mIsSwipeEnabled = enabled;
    }

    // Managing back view

    public void addBackView(ViewGroup row) {
        // A row that already ends with a back view is left alone, so swiping an open row again
        // adds nothing; nothing is added while the list is disabled during an animation.
        if (mListView.isEnabled() && getBackView(row) == null) {
            int width = row.getWidth();
            int height = row.getHeight();
            // A row not yet laid out reports zero size, so it is measured with unspecified specs
            // to get one.
            if (height == 0 || width == 0) {
                row.measure(0, 0);
                width = row.getMeasuredWidth();
                height = row.getMeasuredHeight();
            }

            // The row is widened by the back view's width to make room for it; removeBackView
            // subtracts the same width.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width + mBackViewWidth, height);
            row.setLayoutParams(lp);

            ImageView backView = new ImageView(mListView.getContext());
            // This id on the row's last child is how getBackView recognises the back view.
            backView.setId(R.id.image);
            ViewGroup.LayoutParams ivlp = new ViewGroup.LayoutParams(mBackViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            backView.setLayoutParams(ivlp);

            row.addView(backView);

            // The listener receives the new image to fill and the adapter position, not the list
            // position.
            mSwipeListener.onSwipeOpen(backView, getListView().getPositionForView(row) - mHeadersCount);
        }
    }

    private void removeBackViewAnimated(final ViewGroup row) {
        if (getListView().indexOfChild(row) < 0) {
            return;
        }

        row.clearAnimation();

        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeBackView(row);
                mListView.setEnabled(true);
            }
        };
        ObjectAnimator anim = ObjectAnimator.ofFloat(row, PROPERTY_X, 0);
        anim.setDuration(ANIM_DURATION);
        anim.addListener(listener);
        // The list stays disabled while the row slides; the end listener drops the back view and
        // then enables the list again.
        mListView.setEnabled(false);
        anim.start();
    }

    private void removeBackView(ViewGroup row) {
        ImageView backView = getBackView(row);
        if (backView != null) {
            row.removeView(backView);
            AbsListView.LayoutParams lps = (AbsListView.LayoutParams) row.getLayoutParams();
            lps.width -= backView.getLayoutParams().width;
            row.setLayoutParams(lps);
        }
    }

    private ImageView getBackView(ViewGroup row) {
        // Only the last child is checked, because addView appends; an empty row gives no child and
        // therefore null.
        View v = row.getChildAt(row.getChildCount() - 1);
        if (v != null && v.getId() == R.id.image) {
            return (ImageView) v;
        }
        return null;
    }

    // Animation of swipe completion

    private void finishSwipe(final ViewGroup row) {
        if (row == null || row.getParent() == null) {
            return;
        }

        ObjectAnimator anim;
        AnimatorListenerAdapter listener;

        // Rows open past half the width snap open and others snap shut: with a width of 60,
        // release at -35 animates x to -60, and release at -20 animates it to 0.
        float tx = Math.abs(row.getTranslationX());

        Integer pos = getListView().getPositionForView(row);
        // A drag that never moved the row off zero is not listed here and needs no animation.
        if (mSwipingRows.contains(pos)) {
            if (tx > mBackViewWidth / 2) {
                anim = ObjectAnimator.ofFloat(mSelectedRow, PROPERTY_X, -mBackViewWidth);
                mSwipedRows.put(pos, anim);
                mSwipingRows.remove(pos);

                listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mListView.setEnabled(true);
                    }
                };
            } else {
                anim = ObjectAnimator.ofFloat(mSelectedRow, PROPERTY_X, 0);

                // A closed row is dropped from both sets so later resets leave it alone.
                mSwipedRows.remove(pos);
                mSwipingRows.remove(pos);

                listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeBackView(row);
                        mListView.setEnabled(true);
                    }
                };
            }

            anim.setDuration(ANIM_DURATION);
            anim.addListener(listener);
            mListView.setEnabled(false);
            anim.start();
        }

        // Cleared in every case, so the next swipe must select its row again.
        mSelectedRow = null;
    }

    // Managing selected row

    private ViewGroup getSelectedRow(int x, int y) {
        ViewGroup selected = null;
        // The first child examined is the header count minus the first visible position, floored
        // at 0: with two headers and first visible position 1, child 0 is the second header and
        // child 1 is the first one checked.
        int count = mListView.getChildCount();
        Rect r = new Rect();
        // Children that are header rows are skipped. Hit testing uses each row's current x,
        // including its translation.
        for (int i = Math.max(0, mHeadersCount - mListView.getFirstVisiblePosition()); i < count; i++) {
            selected = (ViewGroup) mListView.getChildAt(i);
            getHitRect(selected, r);
            if (r.contains(x, y)) {
                // The width follows the last row hit, even when that row turns out to be
                // swipe-disabled.
                mBackViewWidth = selected.getHeight();
                break;
            }
            selected = null;
        }

        // Rows tagged with swipe_disabled can't be swiped
        if (selected != null && selected.getTag(R.id.swipe_disabled) != null) {
            return null;
        }

        return selected;
    }

    private void getHitRect(View row, Rect r) {
        // Built from getX and getY, which include translation, so a slid row is hit where it is
        // drawn, in its parent's coordinates.
        r.left = (int) row.getX();
        r.top = (int) row.getY();
        r.right = r.left + row.getWidth();
        r.bottom = r.top + row.getHeight();
    }

    private boolean isBackViewHit(final ViewGroup row, int x, int y) {
        ImageView backView = getBackView(row);
        if (backView != null) {
            Rect r = new Rect();
            getHitRect(backView, r);
            // Offsetting by the row's x and y moves the back view's rect from row coordinates into
            // the coordinates used for row rects in getSelectedRow.
            int rx = (int)row.getX();
            int ry = (int) row.getY();
            r.bottom += ry;
            r.top += ry;
            r.left += rx;
            r.right += rx;
            return r.contains(x, y);
        }
        return false;
    }

    // Getters/setters

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public ListView getListView() {
        return mListView;
    }

    public void setOnSwipeListener(OnSwipeListener l) {
        mSwipeListener = l;
    }

    public void observeAdapter(Adapter adapter) {
        // After registration, every data change clears swipe state and recounts headers through
        // onChanged or onInvalidated.
        adapter.registerDataSetObserver(this);
    }

    // Observer

    @Override
    public void onChanged() {
        clearSwipeInfo();
        updateHeadersCount();
    }

    @Override
    public void onInvalidated() {
        clearSwipeInfo();
        updateHeadersCount();
    }

    private void updateHeadersCount() {
        HeaderViewListAdapter wrapperAdapter;

        // The header count comes from a HeaderViewListAdapter, looked for directly or one level
        // inside an EndlessAdapterWrapper; with neither, the list's own header count is used.
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof EndlessAdapterWrapper) {
            ListAdapter rootAdapter = ((EndlessAdapterWrapper) adapter).getWrappedAdapter();
            if (rootAdapter instanceof HeaderViewListAdapter) {
                wrapperAdapter = (HeaderViewListAdapter) rootAdapter;
            } else {
                wrapperAdapter = null;
            }
        } else if (adapter instanceof HeaderViewListAdapter) {
            wrapperAdapter = (HeaderViewListAdapter) adapter;
        } else {
            wrapperAdapter = null;
        }

        if (wrapperAdapter == null) {
            mHeadersCount = getListView().getHeaderViewsCount();
        } else {
            mHeadersCount = wrapperAdapter.getHeadersCount();
        }
    }

    private void throwCancelEvent(MotionEvent event) {
        MotionEvent beCancelledEvent = MotionEvent.obtain(event);
        // The pointer index is kept in the bits above the low eight, and the action is swapped for
        // ACTION_CANCEL; the copy is recycled after the list has handled it.
        beCancelledEvent.setAction((event.getActionIndex() << 8) | MotionEvent.ACTION_CANCEL);
        mListView.onTouchEvent(beCancelledEvent);
        beCancelledEvent.recycle();
    }
}
