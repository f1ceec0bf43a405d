/*
 * Gives PagerAdapter a list-adapter style contract: subclasses implement getView, and page views
 * are recycled by view type. instantiateItem takes a recycled view of the page's type, lets
 * getView fill it, adds it and returns a small holder recording view and type. destroyItem removes
 * that view and hands it back to the recycle under the same type.
 */
package ru.pelraro.my.adapter.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import ru.pelraro.my.util.ViewRecycle;

public abstract class PagerViewAdapter extends PagerAdapter {

    private static class ViewHolder {
        private final View view;
        private final int type;

        private ViewHolder(View view, int type) {
            this.view = view;
            this.type = type;
        }
    }

    private ViewRecycle mRecycle;

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return ((ViewHolder) object).view == view;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final int type = getItemViewType(position);
        final View view = getView(position, getRecycle().getView(type), container);
        container.addView(view);
        return new ViewHolder(view, type);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final ViewHolder viewHolder = (ViewHolder) object;
        container.removeView(viewHolder.view);
        getRecycle().recycleView(viewHolder.view, viewHolder.type);
    }

    /**
     * The recycle is created on first use from getViewTypeCount, so a subclass's type count must
     * be fixed before the first page is built.
     */
    private ViewRecycle getRecycle() {
        if (mRecycle == null) {
            mRecycle = new ViewRecycle(getViewTypeCount());
        }
        return mRecycle;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

}
