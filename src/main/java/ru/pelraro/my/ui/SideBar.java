/*
 * Draws a vertical index strip of section labels beside a ListView and scrolls that list to the
 * section under the user's finger. setListView takes the sections from the adapter's
 * SectionIndexer and re-reads them whenever the adapter reports a change. onMeasure works out how
 * many label slots fit, calculateParams spreads the sections over those slots, and onDraw and
 * onTouchEvent both use the resulting slot height and sections-per-slot counts. When there are
 * more sections than slots, several sections share one slot, and the last slot always shows the
 * last section.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DeviceMetrics;

public class SideBar extends View {
    private static final int TEXT_SIZE_DP = 12;
	private Paint mPaint;

	private float mTextSizeScaled;

	private float mItemHeight;

	private ListView mListView;

	private Object[] mSections;

	private int mMaxSectionsInItem;

	private int mMinSectionsInItem;

	private int mItemsWithMaxSections;

	private int mItemsCount;

	private int mMaxItemsCount;

	private SectionIndexer mIndexer;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		mPaint = new Paint();
		// The text size is TEXT_SIZE_DP scaled by DeviceMetrics.displayScaleFactor and is kept in
		// mTextSizeScaled, because the slot size in onMeasure and calculateParams is derived from
		// it.
		mPaint.setTextSize(mTextSizeScaled = DeviceMetrics.displayScaleFactor * TEXT_SIZE_DP);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(getContext().getResources().getColor(R.color.text_minor));
	}

	public void setListView(ListView listView, BaseAdapter adapter) {
		mListView = listView;
		// The adapter must also implement SectionIndexer, otherwise the cast throws
		// ClassCastException.
		mIndexer = (SectionIndexer) adapter;
		mSections = mIndexer.getSections();
		// Before the first measure mMaxItemsCount is 0, so neither branch runs; onMeasure
		// recomputes once the height is known.
		calculateParams();
		invalidate();

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				mSections = mIndexer.getSections();
				calculateParams();
				invalidate();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				mSections = null;
				invalidate();
			}
		});
	}

	public void calculateParams() {
        if(hasSections()) {
            // Every section gets its own slot and the height is split evenly; this is integer
            // division, so the slot height is a whole number of pixels.
            if(mMaxItemsCount >= mSections.length) {
                mItemHeight = (getMeasuredHeight() - getPaddingBottom() - getPaddingTop()) / mSections.length;
                mItemsCount = mSections.length;
                mMaxSectionsInItem = mMinSectionsInItem = 1;
                mItemsWithMaxSections = mItemsCount;
            } else if(mMaxItemsCount > 1) {
                mItemHeight = 2 * mTextSizeScaled;
                mItemsCount = mMaxItemsCount;
                mMinSectionsInItem = (mSections.length - 1) / (mMaxItemsCount - 1);
                mMaxSectionsInItem = mMinSectionsInItem;
                if((mSections.length - 1) % (mMaxItemsCount - 1) != 0) {
                    mMaxSectionsInItem++;
                }
                mItemsWithMaxSections = mSections.length - (mMaxItemsCount - 1) * mMinSectionsInItem - 1;
            }
        }
	}

	public boolean hasSections() {
		return mSections != null && mSections.length > 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// текст 12sp, высота текста + такое же свободное пространство
		// place for text
		mMaxItemsCount = (int) (getMeasuredHeight() / (2 * mTextSizeScaled));
		calculateParams();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(!hasSections()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int posY = (int) event.getY();
			// The touched slot's index comes from y divided by the slot height. The fraction of
			// the slot above the finger then picks a section within that slot. In the example
			// above, halfway down slot 2 gives 2×3 + (int)(0.5×3) = 7.
			int item = (int) (posY / mItemHeight);

			int section;
			if(item < mItemsWithMaxSections) {
				section = item * mMaxSectionsInItem + (int) ((posY - item * mItemHeight) / mItemHeight * mMaxSectionsInItem);
			} else {
				section = mItemsWithMaxSections * mMaxSectionsInItem + (item - mItemsWithMaxSections) * mMinSectionsInItem + (int) ((posY - item * mItemHeight) / mItemHeight * mMinSectionsInItem);
			}

			// Touches below the last slot or above the view can produce an index outside the
			// array, so it is clamped.
			if(section >= mSections.length) {
				section = mSections.length - 1;
			} else if(section < 0) {
				section = 0;
			}

			int position = mIndexer.getPositionForSection(section);
			// When the indexer returns −1 there is no position for the section, so the list is
			// left where it is, but the touch is still consumed.
			if (position == -1) {
				return true;
			}

			mListView.setSelection(position);
		}

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(hasSections() && mSections.length > 1) { // with fewer than two sections the side bar is not shown
			int centerX = getMeasuredWidth() / 2;

			// Each slot shows the first section it covers, using the same offsets as onTouchEvent.
			// The text is placed with its baseline one text height below the top of the slot.
			for (int i = 0; i < mItemsCount; i++) {
				if(i == mItemsCount - 1) {
					canvas.drawText(mSections[mSections.length - 1].toString(), centerX, mTextSizeScaled + i * mItemHeight, mPaint);
				} else  {
					int section;
					if(i < mItemsWithMaxSections) {
						section = i * mMaxSectionsInItem;
					} else  {
						section = mItemsWithMaxSections * mMaxSectionsInItem + (i - mItemsWithMaxSections) * mMinSectionsInItem;
					}

					canvas.drawText(mSections[section].toString(), centerX, mTextSizeScaled + i * mItemHeight, mPaint);
				}
			}
		}
	}
}
