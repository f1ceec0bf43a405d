/*
 * Draws a dimmed overlay with a clear circle for cropping an image. setup must run before the
 * first draw: it stores the image frame, rounds the crop rectangle and splits the frame outside it
 * into four strips. onDraw then paints into an offscreen bitmap the size of the canvas, which
 * cleanup frees and the next draw recreates.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class HighlightView extends View {

	private final Paint mOverlayPaint;
	private final Paint mOutlinePaint;
	private Rect mFrameRect;
	private Rect mDrawRect;
	private Bitmap mBuffer;
	private Path mCircle;
	private Rect mTopRect;
	private Rect mLeftRect;
	private Rect mRightRect;
	private Rect mBottomRect;
	private Canvas mBufferCanvas;

	public HighlightView(Context context) {
		this(context, null);
	}

	public HighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOverlayPaint = new Paint();
		mOutlinePaint = new Paint();
	}

	public void setup(Matrix matrix, Rect imageRect, RectF cropRect) {
		mFrameRect = imageRect;
		mDrawRect = convertRect(cropRect);

		// For a frame 0,0-100,100 and a crop of 20,20-80,80, top is the full width above y 20,
		// left and right are x 0-20 and 80-100 between y 20 and 80, and bottom is the full width
		// below y 80.
		mTopRect = new Rect(mFrameRect.left, mFrameRect.top, mFrameRect.right, mDrawRect.top);
		mLeftRect = new Rect(mFrameRect.left, mDrawRect.top, mDrawRect.left, mDrawRect.bottom);
		mRightRect = new Rect(mDrawRect.right, mDrawRect.top, mFrameRect.right, mDrawRect.bottom);
		mBottomRect = new Rect(mFrameRect.left, mDrawRect.bottom, mFrameRect.right, mFrameRect.bottom);

		mCircle = new Path();
		// The circle is inscribed with the crop width as its diameter, giving centre 50,50 and
		// radius 30 in that example.
		mCircle.addCircle(mDrawRect.centerX(), mDrawRect.centerY(), mDrawRect.width() / 2, Path.Direction.CCW);

		mOverlayPaint.setAntiAlias(true);
		mOverlayPaint.setARGB(102, 0, 0, 0);
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setColor(0xffBBBBBB);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
	}

	private Rect convertRect(RectF r) {
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		if (mBuffer == null) {
			mBuffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			mBufferCanvas = new Canvas(mBuffer);
		}

		// The buffer is cleared on every draw so the translucent overlay does not build up over
		// frames.
		mBuffer.eraseColor(Color.TRANSPARENT);
		mBufferCanvas.drawCircle(mDrawRect.centerX(), mDrawRect.centerY(), mDrawRect.width() / 2, mOutlinePaint);
		mBufferCanvas.drawRect(mTopRect, mOverlayPaint);
		mBufferCanvas.drawRect(mLeftRect, mOverlayPaint);
		mBufferCanvas.drawRect(mBottomRect, mOverlayPaint);
		mBufferCanvas.drawRect(mRightRect, mOverlayPaint);
		mBufferCanvas.save();
		// Inside the crop rectangle only the part outside the circle is dimmed, which shades the
		// corners and leaves the circle clear.
		mBufferCanvas.clipRect(mDrawRect);
		mBufferCanvas.clipPath(mCircle, Region.Op.DIFFERENCE);
		mBufferCanvas.drawRect(mDrawRect, mOverlayPaint);
		mBufferCanvas.restore();
		canvas.drawBitmap(mBuffer, 0, 0, null);
		canvas.restore();
	}

	public void cleanup() {
		if (mBuffer != null) {
			mBuffer.recycle();
			mBuffer = null;
		}
	}
}
