/*
 * Wraps a single ExpandableListView and lays a copy of the current group's header over its top
 * edge, so the header stays visible while that group's children scroll. The list's own scroll
 * listener and an adapter DataSetObserver both call checkHeader, which decides whether an overlay
 * is needed, builds it through the adapter's getGroupView, and shifts it up as the group's last
 * child leaves the screen. Overlay views are handed back to a ViewRecycle keyed by group type when
 * they are removed, and clicking the overlay collapses or expands its group. An optional external
 * scroll listener receives every scroll event after the header update.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeterogeneousExpandableList;
import android.widget.RelativeLayout;

import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ViewRecycle;

public class StickyListViewWrapper extends ViewGroup {
	private ExpandableListView mListView;

	private ExpandableListAdapter mAdapter;

	private GroupViewHolder mGroupViewHolder;

	private HeaderClickListener mHeaderClickListener;

	private DataObserver mDataObserver;

	private ViewRecycle mRecycle;

	private AbsListView.OnScrollListener onScrollListener;

	public StickyListViewWrapper(Context context) {
		super(context);
		init();
	}

	public StickyListViewWrapper(Context context, AttributeSet attrs) {
		// The inflating constructors skip init, because the XML child does not exist yet;
		// onFinishInflate calls it instead.
		super(context, attrs);
	}

	public StickyListViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	private void init() {
		// With no child, a new ExpandableListView is created and added, so mListView is set once
		// init has run.
		if (getChildCount() > 1) {
			throw new RuntimeException("StickyListViewWrapper can not have more than one child");
		}

		if (getChildCount() == 1) {
			View firstChild = getChildAt(0);
			if (firstChild instanceof ExpandableListView) {
				mListView = (ExpandableListView) firstChild;
			} else {
				throw new RuntimeException("The child of the StickyListViewWrapper must be ExpandableListView");
			}
		} else {
			mListView = new ExpandableListView(getContext());
			addView(mListView);
		}

		mListView.setOnScrollListener(new ScrollListener());
		mDataObserver = new DataObserver();
		mHeaderClickListener = new HeaderClickListener();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(mListView, widthMeasureSpec, heightMeasureSpec);
		if (mGroupViewHolder != null) {
			measureChild(mGroupViewHolder.view, widthMeasureSpec, heightMeasureSpec);
		}
		// The wrapper takes its own size from View's default handling, not from the children's
		// measured sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int leftLimit = getPaddingLeft();
		int topLimit = getPaddingTop();

		// Both children sit at the top-left padding corner. The overlay was added after the list,
		// so it draws on top of the list's first rows.
		mListView.layout(leftLimit, topLimit, leftLimit + mListView.getMeasuredWidth(), topLimit + mListView.getMeasuredHeight());
		if (mGroupViewHolder != null) {
			mGroupViewHolder.view.layout(leftLimit, topLimit, leftLimit + mGroupViewHolder.view.getMeasuredWidth(), topLimit + mGroupViewHolder.view.getMeasuredHeight());
		}
	}

	public ExpandableListView getListView() {
		return mListView;
	}

	public ExpandableListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ExpandableListAdapter adapter) {
		// The overlay is removed before mRecycle is replaced, because removeGroupView returns the
		// view to the current recycler.
		removeGroupView();
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mRecycle = null;
		mAdapter = adapter;
		mListView.setAdapter(adapter);

		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
			// A recycler with one bin per group type; plain adapters use a single type, 0.
			mRecycle = new ViewRecycle(getGroupTypeCount());
		}

		checkHeader();
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	private boolean isHeterogeneous() {
		return mAdapter instanceof HeterogeneousExpandableList;
	}

	private int getGroupTypeCount() {
		return isHeterogeneous() ? ((HeterogeneousExpandableList) mAdapter).getGroupTypeCount() : 1;
	}

	private int getGroupType(int position) {
		return isHeterogeneous() ? ((HeterogeneousExpandableList) mAdapter).getGroupType(position) : 0;
	}

	private void checkHeader() {
		// The sentinel values show in the crash log which steps ran before an exception.
		int lastVisibleItem = Integer.MIN_VALUE, firstVisibleItem = Integer.MIN_VALUE, lastChild = Integer.MIN_VALUE,
				groupPosition = Integer.MIN_VALUE, lastChildPosition = Integer.MIN_VALUE;

		try {
			if (mListView == null || mAdapter == null || mListView.getChildCount() == 0 || mAdapter.isEmpty()) {
				removeGroupView();
				return;
			}

			firstVisibleItem = mListView.getFirstVisiblePosition();
			long position = mListView.getExpandableListPosition(firstVisibleItem);
			int positionType = ExpandableListView.getPackedPositionType(position);
			if (positionType == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
				removeGroupView();
				return;
			}
			groupPosition = ExpandableListView.getPackedPositionGroup(position);
			lastChild = mAdapter.getChildrenCount(groupPosition) - 1;

			if (!mListView.isGroupExpanded(groupPosition) || lastChild < 0) { // группа не раскрыта или в группе нет детей
				removeGroupView();
				return;
			}

			// When the first visible row is the group row itself and its top is at 0, the real
			// header is fully visible, so no overlay is needed.
			if (positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { //header на месте, если это так
				View child = mListView.getChildAt(0);
				if (child.getTop() == 0) {
					removeGroupView();
					return;
				}
			}

			int visOffset = 0;
			// нужно ли пересоздавать вью
			if (mGroupViewHolder == null || mGroupViewHolder.position != groupPosition || mDataObserver.changed) {
				mDataObserver.changed = false;
				removeGroupView();
				int groupType = getGroupType(groupPosition);
				View recycledView = mRecycle.getView(groupType);
				View newView = mAdapter.getGroupView(groupPosition, mListView.isGroupExpanded(groupPosition), recycledView, this);
				addGroupView(newView);
				mGroupViewHolder = new GroupViewHolder(newView, groupPosition, groupType);
			}

			long packedPositionForChild = ExpandableListView.getPackedPositionForChild(groupPosition, lastChild);
			lastChildPosition = mListView.getFlatListPosition(packedPositionForChild);
			lastVisibleItem = mListView.getLastVisiblePosition();
			// The group's last child being on screen means the group is about to scroll out, so
			// the overlay must be pushed up instead of covering the next group's header.
			if (lastChildPosition >= firstVisibleItem && lastChildPosition <= lastVisibleItem) {
				View nextChild = mListView.getChildAt(lastChildPosition - firstVisibleItem);
				int nextChildBottom = nextChild.getBottom();
				int headerHeight = mGroupViewHolder.view.getMeasuredHeight();
				// A freshly added overlay may not have been through a layout pass yet, so it is
				// measured here to get its height.
				if (headerHeight == 0) {
					measureChild(mGroupViewHolder.view, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
					headerHeight = mGroupViewHolder.view.getMeasuredHeight();
				}
				// For example, with a 60 px header and the last child's bottom at 40 px, the
				// overlay moves up 20 px, so its bottom meets that child's bottom.
				if (nextChildBottom < headerHeight) {
					visOffset = headerHeight - nextChildBottom;  // время вытеснить хедер и отображать последний ребенок группы
				}
			}

			mGroupViewHolder.view.setTranslationY(-visOffset);
		} catch (RuntimeException ex) {
			// The positions are logged and the exception is rethrown unchanged.
			DebugLog.e("StickyListViewWrapper", "Crash info: " + firstVisibleItem + ", " + lastVisibleItem + ", " + groupPosition + ", " + lastChild + ", " + lastChildPosition);
			throw ex;
		}
	}

	private void removeGroupView() {
		if (mGroupViewHolder != null) {
			mGroupViewHolder.view.setOnClickListener(null);
			removeView(mGroupViewHolder.view);
			// The view goes back into the bin for the type it was created with, so a later getView
			// for that type can pass it to the adapter as convertView.
			mRecycle.recycleView(mGroupViewHolder.view, mGroupViewHolder.type);
			mGroupViewHolder = null;
		}
	}

	private void addGroupView(View view) {
		removeGroupView();
		// A view without layout params gets wrap-content params before it is added.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		view.setOnClickListener(mHeaderClickListener);
		addView(view);
	}

	private class HeaderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (mGroupViewHolder != null && mListView != null && mAdapter != null) {
				if (mListView.isGroupExpanded(mGroupViewHolder.position)) {
					mListView.collapseGroup(mGroupViewHolder.position);
					// After a collapse the list is moved to the group's own row, so the user sees
					// the header they tapped at the top.
					mListView.setSelection(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(mGroupViewHolder.position)));
				} else {
					mListView.expandGroup(mGroupViewHolder.position);
				}
			}
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The header is rechecked on every scroll before the event reaches the external
			// listener.
			checkHeader();
			if (onScrollListener != null) {
				onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}

	private class DataObserver extends DataSetObserver {
		public boolean changed;

		@Override
		public void onChanged() {
			super.onChanged();
			// The recheck is posted to the list's queue, so it runs later on the UI thread.
			// Setting changed inside the runnable forces checkHeader to rebuild the overlay from
			// the new data.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					changed = true;
					checkHeader();
				}
			});
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mListView.post(new Runnable() {
				@Override
				public void run() {
					removeGroupView();
				}
			});
		}
	}

	/**
	 * Holds the overlay view together with the group position it shows and its view type;
	 * removeGroupView needs the type to recycle the view.
	 */
	private static class GroupViewHolder {
		public final View view;

		public final int position;

		public final int type;

		private GroupViewHolder(View view, int position, int type) {
			this.view = view;
			this.position = position;
			this.type = type;
		}
	}

}
