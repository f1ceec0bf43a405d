/*
 * Turns touch events on the video surface into three gestures: a tap, a horizontal drag that
 * seeks, or a vertical drag that changes volume. ACTION_DOWN records a base point and the playback
 * position. The first move past the touch slop fixes a direction, which holds until up or cancel
 * ends the gesture. Sizes, duration, position and volume are read through Callback, and results go
 * out through TouchListener.
 */
package ru.pelraro.my.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class PlayerTouchController {
	private static final String TAG = "PlayerTouchController";
	/**
	 * Used when the system reports a non-positive touch slop.
	 */
	private static final int DEFAULT_TOUCH_SLOP = 4;
	private static final int VOLUME_SCROLL_ACCELERATION = 2;
	/**
	 * A drag counts as horizontal when dy/dx is at most tan 30° (about 0.577) and as vertical
	 * above tan 60° (about 1.732); slopes in between pick no direction.
	 */
	private static final double TAN_MAX_HORIZONTAL_ANGLE = Math.tan(Math.toRadians(30));
	private static final double TAN_MIN_VERTICAL_ANGLE = Math.tan(Math.toRadians(60));

	private int mTouchSlop;
	private int mState = STATE_IDLE;
	private float mBaseX;
	private float mBaseY;
	/**
	 * Position and volume at the start of a drag; scroll offsets are added to these, not to the
	 * latest values.
	 */
	private int mBasePlayerPosition;
	private int mBaseVolume;
	/**
	 * Cleared when the finger moves past the slop without picking a direction, so releasing such a
	 * drag is not treated as a click.
	 */
	private boolean mIsItClick = true;
	private int mLastSeekPosition;

	private static final int STATE_IDLE = 0;
	private static final int STATE_HORIZONTAL_SCROLL = 1;
	private static final int STATE_VERTICAL_SCROLL = 2;

	private Callback mCallback;
	private TouchListener mTouchListener;
	private int mMaxVolume;

	public PlayerTouchController(Context context, Callback callback, TouchListener listener) {
		mCallback = callback;
		mTouchListener = listener;

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (mTouchSlop <= 0) {
			mTouchSlop = DEFAULT_TOUCH_SLOP;
		}

		// Read only once, so a later change in the callback's maximum volume is not seen.
		mMaxVolume = callback.getMaxVolume();
	}

	public void onTouch(MotionEvent ev) {
		// getAction() keeps the pointer index bits, so secondary-pointer actions match no case and
		// are ignored.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handleDown(ev);
				break;
			case MotionEvent.ACTION_UP:
				handleUp(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
				handleCancel();
				break;
		}
	}

	private void handleDown(MotionEvent ev) {
		mState = STATE_IDLE;
		mBasePlayerPosition = mCallback.getCurrentPosition();
		mBaseX = ev.getX();
		mBaseY = ev.getY();
		mIsItClick = true;
	}

	private void handleMove(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();

		switch (mState) {
			case STATE_IDLE:
				float dx = Math.abs(x - mBaseX);
				float dy = Math.abs(y - mBaseY);
				// With dx 0 the float division yields Infinity (or NaN when dy is also 0), so a
				// purely vertical move passes the vertical test. For example, dx 20 and dy 8 give
				// 0.4, which is horizontal.
				if (dx >= mTouchSlop && (dy / dx) <= TAN_MAX_HORIZONTAL_ANGLE) {
					mState = STATE_HORIZONTAL_SCROLL;
					// Rebasing at the point where the direction is chosen keeps the slop distance
					// itself from shifting the seek.
					mBaseX = x;
					mBasePlayerPosition = mCallback.getCurrentPosition();
					mTouchListener.onTouchSeekStarted();
					onHorizontalScroll(x);

				} else if (dy >= mTouchSlop && (dy / dx) > TAN_MIN_VERTICAL_ANGLE) {
					mState = STATE_VERTICAL_SCROLL;
					mBaseY = y;
					mBaseVolume = mCallback.getCurrentVolume();
					onVerticalScroll(y);

				} else if (dx >= mTouchSlop || dy >= mTouchSlop) {
					// A diagonal move past the slop stays idle and waits for a clearer direction,
					// but it can no longer count as a click.
					mIsItClick = false;
				}
				break;
			case STATE_HORIZONTAL_SCROLL:
				onHorizontalScroll(x);
				break;
			case STATE_VERTICAL_SCROLL:
				onVerticalScroll(y);
				break;
		}
	}

	private void onHorizontalScroll(float x) {
		int duration = mCallback.getVideoDuration();
		int width = mCallback.getPlayerWidth();

		if (duration <= 0 || width <= 0) {
			return;
		}

		// The full player width maps to the full duration, computed in float. For example, with
		// duration 60000 ms, width 1000 px and base 10000, a drag of +250 px gives 10000 + 15000 =
		// 25000.
		int newPosition = mBasePlayerPosition + (int) ((x - mBaseX) * duration / width);
		mLastSeekPosition = newPosition;
		// Clamped to 0..duration; the clamped value is also what finishGesture reports.
		if (newPosition >= duration) {
			mLastSeekPosition = duration;

		} else if (newPosition <= 0) {
			mLastSeekPosition = 0;
		}
		mTouchListener.onTouchSeek(mLastSeekPosition);
	}

	private void onVerticalScroll(float y) {
		int height = mCallback.getPlayerHeight();

		if (height <= 0) {
			return;
		}

		// One full-height drag spans twice the maximum volume, and upward moves raise it. For
		// example, with height 500, max 15 and base 5, dragging up 100 px gives
		// round(-100*2*15/500) = -6, negated to 6, plus 5 = 11.
		int newVolume = Math.round((y - mBaseY) * VOLUME_SCROLL_ACCELERATION * mMaxVolume / height) * -1 + mBaseVolume;
		if (newVolume >= mMaxVolume) {
			newVolume = mMaxVolume;

		} else if (newVolume < 0) {
			newVolume = 0;
		}

		mTouchListener.onTouchVolume(newVolume);
	}

	private void handleUp(MotionEvent ev) {
		// A click needs no direction to have been chosen and no move past the slop.
		if (mState == STATE_IDLE && mIsItClick) {
			mTouchListener.onPlayerClick();
		}
		finishGesture();
	}

	private void handleCancel() {
		finishGesture();
	}

	private void finishGesture() {
		// Ending a seek drag hands over the last clamped position. onTouchCanceled follows for
		// every ending gesture, whether tap, drag, up or cancel.
		if (mState == STATE_HORIZONTAL_SCROLL) {
			mTouchListener.onTouchSeekCanceled(mLastSeekPosition);
		}
		mTouchListener.onTouchCanceled();
		mState = STATE_IDLE;
	}

	/**
	 * Supplies the player's width and height, duration, position and volume; a non-positive width,
	 * height or duration makes the scroll handlers skip the update.
	 */
	public static interface Callback {
		public int getPlayerWidth();

		public int getPlayerHeight();

		public int getMaxVolume();

		public int getCurrentVolume();

		public int getVideoDuration();

		public int getCurrentPosition();
	}

	/**
	 * Call order per gesture: a seek drag gets onTouchSeekStarted, repeated onTouchSeek,
	 * onTouchSeekCanceled, then onTouchCanceled. A volume drag gets onTouchVolume calls, and a tap
	 * gets onPlayerClick; each is followed by onTouchCanceled.
	 */
	public static interface TouchListener {
		public void onTouchVolume(int newVolume);

		public void onTouchSeek(int newPosition);

		public void onTouchCanceled();

		public void onTouchSeekCanceled(int position);

		public void onTouchSeekStarted();

		public void onPlayerClick();
	}
}
