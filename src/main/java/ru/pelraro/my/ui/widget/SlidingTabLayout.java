/*
 * setViewPager hooks an internal page-change listener onto the pager and a data observer onto its
 * adapter. Both feed the same path: the tab strip records the page and fraction for its bar, the
 * row scrolls to keep that tab in view, and tab selection is updated. Only then is the outside
 * listener called with the same arguments. The adapter is read only inside setViewPager, so the
 * pager must already hold its adapter at that call.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.R;

/**
 * Row of tabs over a ViewPager, one per page titled by the adapter's getPageTitle. A bar under
 * the tabs follows the pager while it scrolls; tapping a tab turns to its page. The row scrolls
 * sideways when the tabs do not fit. Tabs are rebuilt when the adapter's pages change.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes in dp and sp; dp() turns the dp values into pixels for the current display.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip mTabStrip;
    /**
     * Gap kept left of the tab scrolled to, so the previous tab stays partly visible.
     */
    private final int mTitleOffset;

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * Kept as one instance so it can be removed again from a pager being replaced.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    /**
     * Any notifyDataSetChanged on the adapter rebuilds all tabs from scratch.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabStrip();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the tabs are narrower than the view.
        setFillViewport(true);
        mTitleOffset = dp(24);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Takes the pager's page changes; the listener set here is told of them after the tabs are
     * updated.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // The old adapter and pager are detached first, so a replaced pager no longer drives or
        // rebuilds this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
            mAdapter = null;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            // An adapter set on the pager after this call is not picked up until setViewPager runs
            // again.
            mAdapter = viewPager.getAdapter();
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mAdapterObserver);
            }
        }
        populateTabStrip();
    }

    private void populateTabStrip() {
        // Cleared before the null check, so passing a null pager leaves an empty row.
        mTabStrip.removeAllViews();
        if (mViewPager == null || mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            tab.setText(mAdapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 lets the tabs share the strip's width equally once
            // fillViewport stretches it to the view.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // After a rebuild the bar and selection match the pager's current page, with no partial
        // offset.
        int current = mViewPager.getCurrentItem();
        mTabStrip.onViewPagerPageChanged(current, 0f);
        selectTab(current);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        int padding = dp(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void selectTab(int position) {
        // Exactly one tab is selected; an out-of-range position selects none.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Scroll positions need laid-out children, so the row is brought to the current tab
            // once attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls the row so the tab at tabIndex, moved on by positionOffset pixels, is in view a
     * little from the left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest scrolls to 0 and sits flush left; otherwise the gap is
            // subtracted, e.g. tab left 300px, gap 24dp at density 2 (48px) gives scrollTo(252).
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private int dp(int value) {
        // Rounds half up: 3dp at density 1.5 is 4.5 + 0.5, giving 5px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state the pager reported, read by onPageSelected to tell a drag from a jump.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // Scroll moves by the dragged fraction of the current tab's width, e.g. offset 0.5 on
            // a 200px tab adds 100px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without a drag (a tab tap or setCurrentItem) moves the bar at once.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated during a drag too, while the bar keeps following
            // onPageScrolled.
            selectTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The tabs, with the selection bar drawn under them between the current tab and the next
     * one, by the pager's scroll offset.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        /**
         * Index of the tab the bar starts from; mSelectionOffset is the 0..1 fraction moved toward
         * the next tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the bar is never drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorHeight = dp(INDICATOR_HEIGHT_DP);
            mIndicatorPaint.setColor(context.getResources().getColor(R.color.blue_main));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int childCount = getChildCount();
            // A position past the last tab, as after tabs are removed, draws no bar.
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                // Between two tabs the bar is blended from one to the other.
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear blend of the two edges, e.g. offset 0.25 from left 0 toward a next left
                // of 200 gives 50.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }
            final int height = getHeight();
            // The bar sits along the strip's bottom edge, mIndicatorHeight pixels tall.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
