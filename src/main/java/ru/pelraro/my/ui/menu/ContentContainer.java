/*
 * Sliding-menu container holding a transparent menu space left of a content frame. Opening the
 * menu sets scrollX to -mMenuWidth, which slides the content right and leaves mMenuOffset pixels
 * of it visible. Programmatic calls (toggle, openMenu, openContent) and finger drags all end in
 * snapToMenu or snapToContent. These set mState and start the shared Scroller, and computeScroll
 * then advances the scroll on each frame. onInterceptTouchEvent and onTouchEvent run the same drag
 * state machine over shared touch fields, so a gesture can start in one and finish in the other.
 * mMenuWidth is known only after onMeasure.
 */
package ru.pelraro.my.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ContentContainer extends ViewGroup {

    // utils
    private Scroller mScroller;
    /**
     * Collects movement only while a valid gesture runs; obtained lazily and recycled on UP or
     * CANCEL.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Pixels of horizontal travel between two MOVE events needed to start a drag; fixed at
     * SCROLL_THRESHOLD rather than the system touch slop.
     */
    private int mScrollThreshold;
    private float mMaxVelocity;
    private Interpolator mInterpolator;

    // sizes
    private int mMenuOffset;
    /**
     * How far the content slides when the menu is fully open, set in onMeasure as width minus
     * mMenuOffset; e.g. a width of 480 with offset 100 gives 380, so the open state is scrollX
     * -380.
     */
    private int mMenuWidth;
    private int mShadowWidth;

    // touch
    private float mLastTouchX;
    private float mLastTouchY;
    private int mTouchState = TOUCH_STATE_NOT_SCROLLING;
    /**
     * Set when a DOWN lands where a gesture may start and cleared on UP or CANCEL; while it is
     * set, touches are handled even over the menu area.
     */
    private boolean isTouchInValidArea;

    private static final int SCROLL_THRESHOLD = 10;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int TOUCH_STATE_NOT_SCROLLING = 2;
    private static final int DEFAULT_DURATION = 300; // ms
    /**
     * With the content fully shown, only a DOWN in the left fifth of the width can start a drag,
     * e.g. x < 96 on a 480 px view.
     */
    private static final float ACTIVE_SCREEN_PART = 0.2f;
    /**
     * After a drag, the menu opens when released moving right past 20% of mMenuWidth, or moving
     * left while still beyond 80%.
     */
    private static final float MIN_SCROLL_LIMIT = 0.2f;

    // children
    private View mMenuSpace;
    private FrameLayout mContent;

    // private drawable
    private Drawable mShadowDrawable;
    private Activity mParentActivity;

    private InputMethodManager mInputManager;

    /**
     * While the menu is open, touches above this height on the visible content strip are passed
     * through to the content.
     */
    private int mTopBarHeight;

    public static final int STATE_MENU_OPENED = 1;
    public static final int STATE_CONTENT_OPENED = 2;

    /**
     * Target of the last snap, not the live scroll position; toggle reads it to choose a
     * direction.
     */
    private int mState = STATE_CONTENT_OPENED;

    public ContentContainer(Context context) {
        super(context);
        init(context);
    }

    public ContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
    	// Default until setMenuOffset is called.
    	mMenuOffset = 100;
        mInterpolator = new Interpolator() {
            // Cubic ease-out: starts fast and slows to a stop; e.g. t = 0.5 gives (-0.5)^3 + 1 =
            // 0.875 of the distance.
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t + 1.0f;
            }
        };
        
        // The activity is kept only to find the focused view and hide the soft keyboard when the
        // menu opens.
        if (context instanceof Activity) {
        	mParentActivity = (Activity) context;
        }
        mContent = new FrameLayout(context);
        mMenuSpace = new View(context);
        mMenuSpace.setBackgroundColor(Color.TRANSPARENT);
        // The menu space is added first, so the content is drawn above it.
        addView(mMenuSpace);
        addView(mContent);
        mScroller = new Scroller(context, mInterpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mScrollThreshold = SCROLL_THRESHOLD;
        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public void computeScroll() {
        // Runs during each draw pass: it moves the scroll to the Scroller's current position and
        // invalidates again, so frames keep coming until the Scroller finishes.
        if (!mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                final int oldX = getScrollX();
                final int oldY = getScrollY();
                final int x = mScroller.getCurrX();
                final int y = mScroller.getCurrY();

                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                }

                invalidate();
            }
        }
    }

    public void toggle() {
        // Does nothing while disabled; any running animation is cut short, so the new one starts
        // from the current position.
        if (!isEnabled()) return;

        stopScroll();

        if (mState == STATE_MENU_OPENED) snapToContent(DEFAULT_DURATION);
        else if (mState == STATE_CONTENT_OPENED) snapToMenu(DEFAULT_DURATION);
    }

    public void openMenu() {
    	if (!isEnabled()) return;
    	
    	stopScroll();
    	// Skips the animation when the menu is already fully open; mState then stays as it was.
    	if (getScrollX() != -mMenuWidth) { 
    		snapToMenu(DEFAULT_DURATION);
    	}
    }
    
    public void openContent() {
    	if (!isEnabled()) return;
    	
    	stopScroll();
    	if (getScrollX() != 0) { 
    		snapToContent(DEFAULT_DURATION);
    	}
    }

    /**
     * mMenuWidth is derived from this in onMeasure, hence the relayout.
     */
    public void setMenuOffset(int px) {
        mMenuOffset = px;
        requestLayout();
    }

    public void setTopBarHeight(int px) {
        mTopBarHeight = px;
    }

    /**
     * Inflates without a parent, so the layout's root params are replaced by MATCH_PARENT; each
     * call adds another child to the content frame.
     */
    public void setContentView(int layoutRes) {
        View v = LayoutInflater.from(getContext()).inflate(layoutRes, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContent.addView(v);
    }

    public void setShadowDrawableRes(int drawableResId) {
        mShadowDrawable = getContext().getResources().getDrawable(drawableResId);
        // Drawing is enabled only when a shadow drawable exists; dispatchDraw paints it.
        setWillNotDraw(mShadowDrawable == null);
        invalidate();
    }

    public void setShadowWidth(int px) {
        mShadowWidth = px;
        invalidate();
    }

    /**
     * Only sets the state; the matching scroll position is applied in the next onMeasure.
     */
    public void showMenuFirst(boolean isActive) {
        if (isActive) mState = STATE_MENU_OPENED;
        else mState = STATE_CONTENT_OPENED;
    }

    public boolean isMenuOpened() {
        return mState == STATE_MENU_OPENED;
    }

    /**
     * Hides the soft keyboard through the focused view's window token before sliding. It then
     * disables the content, which makes onInterceptTouchEvent take over touches on the visible
     * content strip.
     */
    private void snapToMenu(int duration) {
        if (mParentActivity != null) {
            if (mInputManager == null) mInputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = mParentActivity.getCurrentFocus();
            if (v != null) {
                IBinder windowToken = v.getWindowToken();
                if (windowToken != null)
                    mInputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        mState = STATE_MENU_OPENED;

        final int sx = getScrollX();
        final int sy = getScrollY();

        if (sx != -mMenuWidth) {
            // Remaining distance to the open position; e.g. from sx = -100 with a menu width of
            // 380, dx = -280 reaches -380.
            final int dx = -1 * (mMenuWidth + sx);
            mScroller.startScroll(sx, sy, dx, sy, fixDuration(duration));
            invalidate();
        }

        mContent.setEnabled(false);
    }

    private void snapToContent(int duration) {
        mState = STATE_CONTENT_OPENED;

        final int sx = getScrollX();
        final int sy = getScrollY();

        if (sx != 0) {
            final int dx = -1 * sx;
            mScroller.startScroll(sx, sy, dx, sy, fixDuration(duration));
            invalidate();
        }

        mContent.setEnabled(true);
    }

    /**
     * Keeps durations within (0, 300] ms: negative values are made positive, and 0 or anything
     * above 300 becomes 300.
     */
    private int fixDuration(int duration) {
        duration = Math.abs(duration);
        if (duration > DEFAULT_DURATION || duration == 0) duration = DEFAULT_DURATION;
        return duration;
    }

    private void stopScroll() {
        if (!mScroller.isFinished()) mScroller.abortAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size the parent offers; the content matches it, while the menu space is
        // mMenuOffset narrower.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, width);
        int childMeasureSpec2 = getChildMeasureSpec(heightMeasureSpec, 0, height);
        mContent.measure(childMeasureSpec, childMeasureSpec2);
        mMenuWidth = width - mMenuOffset;
        childMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, mMenuWidth);
        mMenuSpace.measure(childMeasureSpec, childMeasureSpec2);

        // Keeps an open menu in place when the view is measured again, and applies the state set
        // by showMenuFirst.
        if (mState == STATE_MENU_OPENED) scrollTo(-mMenuWidth, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The menu space lies entirely at negative x, so it shows only while scrollX is negative.
        mMenuSpace.layout(0 - mMenuWidth, 0, 0, b - t);
        mContent.layout(0, 0, r - l, b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();

        // Event x is in view coordinates and ignores scrolling, so x < |scrollX| means the touch
        // is on the uncovered menu area; it is left to other views unless a gesture is already
        // running.
        if (!isTouchInValidArea && x < Math.abs(getScrollX())) {
            return false;
        } else if (!mContent.isEnabled() && x >= Math.abs(getScrollX())) {
            return y > mTopBarHeight;
        } else {
            if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A gesture may start only at the left edge of fully shown content, or on the
                    // visible content strip while the menu is open. If an animation is still
                    // running, it is stopped and the gesture counts as a drag at once.
                    if ((getScrollX() == 0 && x < getMeasuredWidth() * ACTIVE_SCREEN_PART) ||
                            (getScrollX() != 0 && x > Math.abs(getScrollX()))) {
                        stopScroll();
                        isTouchInValidArea = true;
                        mLastTouchX = x;
                        mLastTouchY = y;

                        mTouchState = (mScroller.isFinished()) ? TOUCH_STATE_NOT_SCROLLING : TOUCH_STATE_SCROLLING;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (isTouchInValidArea) {
                        final int absSX = Math.abs(getScrollX());

                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            // Velocity in pixels per millisecond; positive means the finger moved
                            // right, toward opening.
                            mVelocityTracker.computeCurrentVelocity(1, mMaxVelocity);
                            final float xVelocity = mVelocityTracker.getXVelocity();
                            // Example with mMenuWidth 380: release at absSX 100 moving right opens
                            // (100 >= 76); at 320 moving left stays open (320 > 304); at 200
                            // moving left closes.
                            if ((xVelocity > 0 && absSX >= mMenuWidth * MIN_SCROLL_LIMIT) ||
                                    (xVelocity < 0 && absSX > mMenuWidth * (1 - MIN_SCROLL_LIMIT))) {
                                snapToMenu(calculateDuration(xVelocity, mMenuWidth - absSX));
                            } else {
                                snapToContent(calculateDuration(xVelocity, absSX));
                            }
                        } else {
                            // tap on menu
                            if (absSX == mMenuWidth || (absSX != 0 && absSX > 0.5 * mMenuWidth)) {
                                // Reached when the menu is fully open or more than half revealed;
                                // a smaller reveal snaps back to the content.
                                snapToMenu(DEFAULT_DURATION);
                            } else {
                                snapToContent(DEFAULT_DURATION);
                            }
                        }

                    }
                    isTouchInValidArea = false;

                    // The tracker is released after every UP or CANCEL, valid or not, so the next
                    // gesture starts with fresh samples.
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }

                    mTouchState = TOUCH_STATE_NOT_SCROLLING;
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (isTouchInValidArea) {
                        mVelocityTracker.addMovement(ev);

                        // Deltas are taken from the previous MOVE, not from the DOWN, so the
                        // threshold must be crossed within one event step.
                        final int difX = (int) (x - mLastTouchX);
                        final int difY = (int) (y - mLastTouchY);

                        // A drag starts only on mostly horizontal movement; once started, it stays
                        // a drag until release.
                        if (Math.abs(difX) >= mScrollThreshold &&
                                Math.abs(difX) > Math.abs(difY)) {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }

                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            final int sx = getScrollX();
                            if (difX > 0) {
                                if (sx > -mMenuWidth) {
                                    // A finger moving right scrolls toward -mMenuWidth without
                                    // passing it; e.g. with sx -350, difX 50 and width 380 it
                                    // scrolls by -30 to reach -380.
                                    scrollBy(Math.max(-difX, (mMenuWidth + sx) * -1), 0);
                                }
                            } else if (difX < 0) {
                                if (sx < 0) {
                                    // A finger moving left scrolls back toward 0 without passing
                                    // it; e.g. sx -20 with difX -50 scrolls by 20.
                                    scrollBy(Math.min(-difX, Math.abs(sx)), 0);
                                }
                            }

                            mLastTouchX = x;
                            mLastTouchY = y;
                            // Returning true takes the gesture from the child, which receives
                            // CANCEL, and later events go to onTouchEvent.
                            return true;
                        } else {
                            mLastTouchX = x;
                            mLastTouchY = y;
                        }

                    }
                }
            }
        }


        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Repeats the interception state machine for events this view handles itself, such as
        // those after interception took over or those no child consumed. Unlike interception, it
        // does not check isEnabled and reports every event as consumed, except touches on the menu
        // area when no gesture is running.
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();

        if (!isTouchInValidArea && x < Math.abs(getScrollX())) {
            return false;
        } else {
            if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if ((getScrollX() == 0 && x < getMeasuredWidth() * ACTIVE_SCREEN_PART) ||
                            (getScrollX() != 0 && x > Math.abs(getScrollX()))) {
                        stopScroll();
                        isTouchInValidArea = true;
                        mLastTouchX = x;
                        mLastTouchY = y;

                        mTouchState = (mScroller.isFinished()) ? TOUCH_STATE_NOT_SCROLLING : TOUCH_STATE_SCROLLING;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (isTouchInValidArea) {
                        final int absSX = Math.abs(getScrollX());

                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            mVelocityTracker.computeCurrentVelocity(1, mMaxVelocity);
                            final float xVelocity = mVelocityTracker.getXVelocity();
                            if ((xVelocity > 0 && absSX >= mMenuWidth * MIN_SCROLL_LIMIT) ||
                                    (xVelocity < 0 && absSX > mMenuWidth * (1 - MIN_SCROLL_LIMIT))) {
                                snapToMenu(calculateDuration(xVelocity, mMenuWidth - absSX));
                            } else {
                                snapToContent(calculateDuration(xVelocity, absSX));
                            }
                        } else {
                            // tap on menu
                            if (absSX == mMenuWidth || (absSX != 0 && absSX > 0.5 * mMenuWidth)) {
                                snapToMenu(DEFAULT_DURATION);
                            } else {
                                snapToContent(DEFAULT_DURATION);
                            }
                        }

                    }
                    isTouchInValidArea = false;

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }

                    mTouchState = TOUCH_STATE_NOT_SCROLLING;
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (isTouchInValidArea) {
                        mVelocityTracker.addMovement(ev);

                        final int difX = (int) (x - mLastTouchX);
                        final int difY = (int) (y - mLastTouchY);

                        if (Math.abs(difX) >= mScrollThreshold &&
                                Math.abs(difX) > Math.abs(difY)) {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }

                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            final int sx = getScrollX();
                            if (difX > 0) {
                                if (sx > -mMenuWidth) {
                                    scrollBy(Math.max(-difX, (mMenuWidth + sx) * -1), 0);
                                }
                            } else if (difX < 0) {
                                if (sx < 0) {
                                    scrollBy(Math.min(-difX, Math.abs(sx)), 0);
                                }
                            }
                        }

                        // The last position is updated after every MOVE whether or not a drag
                        // started, as in the interception path.
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Duration in ms is distance over velocity in px/ms; e.g. 280 px at 2 px/ms gives 140 ms. Zero
     * velocity or a result under 1 ms falls back to 300, and fixDuration later caps anything above
     * 300.
     */
    private int calculateDuration(float velocity, int distance) {
        if (velocity != 0) {
            int duration = (int) Math.abs(distance / velocity);
            return duration == 0 ? DEFAULT_DURATION : duration;
        }
        return DEFAULT_DURATION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadowWidth > 0 && mShadowDrawable != null) {
            final int left, right;
            // In scrolled coordinates x = 0 is the content's left edge, so the shadow is drawn
            // just left of it, and only while the menu is at least partly open.
            if (getScrollX() < 0) {
                right = 0;
                left = right - mShadowWidth;
            } else {
                return;
            }

            mShadowDrawable.setBounds(left, 0, right, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }


}
