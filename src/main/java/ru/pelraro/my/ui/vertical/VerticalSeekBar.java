package ru.pelraro.my.ui.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.AbsSeekBar;

/**
 * A seek bar standing upright: the minimum is at the bottom and the maximum at the top. It is a
 * horizontal seek bar drawn turned by -90 degrees, with its own touch handling and its own
 * listener type, so it can sit beside SeekBar listeners in one class.
 */
public class VerticalSeekBar extends AbsSeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar bar);

        void onStopTrackingTouch(VerticalSeekBar bar);
    }

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as the horizontal bar it draws, then the sides are swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        int old = getProgress();
        super.setProgress(progress);
        // The drawables are laid out for the turned bar, so the thumb is moved by a size change.
        // Before the first layout (also while the super constructor sets the progress) there is
        // nothing to move.
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        if (old != getProgress() && mListener != null) {
            mListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        final int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        // y grows downwards while the value grows upwards: the bottom edge is 0, the top is max.
        float y = event.getY() - getPaddingTop();
        float scale = 1f - y / available;
        if (scale < 0f) {
            scale = 0f;
        } else if (scale > 1f) {
            scale = 1f;
        }
        updateProgress(Math.round(scale * getMax()), true);
    }
}
