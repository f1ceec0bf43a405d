/*
 * Draws the image through one matrix built from two: mBaseMatrix fits the drawable centred in the
 * view, and mSuppMatrix holds the user's zoom and pan, applied after it. Every change to either
 * goes through fixTranslation and then applyMatrix, so the image stays on the view. Touches go to
 * the pinch detector first, and to the tap, drag and fling detector only while no pinch runs.
 * stopAnimations ends the zoom animator and the frame-by-frame fling on a finger down, a new
 * image, detach or dispose.
 */
package ru.pelraro.my.ui.imagezoom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.imagezoom.graphics.FastBitmapDrawable;
import ru.pelraro.my.ui.imagezoom.utils.IDisposable;

/**
 * Network image view that can be zoomed and moved: pinch to zoom, drag and fling to move a zoomed
 * image, double tap to zoom in or back out. The image is first fitted into the view; that fitted
 * size is scale 1, and the user can zoom from 1 to MAX_SCALE.
 * <p>
 * Bitmaps are shown through FastBitmapDrawable, so getDrawable() gives back the loaded bitmap.
 */
public class ImageViewTouch extends FiledImageView implements IDisposable {

    public interface OnZoomListener {
        /**
         * The zoom changed; currentZoom is the scale against the fitted image (1 = fitted).
         */
        void onZoom(float currentZoom);

        /**
         * A zoom gesture or zoom animation ended at currentZoom.
         */
        void onZoomeEnd(float currentZoom);
    }

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed(ImageViewTouch imageView);
    }

    /**
     * The zoom range holds for mSuppMatrix alone: clampScale keeps every requested scale within 1
     * to 4 times the fitted size, e.g. 5 becomes 4.
     */
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;
    public static final long DEFAULT_ANIMATION_DURATION = 200;

    /**
     * Fits the drawable into the view, centred.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * The user's zoom and move on top of the base matrix.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * getDisplayMatrix refills and returns this one object, so a caller that keeps it sees it
     * change on the next call.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final RectF mTempRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OverScroller mScroller;
    private ValueAnimator mZoomAnimator;
    /**
     * Runs once per frame during a fling. The scroller gives a position but panBy takes a step, so
     * the step is the change since the last frame: 30 after 12 pans by 18.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();
                panBy(x - mLastFlingX, y - mLastFlingY);
                mLastFlingX = x;
                mLastFlingY = y;
                postOnAnimation(this);
            }
        }
    };
    /**
     * The scroller position at the previous frame; onFling sets both to 0, the point the fling
     * starts from.
     */
    private int mLastFlingX;
    private int mLastFlingY;

    private OnZoomListener mZoomListener;
    private OnImageViewTouchSingleTapListener mSingleTapListener;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScroller = new OverScroller(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        // Before the first layout the content size is not above 0, so the base matrix stays
        // identity; onLayout fits it once the view has a size.
        updateBaseMatrix();
    }

    public void setZoomListener(OnZoomListener listener) {
        mZoomListener = listener;
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    // Image changes

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Wrapping makes getDrawable return a FastBitmapDrawable; null clears the image and resets
        // the zoom.
        setImageDrawable(bitmap != null ? new FastBitmapDrawable(getResources(), bitmap) : null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // mSuppMatrix is still null while the super constructor sets an image from XML.
        if (mSuppMatrix != null) {
            onImageChanged();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mSuppMatrix != null) {
            onImageChanged();
        }
    }

    /**
     * A new image starts fitted and unzoomed.
     */
    private void onImageChanged() {
        stopAnimations();
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fit depends on the view size, so it is redone only when the bounds change; the
        // user's zoom in mSuppMatrix is kept.
        if (changed) {
            updateBaseMatrix();
        }
    }

    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = getImageViewWidth();
        float viewHeight = getImageViewHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                // The smaller ratio fits and the rest is centred: a 2000x500 image in a 1000x500
                // view gets scale 0.5, shows as 1000x250 and moves down by 125.
                float scale = Math.min(viewWidth / dw, viewHeight / dh);
                mBaseMatrix.postScale(scale, scale);
                mBaseMatrix.postTranslate((viewWidth - dw * scale) / 2f, (viewHeight - dh * scale) / 2f);
            }
        }
        // The old pan may not suit the new fit, e.g. after a rotation, so it is clamped again.
        fixTranslation();
        applyMatrix();
    }

    private float getImageViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float getImageViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void applyMatrix() {
        setImageMatrix(getDisplayMatrix());
    }

    // Geometry

    /**
     * The matrix the image is drawn with: the fit and the user's zoom and move.
     */
    public Matrix getDisplayMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // postConcat applies mSuppMatrix after the fit, so its scale is the zoom against the
        // fitted image and its translation is in view pixels.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /**
     * Where the image is on the view (in view content coordinates), or null without an image.
     */
    public RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDisplayMatrix().mapRect(rect);
        return rect;
    }

    /**
     * The zoom against the fitted image: 1 when fitted.
     */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // Only the x scale is read; mSuppMatrix gets only uniform scales and translations, so the
        // x and y scales stay equal.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }

    public float getMinScale() {
        return MIN_SCALE;
    }

    /**
     * Zooms at once to scale, about the view's centre.
     */
    public void zoomTo(float scale) {
        // A running animation is stopped first so its next frame cannot overwrite this zoom.
        stopAnimations();
        zoomTo(scale, getImageViewWidth() / 2f, getImageViewHeight() / 2f);
        notifyZoomEnd();
    }

    /**
     * Zooms to scale about the view's centre in durationMs, then reports the end of the zoom.
     */
    public void zoomTo(float scale, long durationMs) {
        zoomTo(scale, getImageViewWidth() / 2f, getImageViewHeight() / 2f, durationMs);
    }

    private void zoomTo(float scale, final float centerX, final float centerY, long durationMs) {
        stopAnimations();
        // Clamped before animating, so a request for 6 animates to 4 instead of sitting at the
        // bound for the rest of the animation.
        final float target = clampScale(scale);
        mZoomAnimator = ValueAnimator.ofFloat(getScale(), target);
        mZoomAnimator.setDuration(durationMs);
        mZoomAnimator.setInterpolator(new DecelerateInterpolator());
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame passes an absolute scale; the private zoomTo turns it into a step
                // against the current one.
                zoomTo((Float) animation.getAnimatedValue(), centerX, centerY);
            }
        });
        mZoomAnimator.addListener(new AnimatorListenerAdapter() {
            // Animator.cancel also calls onAnimationEnd, so this flag keeps a cancelled zoom from
            // jumping to its target and reporting an end.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    zoomTo(target, centerX, centerY);
                    notifyZoomEnd();
                }
            }
        });
        mZoomAnimator.start();
    }

    private void zoomTo(float scale, float centerX, float centerY) {
        float current = getScale();
        // Guards the division below; after a reset the scale is 1.
        if (current <= 0) {
            return;
        }
        // The step is target over current: from 2 to 3 it is 1.5. Scaling about centerX, centerY
        // keeps the image point under that spot in place.
        float delta = clampScale(scale) / current;
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        // Zooming out about an off-centre point can leave a gap at an edge, which this pulls back.
        fixTranslation();
        applyMatrix();
        if (mZoomListener != null) {
            mZoomListener.onZoom(getScale());
        }
    }

    private float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /**
     * Moves the zoomed image by dx, dy, kept within the view.
     */
    public void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        // A pan past an edge is undone here, so a fling that reaches an edge runs on with no
        // visible effect.
        fixTranslation();
        applyMatrix();
    }

    /**
     * Keeps the image on the view: an image smaller than the view along an axis is centred on it,
     * a larger one may not leave a gap at its edges.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        mTempRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDisplayMatrix().mapRect(mTempRect);
        float viewWidth = getImageViewWidth();
        float viewHeight = getImageViewHeight();
        float dx = 0;
        float dy = 0;
        // In a 1000-wide view: an 800-wide image at left 50 gets dx = 200 / 2 - 50 = 50; a
        // 2000-wide one at left 30 gets -30; at left -1500 its right is 500, so dx = 500.
        if (mTempRect.width() <= viewWidth) {
            dx = (viewWidth - mTempRect.width()) / 2f - mTempRect.left;
        } else if (mTempRect.left > 0) {
            dx = -mTempRect.left;
        } else if (mTempRect.right < viewWidth) {
            dx = viewWidth - mTempRect.right;
        }
        if (mTempRect.height() <= viewHeight) {
            dy = (viewHeight - mTempRect.height()) / 2f - mTempRect.top;
        } else if (mTempRect.top > 0) {
            dy = -mTempRect.top;
        } else if (mTempRect.bottom < viewHeight) {
            dy = viewHeight - mTempRect.bottom;
        }
        if (dx != 0 || dy != 0) {
            // mSuppMatrix is applied last, so its translation moves the drawn image by exactly dx,
            // dy.
            mSuppMatrix.postTranslate(dx, dy);
        }
    }

    private void notifyZoomEnd() {
        if (mZoomListener != null) {
            mZoomListener.onZoomeEnd(getScale());
        }
    }

    private void stopAnimations() {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
            mZoomAnimator = null;
        }
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        removeCallbacks(mFlingRunnable);
    }

    /**
     * Back to the fitted, unzoomed image.
     */
    public void resetDisplay() {
        stopAnimations();
        mSuppMatrix.reset();
        // Only the fit remains, already centred; the zoom listener is not told of this reset.
        fixTranslation();
        applyMatrix();
    }

    @Override
    public void dispose() {
        stopAnimations();
        setImageDrawable(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image the default ImageView handling applies; with one, every event is
        // consumed so this view gets the whole gesture.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger down catches a moving image: the fling and the zoom animation stop
                // where they are.
                stopAnimations();
                // A zoomed image keeps the drag for itself; the pager gets it back at the fit.
                if (parent != null && getScale() > MIN_SCALE) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            // A second finger takes the gesture from the parent even at the fit, so a pager does
            // not take over a pinch.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        mScaleDetector.onTouchEvent(event);
        // Taps, drags and flings are not detected during a pinch, so a pinch does not also pan.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // Skipped; returning false lets the detector keep accumulating the span change for the
            // next step.
            if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                return false;
            }
            // The factor is relative to the previous step, so it multiplies the current zoom: 2
            // times 1.1 gives 2.2.
            zoomTo(getScale() * factor, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            notifyZoomEnd();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed only after the double-tap timeout, so a double tap does not arrive here;
            // without a listener the tap goes to click handling.
            if (mSingleTapListener != null) {
                mSingleTapListener.onSingleTapConfirmed(ImageViewTouch.this);
                return true;
            }
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zoomed in goes back to the fit; fitted zooms in about the tapped point.
            float target = getScale() > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE;
            // Padding is taken off the tap point because the matrices work in content coordinates.
            zoomTo(target, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop(), DEFAULT_ANIMATION_DURATION);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At the fit the drag is left to the parent, which was not barred from intercepting.
            if (getScale() <= MIN_SCALE) {
                return false;
            }
            // Scroll distances are the old position minus the new one, so they are negated to move
            // the image with the finger.
            panBy(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (getScale() <= MIN_SCALE) {
                return false;
            }
            mScroller.forceFinished(true);
            mLastFlingX = 0;
            mLastFlingY = 0;
            // The fling starts at 0,0 with no bounds; panBy enforces the image's edges on each
            // frame.
            mScroller.fling(0, 0, (int) velocityX, (int) velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            postOnAnimation(mFlingRunnable);
            return true;
        }
    }
}
