/*
 * A FrameLayout wrapping a ListView whose rows can be dragged left to uncover a square image (the
 * back view) on their right edge. onInterceptTouchEvent tells a vertical scroll from a horizontal
 * swipe and handles taps on an open row. onTouchEvent then moves the row under the finger through
 * its translationX, and finishSwipe snaps it open or closed when the finger lifts. mSwipedRows,
 * mSwipingRows, mActiveRow and mStartX carry the gesture between these calls. While a snap
 * animation runs the view is disabled, so moves are ignored and no back view is added.
 */
package ru.pelraro.my.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.my.R;

public class SwipeListView extends FrameLayout {

	private static final String PROPERTY_X = "x";
	private static final long ANIM_DURATION = 100L;

	public enum GestureState { SWIPE, ANIMATED_SWIPE, SCROLL, UP, DOWN };

	private boolean mIsSwipeEnabled = true;
	/**
	 * Set to DOWN on press, SCROLL once vertical slop is crossed, SWIPE while a row is being
	 * dragged and UP on release; the tap branch and the finishing step test it.
	 */
	private GestureState mState;

	private int mTouchSlop;        // Distance a touch can wander before it counts as a swipe or scroll
	/**
	 * Set by getSelectedRow to the height of a list child, so the back view is as wide as a row is
	 * tall; zero until the first lookup.
	 */
	private int mBackViewWidth;

	/**
	 * Drag anchor; it is shifted while moving so the row's translation stays between 0 and
	 * -mBackViewWidth without the finger having to travel back.
	 */
	private float mStartX;
	private float mStartY;

	/**
	 * Child index inside the ListView, not adapter position, because the tap check compares it
	 * with indexOfChild.
	 */
	private int mLastSwipedRow;
	
    private ListView mListView;
    private View mActiveRow;
    private float mLastX;
    
    private OnSwipeListener mListener;
    
    /**
     * Positions here are ListView positions including headers: mSwipedRows holds rows left open,
     * mSwipingRows rows that got a back view during a drag not yet finished.
     */
    private List<Integer> mSwipedRows = new ArrayList<Integer>();
    private List<Integer> mSwipingRows = new ArrayList<Integer>();
    
    
	public SwipeListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	ViewConfiguration vc = ViewConfiguration.get(context);
    	mTouchSlop = vc.getScaledTouchSlop();
    }

	public void setOnSwipeListener(OnSwipeListener swipeListener) {
		mListener = swipeListener;
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returns true only once horizontal travel passes the slop; vertical travel is tested
		// first, so a diagonal move past both counts as a scroll.
		final int action = MotionEventCompat.getActionMasked(event);
		if (!mIsSwipeEnabled)
			return false;
		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				// check if scrolling, reset swipe flags if so
				float deltaX = mStartX - event.getX();
				float deltaY = mStartY - event.getY();
				boolean scrolling = Math.abs(deltaY) > mTouchSlop;
				if (scrolling) {
					mState = GestureState.SCROLL;
					resetSwipedRows(new ArrayList<Integer>());
					return false;
				} else if (Math.abs(deltaX) > mTouchSlop) {
					// Re-anchoring here makes onTouchEvent's deltaX start at zero, so the row does
					// not jump by the slop distance when the swipe is taken over.
					mStartX = event.getX();
					mStartY = event.getY();
					mActiveRow = getSelectedRow((int)event.getX(), (int)event.getY());
					// The row under the finger stays open so it can be dragged closed; every other
					// open row animates shut.
					List<Integer> toExclude = new ArrayList<Integer>();
					if (mActiveRow != null)
						toExclude.add(getListView().getPositionForView(mActiveRow));
					resetSwipedRows(toExclude);
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				mStartX = event.getX();
				mStartY = event.getY();
				mState = GestureState.DOWN;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// Only a tap that never passed the slop reaches this branch. On the last swiped
				// row, while it is open, it either reports a click on the back view and consumes
				// the event, or closes the open rows.
				if (mState == GestureState.DOWN) {
					int x = (int)event.getX();
					int y = (int)event.getY();
					ViewGroup row = (ViewGroup) getSelectedRow(x, y);
					int idx = getListView().indexOfChild(row);
					if (mListener != null && idx == mLastSwipedRow
							&& mSwipedRows.contains(getListView().getPositionForView(row))) {
						if (isBackViewHit(row, x, y)) {
							// addButton appends the back view, so it is the row's last child;
							// subtracting the header count gives the adapter index, and returning
							// true keeps the ListView from seeing the tap.
							int id = row.getChildCount() - 1;
							ListView lv = getListView();
							mListener.onBackViewClick(row.getChildAt(id), lv.getPositionForView(row) -
									lv.getHeaderViewsCount());
							return true;
						} else {
							resetSwipedRows(new ArrayList<Integer>());
						}
					} else {
						resetSwipedRows(new ArrayList<Integer>());
					}
				}
				mState = GestureState.UP;
				break;
			}
		}
		return false;
	}
	
	/**
	 * Child index is position minus first visible position; Iterator.remove drops entries while
	 * looping without a concurrent modification error.
	 */
	private void resetSwipedRows(List<Integer> sections) {
		ListView lv = getListView();
		int first = lv.getFirstVisiblePosition();
		ViewGroup row;
		Iterator<Integer> itr = mSwipedRows.iterator();
		while(itr.hasNext()) {
			Integer i = itr.next();
			if (!sections.contains(i)) {
				row = (ViewGroup) lv.getChildAt(i - first);
				removeButton(row);
				itr.remove();
			}
		}
	}

	/**
	 * Closes rows at once instead of animating; the loop stops at the first listed row that is no
	 * longer on screen, leaving it and later entries in mSwipedRows.
	 */
	public void resetSwipedRowsNoAnimation(List<Integer> sections) {
		if (getListView() == null)
			return;
		ListView lv = getListView();
		int first = lv.getFirstVisiblePosition();
		ViewGroup row;
		Iterator<Integer> itr = mSwipedRows.iterator();
		while (itr.hasNext()) {
			Integer i = itr.next();
			if (!sections.contains(i)) {
				row = (ViewGroup) lv.getChildAt(i - first);
				if (row == null)
					break;
				int id = row.getChildCount() - 1;
				int backWidth = row.getChildAt(id).getLayoutParams().width;
				row.removeViewAt(id);
				row.setX(0);
				int width = row.getWidth();
				// Undoes addButton's widening, e.g. a 720 px row widened to 840 for a 120 px back
				// view goes back to 720.
				row.setLayoutParams(new ListView.LayoutParams(width - backWidth, LayoutParams.WRAP_CONTENT));
				itr.remove();
			}
		}
	}

	/**
	 * Forgets open and dragging positions without touching any row view.
	 */
	public void clearSwipeInfo() {
		mSwipedRows.clear();
		mSwipingRows.clear();
	}
	
	public void enableSwipes(boolean enable) {
		mIsSwipeEnabled = enable;
	}

	// Handles given event by the following rules:
	// 1) never do anything on ACTION_DOWN event
	// 2) do swiping on ACTION_MOVE event
	// 3) finish the swipe on ACTION_UP event
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsSwipeEnabled) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE: {
					if (!isEnabled()) {
						// the view is disabled while a row animation is running, moves are ignored then
						return false;
					}

					// Positive when the finger has moved left of the anchor.
					float deltaX = mStartX - event.getX();

					mLastX = event.getX();

					if (mActiveRow == null || mActiveRow.getParent() == null) {
						mActiveRow = getSelectedRow((int) event.getX(), (int) event.getY());
						if (mActiveRow == null || mActiveRow.getParent() == null)
							return false;
					}
					final int position = getListView().getPositionForView(mActiveRow);
					// Closed row: a rightward drag keeps it at 0 and moves the anchor; a leftward
					// drag adds the back view once and follows the finger, capped at the back view
					// width. With width 120, anchor 500 and finger at 340, deltaX 160 is cut to
					// 120 and the anchor becomes 460, so moving back to 400 gives translation -60.
					if (!mSwipedRows.contains(position)) {
						if (deltaX < 0) {
							mStartX = mLastX;
							if (mActiveRow != null)
								mActiveRow.setTranslationX(0);
							return true;
						} else {
							mState = GestureState.SWIPE;
							if (!mSwipingRows.contains(position)) {
								mSwipingRows.add(position);
								addButton((ViewGroup) mActiveRow);
							}
							if (mBackViewWidth != 0 && deltaX > mBackViewWidth) {
								mStartX = mLastX + mBackViewWidth;
								deltaX = mBackViewWidth;
							}
							mActiveRow.setTranslationX(-deltaX);
							return true;
						}
					} else {
						// Open row: translation is -width minus deltaX, e.g. width 120 and a 50 px
						// move right gives -70; past a full width right it sits at 0 and the
						// anchor moves.
						if (deltaX < 0) {
							mState = GestureState.SWIPE;
							if (deltaX < -mBackViewWidth) {
								mActiveRow.setTranslationX(0);
								mStartX = mLastX - mBackViewWidth;
							} else {
								mActiveRow.setTranslationX(-mBackViewWidth - deltaX);
							}
							return true;
						} else if (deltaX > mBackViewWidth && mBackViewWidth != 0) {
							mStartX = mLastX + mBackViewWidth;
							mActiveRow.setTranslationX(-mBackViewWidth);
							return true;
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					float deltaX = mStartX - event.getX();
					// Only a gesture that moved a row is finished; other releases leave rows as
					// they are.
					if (mState == GestureState.SWIPE) {
						mState = GestureState.UP;
						if (mActiveRow != null && mActiveRow.getParent() != null)
							finishSwipe(mActiveRow, deltaX);
					}
					break;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Skipped while an animation runs. The row is widened so the new image fits just past the
	 * right edge, then the listener gets the image and adapter index to fill it.
	 */
	private void addButton(ViewGroup row) {
		if (!isEnabled()) 
			return;
		int width = row.getWidth();
		row.setLayoutParams(new ListView.LayoutParams(width + mBackViewWidth, LayoutParams.WRAP_CONTENT));
		ImageView buttonView = new ImageView(getContext());
		buttonView.setId(R.id.image);
		buttonView.setLayoutParams(new ListView.LayoutParams(mBackViewWidth, LayoutParams.MATCH_PARENT));
		row.addView(buttonView);
		if (mListener != null)
			mListener.onSwipeOpen(buttonView, getListView().getPositionForView(row) - getListView().getHeaderViewsCount());
		row.setTag(null);
	}

	/**
	 * Slides the row back to x 0 over ANIM_DURATION, then removes its last child and shrinks it by
	 * that child's width; the view is disabled until the animation ends.
	 */
	private void removeButton(final View row) {
		Animator.AnimatorListener listener = new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {}
			@Override
			public void onAnimationRepeat(Animator arg0) {}

			@Override
			public void onAnimationEnd(Animator arg0) {
				ViewGroup vg = (ViewGroup) row;
				int id = vg.getChildCount() - 1;
				int backWidth = vg.getChildAt(id).getLayoutParams().width;
				vg.removeViewAt(id);
				int width = row.getWidth();
				row.setLayoutParams(new ListView.LayoutParams(width - backWidth, LayoutParams.WRAP_CONTENT));
				setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {}
		};

		ObjectAnimator moveAnim = ObjectAnimator.ofFloat(row, PROPERTY_X, 0);
		moveAnim.setDuration(ANIM_DURATION);
		moveAnim.addListener(listener);
		setEnabled(false);
		moveAnim.start();
		return;
	}

	private void finishSwipe(final View row, float deltaX) {
		float toExit = 0;
		// Boxed Integer so List.remove removes the value, not the element at that index.
		Integer pos = getListView().getPositionForView(row);
		Animator.AnimatorListener listener;
		// Half the back view width decides the result: with 120, deltaX 70 snaps open to -120 and
		// records the row, deltaX 50 snaps closed and removes the back view.
		if (deltaX > mBackViewWidth/2) {
			toExit = -mBackViewWidth;
			mSwipedRows.add(pos);
			mSwipingRows.remove(pos);
			listener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {}
				@Override
				public void onAnimationRepeat(Animator arg0) {}

				@Override
				public void onAnimationEnd(Animator arg0) {
					setEnabled(true);
				}

				@Override
				public void onAnimationCancel(Animator arg0) {}
			};
		} else {
			mSwipedRows.remove(pos);
			mSwipingRows.remove(pos);
			listener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {}
				@Override
				public void onAnimationRepeat(Animator arg0) {}

				@Override
				public void onAnimationEnd(Animator arg0) {
					ViewGroup vg = (ViewGroup) row;
					int id = vg.getChildCount() - 1;
					int backWidth = vg.getChildAt(id).getLayoutParams().width;
					vg.removeViewAt(id);
					int width = row.getWidth();
					row.setLayoutParams(new ListView.LayoutParams(width - backWidth, LayoutParams.WRAP_CONTENT));
					setEnabled(true);
				}

				@Override
				public void onAnimationCancel(Animator arg0) {}
			};
		}
		ObjectAnimator moveAnim = ObjectAnimator.ofFloat(mActiveRow, PROPERTY_X, toExit);
		moveAnim.setDuration(ANIM_DURATION);
		moveAnim.addListener(listener);
		setEnabled(false);
		moveAnim.start();
		// Stored before mActiveRow is cleared, so the next move looks the row up again.
		mLastSwipedRow = getListView().indexOfChild(mActiveRow);
		mActiveRow = null;
	}

	/**
	 * Linear scan of visible children; a hit on a header returns null so headers never swipe.
	 * mBackViewWidth ends as the height of the last child scanned.
	 */
	private View getSelectedRow(int x, int y) {
		ListView lv = getListView();
		int childCount = lv.getChildCount();
		int headerViews = lv.getHeaderViewsCount(); 
		Rect rect = new Rect();
		for (int i = 0; i < childCount; i++) {
			View view = lv.getChildAt(i);
			mBackViewWidth = view.getHeight();
			getHitRect(view, rect);
			if (rect.contains(x, y)) {
				if (lv.getFirstVisiblePosition() + i < headerViews)
					return null;
				return view;
			}
		}
		return null;
	}

	/**
	 * The back view's bounds are relative to its row, so the row's y and current translation are
	 * added to compare with the event point.
	 */
	private boolean isBackViewHit(final View row, int x, int y) {
		ViewGroup vg = (ViewGroup) row;
		int id = vg.getChildCount() - 1;
		View btn = vg.getChildAt(id);
		Rect rect = new Rect();
		getHitRect(btn, rect);
		int translation = (int)row.getTranslationX();
		rect.bottom += row.getY();
		rect.top += row.getY();
		rect.left += translation;
		rect.right += translation;
		return rect.contains(x, y)? true : false;
	}

	/**
	 * Bounds from the view's x, y, width and height in its parent's coordinates.
	 */
	private void getHitRect(View view, Rect rect) {
		rect.left = (int) view.getX();
		rect.top = (int) view.getY();
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
	}
	
	public void setListView(ListView listView) {
		mListView = listView;
	}

	/**
	 * Falls back to the child with id android.R.id.list unless one was set through setListView.
	 */
	public ListView getListView() {
		if (mListView == null)
			mListView = (ListView)findViewById(android.R.id.list);
		return mListView;
	}
}
