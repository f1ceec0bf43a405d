/*
 * A list view that lets the user drag past its top or bottom edge. The content follows the finger
 * at half the distance, shifted by the canvas in onDraw, and springs back with a short animation
 * on release or when window focus changes. Each touch-down decides which edges may be pulled, and
 * a move beyond 50 pixels in an allowed direction takes over from normal scrolling.
 * OnOverscrollListener hears the start and end of a pull, and OnItemPressRelease hears which
 * visible child was pressed and when it was released.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import ru.pelraro.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "OverscrollListView")
public class OverscrollListView extends ListView {
    public static final int OVERSCROLL_BOTTOM = -1;
    public static final int OVERSCROLL_TOP = 1;
    public static final int OVERSCROLL_NONE = 0;
    public static final int OVERSCROLL_BOTH = 2;

    private static final Log LOG = Log.getLog(OverscrollListView.class);

    private static final float OVERSCROLL_LIMIT_DP = 120.0f;
    private static final int RETURN_ANIMATION_DURATION_LISTVIEW = 300;

    private int m_overScrollLimit;

    float m_downY;
    int m_yTranslate = 0;
    boolean m_bUseOverscroll = true;
    boolean m_bMoved = false;
    /**
     * Which edges the current gesture may pull: one of the OVERSCROLL_ constants, set on
     * touch-down and cleared when a pull is abandoned.
     */
    int m_bCanOverscroll = OVERSCROLL_NONE;
    int m_longPressInterval = ViewConfiguration.getLongPressTimeout();

    OnOverscrollListener m_overListener = null;
    OnItemPressRelease   m_itemPressRelease = null;
    /**
     * Child index, not adapter position, of the row pressed at touch-down; set to -1 once the
     * release is sent.
     */
    int m_pressedIndex;
    View m_pressedView;

    public OverscrollListView(Context context) {
        super(context);
        setOverScrollLimit();
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollLimit();
    }

    public OverscrollListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollLimit();
    }

    private void setOverScrollLimit() {
        float scale = getResources().getDisplayMetrics().density;
        // Converts 120 dp to pixels, rounded to nearest. Example: density 2.0 gives 240.5, stored
        // as 240.
        m_overScrollLimit = (int) (OVERSCROLL_LIMIT_DP * scale + 0.5f);
    }

    public void setOverscrollListener(OnOverscrollListener l) {
        m_overListener = l;
    }

    public boolean isOverscrollEnabled() {
        return m_bUseOverscroll;
    }

    public void setOverscrollEnabled(boolean enabled) {
        m_bUseOverscroll = enabled;
    }

    public void setOnItemPressRelease(OnItemPressRelease l) {
        m_itemPressRelease = l;
    }

    void sendItemRelease() {
        // A release is reported only for a recorded press, and the press state is then cleared so
        // it is not reported twice.
        if (m_itemPressRelease != null && m_pressedIndex > -1 && m_pressedView != null)
            m_itemPressRelease.onPressRelease(this, m_pressedView, m_pressedIndex, false);
        m_pressedIndex = -1;
        m_pressedView = null;
    }

    public void resetOverscroll() {
        sendItemRelease();
        if (m_yTranslate != 0) {
            cancelLongPress();
            // The animation starts from the current offset while m_yTranslate drops to zero at
            // once, so only the animation shows the return.
            TranslateAnimation translateAnimation =
                    new TranslateAnimation(0, 0, m_yTranslate, 0);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            translateAnimation.setDuration(RETURN_ANIMATION_DURATION_LISTVIEW);
            startAnimation(translateAnimation);
            m_yTranslate = 0;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no rows there is no edge to test, so the touch is left unhandled.
        if (getChildCount() < 1) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                m_downY = ev.getY();
                // The list handles the down event first, and its result also decides whether a
                // pressed item is looked for.
                boolean handled = super.onTouchEvent(ev);
                Rect r = new Rect();

                {
                    m_bCanOverscroll = OVERSCROLL_NONE;

                    int fp = getFirstVisiblePosition();
                    if (fp == 0 && getChildCount() > 0) {
                        View v = getChildAt(0);
                        // A top pull needs the first item flush with the top edge.
                        if (v.getTop() == 0) {
                            m_bCanOverscroll = OVERSCROLL_TOP;
                        }
                    }

                    int lastVis = getLastVisiblePosition();
                    // A bottom pull needs the last adapter item shown with its bottom inside the
                    // view; a list that fits entirely allows both.
                    if (getAdapter() != null && lastVis == getAdapter().getCount() - 1) {
                        int lastPos = getChildAt(getChildCount() - 1).getBottom();
                        if (lastPos <= getHeight()) {
                            if (m_bCanOverscroll == OVERSCROLL_TOP) {
                                m_bCanOverscroll = OVERSCROLL_BOTH;
                            } else {
                                m_bCanOverscroll= OVERSCROLL_BOTTOM;
                            }
                        }
                    }
                }

                if (handled && m_itemPressRelease != null) {
                    // check if item is pressed
                    int x = (int) ev.getRawX();
                    int y = (int) ev.getRawY();
                    View v;
                    // Raw screen coordinates are matched against each child's on-screen rectangle,
                    // scanning from the last child.
                    for (int i = getChildCount() - 1; i >= 0; i--) {
                        v = getChildAt(i);
                        v.getGlobalVisibleRect(r);
                        if (r.contains(x, y)) {
                            m_pressedIndex = i;
                            m_pressedView = v;
                            m_itemPressRelease.onPressRelease(this, v, i, true);
                            break;
                        }
                    }
                }
                return handled;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                if (m_bUseOverscroll && m_bCanOverscroll != OVERSCROLL_NONE)
                {
                    float dy = y - m_downY;
                    // A pull counts only past 50 pixels in a direction the edge allows: downward
                    // at the top, upward at the bottom, either way when both are allowed.
                    boolean bTrueMoved =
                            (m_bCanOverscroll == OVERSCROLL_BOTH && Math.abs(dy) > 50)
                            || (m_bCanOverscroll == OVERSCROLL_TOP && dy > 50)
                            || (m_bCanOverscroll == OVERSCROLL_BOTTOM && dy < -50);

                    // Dragging back inside the threshold ends the pull for the rest of the
                    // gesture, unless both edges are allowed, and the list snaps back.
                    if (m_bMoved && !bTrueMoved && m_bCanOverscroll != OVERSCROLL_BOTH) {
                        m_bCanOverscroll = OVERSCROLL_NONE;
                        resetOverscroll();
                        return true;
                    }

                    if ((!m_bMoved && bTrueMoved) || m_bMoved) {
                        if (!m_bMoved && m_overListener != null)
                            m_overListener.onOverscroll(this, true);

                        cancelLongPress();
                        m_bMoved = true;
                        // Example: a finger 130 pixels below the down point draws the content 65
                        // pixels lower. Returning true keeps the list itself from scrolling.
                        m_yTranslate = (int) dy / 2;
                        invalidate();
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (m_bMoved) {
                    resetOverscroll();
                    if (m_overListener != null)
                        m_overListener.onOverscroll(this, false);
                    m_bMoved = false;
                    return true;
                } else {
                    // No pull happened, so the release goes to the press listener and the event
                    // falls through to normal list handling.
                    sendItemRelease();
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(0, m_yTranslate);
        super.onDraw(canvas);
    }

    protected void onYTranslateChanged(int yTranslate) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        resetOverscroll();
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public static interface OnOverscrollListener {
        public void onOverscroll(OverscrollListView listView, boolean bOverscrolling);
    }

    public static interface OnItemPressRelease {
        public void onPressRelease(OverscrollListView listView, View item, int index, boolean bPress);
    }
}
