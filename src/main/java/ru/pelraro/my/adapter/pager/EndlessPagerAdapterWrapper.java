/*
 * Wraps another PagerAdapter and, while appending is enabled, adds one extra pending page after
 * its last page. When the pager builds that page, the wrapper inflates the pending layout and
 * posts OnAppendListener.appendPage so the owner can load more. Change notifications from the
 * wrapped adapter are forwarded, and all other positions go straight to it.
 */
package ru.pelraro.my.adapter.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import ru.pelraro.my.R;

public class EndlessPagerAdapterWrapper extends PagerAdapter {

    private static final int DEFAULT_PENDING = R.layout.item_video_pager_pending;

    private Context mCtx;
    private int mPendingPageRes;
    private PagerAdapter mAdapter;
    private OnAppendListener mOnAppendListener;
    private boolean mIsAppendingEnabled;

    public EndlessPagerAdapterWrapper(Context ctx, PagerAdapter adapter, int layoutRes, OnAppendListener l) {
        mCtx = ctx;
        mAdapter = adapter;
        mPendingPageRes = layoutRes;
        mOnAppendListener = l;

        // A non-positive layout id means none was given, so the built-in pending layout is used.
        if (layoutRes <= 0) {
            mPendingPageRes = DEFAULT_PENDING;
        }

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // With 5 wrapped pages and appending on, the count is 6 and position 5 is the pending
        // page.
        return isAppendingEnabled() ? mAdapter.getCount() + 1 : mAdapter.getCount();
    }

    @Override
    public float getPageWidth(int position) {
        // When the wrapped adapter is empty, the lone pending page fills the pager at full width.
        if (isPendingPage(position) && mAdapter.getCount() == 0) {
            return 1;
        }
        return mAdapter.getPageWidth(position);
    }

    private boolean isPendingPage(int page) {
        return mIsAppendingEnabled && mAdapter.getCount() == page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (isPendingPage(position)) {
            container.removeView((View) object);
        } else {
            mAdapter.destroyItem(container, position, object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages from the wrapped adapter match only if its instantiateItem returns the View it
        // added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (isPendingPage(position)) {
            View view = View.inflate(mCtx, mPendingPageRes, null);
            // Posting runs appendPage after the current item setup, so the owner's data changes
            // don't happen inside the pager's own pass.
            container.post(new Runnable() {
                @Override
                public void run() {
                    mOnAppendListener.appendPage();
                }
            });
            container.addView(view);
            return view;
        }
        return mAdapter.instantiateItem(container, position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages on each
        // notifyDataSetChanged, which also moves the pending page when the count changes.
        return POSITION_NONE;
    }

    public boolean isAppendingEnabled() {
        return mIsAppendingEnabled;
    }

    public void setAppendingEnabled(boolean isAppendingEnabled) {
        mIsAppendingEnabled = isAppendingEnabled;
    }

    public interface OnAppendListener {
        public void appendPage();
    }
}
