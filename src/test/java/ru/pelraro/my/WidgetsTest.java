/*
 * Drives the swipeable list, the vertically swipeable pager and the tab row under Robolectric with
 * synthetic touch events and page changes, then checks layout state and the callbacks they fire.
 * showList builds the list for a test, and settle runs the main looper so pending layout and
 * posted work finish before any assertion. touch, swipe and tap send events through the list's
 * dispatchTouchEvent. Every listener appends a short string to mEvents, so a test compares the
 * whole call sequence at once through its toString, such as "[open 0]".
 */
package ru.pelraro.my;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.ui.OnSwipeListener;
import ru.pelraro.my.ui.SwipeListView;
import ru.pelraro.my.ui.VerticalSwipeableViewPager;
import ru.pelraro.my.ui.widget.SlidingTabLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The swipeable list, the vertically swipeable pager and the tab row, driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Activity mActivity;
	private SwipeListView mList;
	private ListView mRows;
	/**
	 * Starts empty for each test, because JUnit makes a new instance per test method; its order is
	 * the order the callbacks fired.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	private final OnSwipeListener mRecorder = new OnSwipeListener() {
		@Override
		public void onSwipeOpen(View linkedView, int position) {
			mEvents.add("open " + position);
		}

		@Override
		public void onSwipeClose(int position) {
			mEvents.add("close " + position);
		}

		@Override
		public void onBackViewClick(View linkedView, int position) {
			mEvents.add("back " + position);
		}
	};

	@Before
	public void setUp() {
		// The activity is resumed so that setContentView in showList gets a window that lays out.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// ------------------------------------------------------------------ SwipeListView helpers

	/** A SwipeListView over 20 rows cycling through the heights, under the given header rows. */
	private void showList(int headers, Integer... heights) {
		// Built with an empty attribute set, so the list uses its defaults.
		mList = new SwipeListView(mActivity, Robolectric.buildAttributeSet().build());
		mRows = new ListView(mActivity);
		mRows.setId(android.R.id.list);
		for (int i = 0; i < headers; i++)
			mRows.addHeaderView(row(100));
		// Row heights cycle through the arguments: heights (100, 60) give 100, 60, 100, 60 and so
		// on over 20 rows.
		Integer[] items = new Integer[20];
		for (int i = 0; i < items.length; i++)
			items[i] = heights[i % heights.length];
		mRows.setAdapter(new ArrayAdapter<Integer>(mActivity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return row(getItem(position));
			}
		});
		mList.addView(mRows);
		mActivity.setContentView(mList);
		settle();
	}

	private View row(int height) {
		LinearLayout row = new LinearLayout(mActivity);
		// Width 0 with weight 1 makes the text view fill the row's width, while the height stays
		// fixed.
		row.addView(new TextView(mActivity), new LinearLayout.LayoutParams(0, height, 1f));
		return row;
	}

	private void settle() {
		// Advances the paused main looper by one second, running what is posted in that span, so
		// layout passes and timed work end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the meta state is 0; only the action and
		// position vary.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Going through dispatchTouchEvent rather than onTouchEvent lets the list intercept the
		// gesture as it would on a device.
		mList.dispatchTouchEvent(event);
		// obtain takes the event from a shared pool, so it is handed back once dispatched.
		event.recycle();
	}

	/** Drags the row at y left from x=200 (20 px to pass the slop, then by dx) and lets go. */
	private void swipe(int y, int dx) {
		touch(MotionEvent.ACTION_DOWN, 200, y);
		touch(MotionEvent.ACTION_MOVE, 180, y);
		// For swipe(50, 80) the moves go to 180 and then 100, so the finger ends 100 px left of
		// the down point.
		touch(MotionEvent.ACTION_MOVE, 180 - dx, y);
		touch(MotionEvent.ACTION_UP, 180 - dx, y);
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private ViewGroup rowAt(int index) {
		// The index counts visible child views, not adapter positions, so header rows come first.
		return (ViewGroup) mRows.getChildAt(index);
	}

	// ------------------------------------------------------------------ SwipeListView

	@Test
	public void swipeOpensRowWithoutListener() {
		showList(0, 100);
		swipe(50, 80);
		settle();
		// With one 100 px row, y=50 lands in row 0, and the test expects that row to hold two
		// children once the swipe is done.
		assertEquals(2, rowAt(0).getChildCount());
	}

	@Test
	public void openRowStaysOpenWhileDraggedRightThenLeft() {
		showList(0, 100);
		mList.setOnSwipeListener(mRecorder);
		swipe(50, 80);
		settle();
		// No ACTION_UP follows, so the row is checked while the drag is still in progress: right
		// by 10, then left by 15.
		touch(MotionEvent.ACTION_DOWN, 200, 50);
		touch(MotionEvent.ACTION_MOVE, 180, 50);
		touch(MotionEvent.ACTION_MOVE, 190, 50);
		touch(MotionEvent.ACTION_MOVE, 175, 50);
		settle();
		assertEquals(2, rowAt(0).getChildCount());
		assertEquals(-90f, rowAt(0).getTranslationX(), 0.5f);
	}

	@Test
	public void firstDataRowSwipesWhenHeadersScrolledAway() {
		showList(2, 100);
		mList.setOnSwipeListener(mRecorder);
		// Positions 0 and 1 are the two headers, so selecting 2 leaves the first data row at the
		// top of the list.
		mRows.setSelection(2);
		settle();
		assertEquals(2, mRows.getFirstVisiblePosition());
		swipe(50, 80);
		// The row is reported as 0, not 2: positions passed to the listener count data rows only.
		assertEquals("[open 0]", mEvents.toString());
	}

	@Test
	public void tapOnClosedRowIsNoBackViewClick() {
		showList(0, 100);
		mList.setOnSwipeListener(mRecorder);
		// A 10 px drag past the slop; the tap that follows must add no "back 0" entry.
		swipe(50, 10);
		settle();
		tap(100, 50);
		assertEquals("[open 0]", mEvents.toString());
	}

	@Test
	public void closedRowRegainsItsWidthAmongRowsOfOtherHeights() {
		// Rows alternate 100 and 60 px, so y=130 falls in the second, shorter row, which spans 100
		// to 160.
		showList(0, 100, 60);
		mList.setOnSwipeListener(mRecorder);
		// Read before any swipe, so it is the width a closed row should have again.
		int width = mRows.getWidth();
		// opened, then closed by a tap on the shorter row below
		swipe(50, 80);
		settle();
		tap(100, 130);
		settle();
		assertEquals(width, rowAt(0).getLayoutParams().width);
		// snapping closed while the shorter row is tapped
		swipe(50, 10);
		tap(100, 130);
		settle();
		assertEquals(width, rowAt(0).getLayoutParams().width);
	}

	// ------------------------------------------------------------------ VerticalSwipeableViewPager

	@Test
	public void pagerKeepsVerticalSwipesOffAfterGesture() {
		VerticalSwipeableViewPager pager = new VerticalSwipeableViewPager(mActivity,
				Robolectric.buildAttributeSet().build());
		pager.setOnSwipeListener(new VerticalSwipeableViewPager.OnSwipeListener() {
			@Override
			public void onSwipe(float dY) {
				mEvents.add("swipe");
			}

			@Override
			public void onSwipeEnd(float dY) {
				mEvents.add("end");
			}
		});
		// Turned off before any touch; the first DOWN/UP pair is a whole gesture, and the second
		// gesture moves 50 px down.
		pager.setVerticalSwipesEnabled(false);
		long now = SystemClock.uptimeMillis();
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 150, 0));
		// Neither onSwipe nor onSwipeEnd may fire for either gesture.
		assertEquals("[]", mEvents.toString());
	}

	// ------------------------------------------------------------------ SlidingTabLayout

	private ViewPager pager() {
		ViewPager pager = new ViewPager(mActivity);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page view itself serves as the page key, which is why isViewFromObject
				// compares by identity.
				View page = new View(mActivity);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		return pager;
	}

	@Test
	public void tabsFollowOnlyTheLastPagerSetOnce() {
		ViewPager first = pager();
		ViewPager second = pager();
		SlidingTabLayout tabs = new SlidingTabLayout(mActivity);
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mEvents.add("selected " + position);
			}
		});
		tabs.setViewPager(first);
		// Set twice on purpose: one page change must still give a single "selected 1".
		tabs.setViewPager(first);
		first.setCurrentItem(1);
		assertEquals("[selected 1]", mEvents.toString());
		tabs.setViewPager(second);
		// After switching to the second pager, changes on the first must no longer reach the
		// listener.
		first.setCurrentItem(2);
		second.setCurrentItem(2);
		assertEquals("[selected 1, selected 2]", mEvents.toString());
	}
}
