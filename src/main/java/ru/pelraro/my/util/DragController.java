/*
 * Drives drag-and-drop reordering inside a ViewGroup with a generic position type. A subclass maps
 * drag coordinates to positions and performs scrolling, while a DragControllerListener applies
 * moves and supplies the drag shadow. startDrag records the start position and installs a
 * DragListener on the container. Each location event reports a position change and starts, keeps
 * or stops an edge auto-scroll run by the inner Scroll runnable. The end event stops scrolling,
 * moves the item back to its start when the drag counts as cancelled, and clears all per-drag
 * state.
 */
package ru.pelraro.my.util;

import android.content.ClipData;
import android.os.Handler;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

/**
 * Контроллер перемещения элемента
 * @param <V> тип view группы
 * @param <P> тип позиции элемента
 */
public abstract class DragController<V extends ViewGroup, P> {

    /**
     * Bit flags combined into mFlags, so passing 3 enables haptic feedback both at drag start and
     * at each position change.
     */
    public static final int FLAG_HAPTIC_START = 1;
    public static final int FLAG_HAPTIC_DRAG = 1 << 1;

    private final V mView;
    private final int mScrollThreshold;
    private final boolean mVerticalScroll;
    private final int mFlags;

    private Scroll mScroll;

    private P mStartPosition;
    private P mLastDragPosition;
    private DragControllerListener<P> mDragControllerListener;

    protected DragController(V view, boolean verticalScroll,
                             int flags) {
        mView = view;
        mVerticalScroll = verticalScroll;
        mFlags = flags;
        mScrollThreshold = (int) Utils.dpToPx(view.getContext(), 30f);
    }

    /**
     * Null-safe equality: two nulls are equal, and otherwise obj1's equals decides.
     */
    private static boolean isObjectsEquals(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        }
        return obj1.equals(obj2);
    }

    /**
     * Начало перемещения
     * @param item view элемента
     * @param position позиция элемента
     * @param dragListener обработчик перемещения
     */
    public void startDrag(View item, P position,
                          DragControllerListener<P> dragListener) {
        // Both positions start equal, so a location event at the original slot reports nothing.
        mStartPosition = position;
        mLastDragPosition = mStartPosition;
        mDragControllerListener = dragListener;
        mView.setOnDragListener(new DragListener());
        ClipData data = null;
        Object myLocalState = null;
        // No clip data or local state travels with the drag, because only the container's own drag
        // events are used.
        item.startDrag(data, dragListener.onCreateDragShadowBuilder(item), myLocalState, 0);

        performHaptic(FLAG_HAPTIC_START);
    }

    /**
     * Called on every location event with container coordinates. The result is compared with
     * equals, so P's equality decides when a move is reported.
     */
    protected abstract P getNearestPosition(V view, int x, int y);

    /**
     * delta is positive toward the end and negative toward the start.
     */
    protected abstract void scrollBy(V view, int delta);

    /**
     * Проверить изменение позиции элемента
     * @param position новая позиция
     */
    private void checkMoveItem(P position) {
        // Only a change is reported, and mLastDragPosition then advances, so the listener receives
        // a chain of consecutive (from, to) pairs.
        if (!isObjectsEquals(mLastDragPosition, position)) {
            mDragControllerListener.onMoveItem(mLastDragPosition, position);
            mLastDragPosition = position;

            performHaptic(FLAG_HAPTIC_DRAG);
        }
    }

    /**
     * Создать или остановить прокрутку
     * @param pos координата перемещения
     */
    private void checkScroll(int pos) {
        // pos is measured along the scroll axis. Example with height 1000 and threshold 90: 50
        // scrolls backward, 950 scrolls forward and 500 stops scrolling.
        int size = mVerticalScroll ? mView.getHeight() : mView.getWidth();
        if (pos < mScrollThreshold) {
            ensureScroll(false);
        } else if (pos > size - mScrollThreshold) {
            ensureScroll(true);
        } else {
            stopScroll();
        }
    }

    private int getScrollCoord(int x, int y) {
        return mVerticalScroll ? y : x;
    }

    /**
     * Запустить прокрутку, если требуемая не запущена
     * @param forward true - прокрутить в конец, false - в начало
     */
    private void ensureScroll(boolean forward) {
        // Keeping the running Scroll preserves its tick count, so repeated location events in the
        // same edge zone do not reset the acceleration.
        if (mScroll != null && mScroll.isForward() == forward) {
            // scroll already running in same direction
            return;
        }
        stopScroll();
        mScroll = new Scroll(forward);
        mScroll.start();
    }

    /**
     * Остановить прокрутку
     */
    private void stopScroll() {
        if (mScroll != null) {
            mScroll.stop();
            mScroll = null;
        }
    }

    /**
     * Завершение перемещения. Сброс состояния контроллера
     * @param cancel нужно ли отменить перемещение и восстановить положение элемента
     */
    private void stopDrag(boolean cancel) {
        // The restoring move runs before the listener is cleared, because checkMoveItem calls it.
        // A single move from the last position back to the start undoes the drag.
        stopScroll();
        if (cancel) {
            checkMoveItem(mStartPosition);
        }

        mView.setOnDragListener(null);
        mStartPosition = null;
        mLastDragPosition = null;
        mDragControllerListener = null;
    }

    private void performHaptic(int flag) {
        // Every bit of flag must be set in mFlags.
        if ((mFlags & flag) == flag) {
            mView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    private class Scroll implements Runnable {

        private final boolean mForward;
        private Handler mHandler;

        private int mCount;

        public Scroll(boolean forward) {
            mForward = forward;
        }

        @Override
        public void run() {
            // Ticks every 100 ms with step 1 for the first 19 ticks, 3 up to tick 59 and 7 after
            // that, so holding near an edge speeds up scrolling.
            mCount++;
            if (mCount < 20) {
                doScroll(1);
            } else if (mCount < 60) {
                doScroll(3);
            } else {
                //CHECKSTYLE:OFF
                doScroll(7);
                //CHECKSTYLE:ON
            }
            // Reposts itself until stop removes the pending callback.
            mHandler.postDelayed(this, 100);
        }

        public boolean isForward() {
            return mForward;
        }

        /**
         * Начать прокрутку при помощи {@link Handler}
         */
        public void start() {
            // A new Handler binds to the calling thread's Looper, and the null check keeps a
            // second start from posting a second chain.
            if (mHandler == null) {
                mHandler = new Handler();
                mHandler.post(this);
            }
        }

        /**
         * Остановить прокрутку
         */
        public void stop() {
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler = null;
            }
        }

        private void doScroll(int delta) {
            DragController.this.scrollBy(mView, mForward ? delta : -delta);
        }
    }

    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int curX = (int) event.getX();
            int curY = (int) event.getY();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    P position = getNearestPosition(mView, curX, curY);
                    checkMoveItem(position);
                    checkScroll(getScrollCoord(curX, curY));
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // getResult is true only when a drop was accepted. An accepted drop still
                    // counts as cancelled if the end point lies outside the container, and
                    // stopDrag(true) then restores the start position.
                    boolean success = event.getResult();
                    if (success) {
                        // result false if dropped outside of receiver
                        success = (curX >= 0 && curX < mView.getWidth()) && (curY >= 0 && curY < mView.getHeight());
                    }
                    stopDrag(!success);
                    break;
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps the container
            // receiving the rest of the drag's events.
            return true;
        }
    }

    /**
     * onMoveItem also receives the restoring move from the last position to the start when a drag
     * ends cancelled.
     */
    public interface DragControllerListener<P> {
        /**
         * Вызывается при перемещении элемента
         * @param oldPosition старая позиция
         * @param newPosition новая позиция
         */
        void onMoveItem(P oldPosition, P newPosition);

        /**
         * Создать представление перемещаемого элемента при помощи
         * @see View#startDrag(android.content.ClipData, View.DragShadowBuilder, Object, int)
         */
        View.DragShadowBuilder onCreateDragShadowBuilder(View item);
    }
}
