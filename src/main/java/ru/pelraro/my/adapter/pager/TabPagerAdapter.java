package ru.pelraro.my.adapter.pager;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of tabbed fragments: each tab is a title, a fragment class and the arguments its fragment
 * is created with. Tabs are added in order with addTab; the fragments are made when the pager
 * first shows them.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private static final class TabInfo {
        final int titleRes;
        final Class<? extends Fragment> fragmentClass;
        final Bundle args;

        TabInfo(int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    protected final Context mContext;
    /**
     * The pager showing these tabs, for subclasses.
     */
    protected final ViewPager mViewPager;
    private final List<TabInfo> mTabs = new ArrayList<TabInfo>();

    public TabPagerAdapter(FragmentManager fm, ViewPager pager, Context context) {
        super(fm);
        mContext = context;
        mViewPager = pager;
    }

    public void addTab(int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
        mTabs.add(new TabInfo(titleRes, fragmentClass, args));
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tab = mTabs.get(position);
        return Fragment.instantiate(mContext, tab.fragmentClass.getName(), tab.args);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabs.get(position).titleRes);
    }
}
