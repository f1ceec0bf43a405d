/*
 * Places children side by side as tabs that together fill the available width. onMeasure resolves
 * the parent size, and measureTabs measures each child at its natural width. It then visits the
 * children in WidthComparator order, widens each to at least an equal share of the width still
 * left, and measures it again at that exact width. mWidths is then sorted back by child index, so
 * onLayout can place the children left to right in child order using the stored widths. onLayout
 * relies on the preceding measure pass having filled mWidths.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanberen.hlplib.Utils;

import java.util.Arrays;
import java.util.Comparator;

public class TabsLayout extends ViewGroup {

	private IndexComparator mIndexComparator;
	private WidthComparator mWidthComparator;
	private WidthHolder[] mWidths;

	public TabsLayout(Context context) {
		super(context);
		init();
	}

	public TabsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mIndexComparator = new IndexComparator();
		mWidthComparator = new WidthComparator();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = calcSize(widthMeasureSpec, 0);
		// A spec with zero size falls back to a minimum, so the height is at least 48dp.
		int height = calcSize(heightMeasureSpec, 48);

		measureTabs(width, height);

		int measuredWidth = 0;
		for (WidthHolder width2 : mWidths) {
			measuredWidth += width2.width;
		}

		// AT_MOST clamps the summed tab widths to the offered width; other modes report the full
		// sum, which can be larger than the offered width.
		setMeasuredDimension(View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST ? Math.min(measuredWidth, width)
				: measuredWidth, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int bottom = getHeight();
		for (WidthHolder width : mWidths) {
			View child = getChildAt(width.index);
			child.layout(left, 0, left + width.width, bottom);
			left += width.width;
		}
	}

	private int calcSize(int measureSpec, int minSizeDip) {
		return View.MeasureSpec.getSize(measureSpec) == 0 ? (int) Utils.dpToPx(getContext(), minSizeDip) : View.MeasureSpec.getSize(measureSpec);
	}

	private void measureTabs(int size, int height) {
		int childCount = getChildCount();
		// Holders are reused between measure passes and are reallocated only when the child count
		// changes.
		if (mWidths == null || mWidths.length != childCount) {
			mWidths = new WidthHolder[childCount];
			for (int i = 0; i < mWidths.length; i++) {
				mWidths[i] = new WidthHolder();
			}
		}

		if (childCount > 0) {
			// The first pass gives each child an unconstrained width to learn its natural width,
			// while the height stays fixed.
			int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				mWidths[i].index = i;
				mWidths[i].width = child.getMeasuredWidth();
			}
			Arrays.sort(mWidths, mWidthComparator);

			// n counts the tabs not yet placed. For size 300 and sorted natural widths 150, 40,
			// 30, the first share is 100, so 150 is kept and 150 is left. The next share is 75, so
			// 40 becomes 75 and 75 is left. The last share is 75, so 30 becomes 75. Once size
			// falls to zero or below, the share is no longer positive and each remaining tab keeps
			// its natural width.
			for (int i = 0, n = childCount, len = mWidths.length; i < len; i++, n--) {
				WidthHolder width = mWidths[i];

				int min = size / n;
				if (width.width < min) {
					width.width = min;
				}
				View child = getChildAt(width.index);
				child.measure(View.MeasureSpec.makeMeasureSpec(width.width, View.MeasureSpec.EXACTLY), childHeightMeasureSpec);
				size -= width.width;
			}
			// Restores child order, so the index-based lookups in onLayout visit the tabs from
			// left to right.
			Arrays.sort(mWidths, mIndexComparator);
		}
	}

	private static class IndexComparator implements Comparator<WidthHolder> {
		@Override
		public int compare(WidthHolder lhs, WidthHolder rhs) {
			return Utils.compareIntegers(lhs.index, rhs.index);
		}
	}

	private static class WidthComparator implements Comparator<WidthHolder> {
		@Override
		public int compare(WidthHolder lhs, WidthHolder rhs) {
			// The arguments are swapped relative to IndexComparator, which reverses the order that
			// compareIntegers gives.
			return Utils.compareIntegers(rhs.width, lhs.width);
		}
	}

	private static class WidthHolder {
		public int index;
		public int width;
	}

}
