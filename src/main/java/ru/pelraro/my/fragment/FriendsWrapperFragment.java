/*
 * Hosts one child fragment in fragment_container for the friends tab. It starts with a
 * SuggestViralFriendsFragment given this fragment's arguments, and after showNextStep it holds a
 * SuggestViralSpamFragment given the sent contacts and a success flag. The instance is retained,
 * and the current child is kept in mChildFragment so visibility hints reach it.
 */
package ru.pelraro.my.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ru.pelraro.my.R;

/**
 * Контейнер для фрагментов, имеющих отношение ко вкладке друзей.
 */
public class FriendsWrapperFragment extends Fragment {

    private static final String FRIENDS_TAG = "FRIENDS";

    private Fragment mChildFragment;
    /**
     * Last visibility hint received while added; each child set up by showNextStep receives it.
     */
    private boolean mFragmentVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_wrapper_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the child fragment manager already holds the child, so it is reused and
        // no transaction is committed.
        Fragment current = fm.findFragmentById(R.id.fragment_container);
        mChildFragment = current != null ? current : new SuggestViralFriendsFragment();
        if (current == null) {
            mChildFragment.setArguments(getArguments());
            ft.replace(R.id.fragment_container, mChildFragment, FRIENDS_TAG);
            ft.commit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hints that arrive before attachment are dropped completely, including the stored
        // visibility.
        if(!isAdded()) {
            return;
        }
        super.setUserVisibleHint(isVisibleToUser);
        mFragmentVisible = isVisibleToUser;
        if(mChildFragment != null) {
            mChildFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    protected void showNextStep(boolean success, ArrayList<Parcelable> lastSentContacts) {
        if(isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            mChildFragment = new SuggestViralSpamFragment();

            Bundle args = new Bundle();
            args.putParcelableArrayList("ru.pelraro.my.contacts", lastSentContacts);
            args.putBoolean("ru.pelraro.my.sent", success);

            mChildFragment.setArguments(args);
            ft.replace(R.id.fragment_container, mChildFragment, FRIENDS_TAG);
            // A state-loss commit lets the step change happen even after state was saved; such a
            // change may be missing after a restore.
            ft.commitAllowingStateLoss();
            // the new child does not get the current visibility on its own
            mChildFragment.setUserVisibleHint(mFragmentVisible);
        }
    }
}
