/*
 * Hosts a tab pager of friend lists chosen from the arguments: a community gets All and Online
 * tabs, a user gets All, a Common tab when the profile is not the current user's and the user is
 * registered, Online, and Contacts when phone_contacts is set. Each instantiated tab fragment is
 * recorded in mTabs by position so back presses can be forwarded to the visible tab. The
 * search_suggest item opens FindFriendsActivity with the same arguments. A result with code 231
 * and RESULT_OK is passed to the host activity, which is then finished.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FindFriendsActivity;
import ru.pelraro.my.adapter.pager.TabPagerAdapter;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.fragment.interfaces.OnBackPressedListener;
import ru.pelraro.my.ui.widget.SlidingTabLayout;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;

public class FriendsPagerFragment extends BaseFragment implements OnBackPressedListener {

    private ViewPager mViewPager;
    private TabPagerAdapter mAdapter;
    private String mUserId;
    protected boolean mFriendChooser;
    /**
     * Filled by the adapter's instantiateItem, keyed by page position; a re-instantiated page
     * replaces the earlier entry.
     */
    private SparseArray<Fragment> mTabs = new SparseArray<Fragment>();
    /**
     * Defaults to true when the argument is absent.
     */
    private boolean mAllowSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced directly, so this fragment must be created with an
        // arguments bundle.
        Bundle args = getArguments();
        mUserId = args.getString("user_id");
        mFriendChooser = args.getBoolean("friend_chooser", false);
        mAllowSearch = args.getBoolean("allow_search", true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_friends_pager, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the view reference along with the destroyed view hierarchy.
        mViewPager = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here rather than in onCreate because the adapter needs the pager from the inflated
        // layout.
        mAdapter = new TabPagerAdapter(getChildFragmentManager(), mViewPager, getActivity()) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Keeps the fragment the pager actually uses so doBack can reach it.
                mTabs.put(position, fragment);
                return fragment;
            }

        };
        mViewPager.setAdapter(mAdapter);
        Bundle args = getArguments();
        // A missing is_community flag counts as false, giving the user branch.
        if (args.getBoolean("is_community")) {
            mAdapter.addTab(R.string.friends_tab_all, AllFriendsFragment.class, args);
            mAdapter.addTab(R.string.friends_tab_online, OnlineFriendsFragment.class, args);
        } else {
            String userId = args.getString("user_id");
            mAdapter.addTab(R.string.friends_tab_all, AllFriendsFragment.class, args);
            // The Common tab needs another user's profile and a registered viewer; when it is
            // skipped, Online moves to position 1.
            if (!PrefUtils.isCurrentUser(userId) && !PrefUtils.isUnregUser()) {
                mAdapter.addTab(R.string.friends_tab_common, CommonFriendsFragment.class, args);
            }
            mAdapter.addTab(R.string.friends_tab_online, OnlineFriendsFragment.class, args);
            if (args.getBoolean("phone_contacts", false)) {
                mAdapter.addTab(R.string.friends_find_in_contacts, ContactsFragment.class, args);
            }

        }

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                UIUtils.hideKeyboard(getActivity());
            }
        });

        // Only on first creation, so a restored pager keeps its page; position 1 is whichever tab
        // was added second.
        if (savedInstanceState == null && args.getBoolean("common_tab")) {
            mViewPager.setCurrentItem(1);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_friends_pager, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is offered only when allowed, outside chooser mode, and on the current user's own
        // list.
        menu.findItem(R.id.search_suggest).setVisible(mAllowSearch &&
                !mFriendChooser && PrefUtils.isCurrentUser(mUserId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other code or result falls through to the base handling.
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_suggest) {
            Intent intent = new Intent(getActivity(), FindFriendsActivity.class);
            // All of this fragment's arguments are forwarded unchanged.
            intent.putExtras(getArguments());
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public CharSequence getTitle() {
        // A community shows the subscribers title, otherwise the friends title.
        boolean community = getArguments().getBoolean("is_community");
        CharSequence title = community ? getString(R.string.subscribers_title) :
                getString(R.string.friends_title);
        return title;
    }

    @Override
    public boolean doBack() {
        // Returns false when the current page is not instantiated yet or does not handle back.
        Fragment fragment = mTabs.get(mViewPager.getCurrentItem());
        if (fragment instanceof OnBackPressedListener) {
            return ((OnBackPressedListener) fragment).doBack();
        }
        return false;
    }

}
