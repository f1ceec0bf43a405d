package ru.pelraro.my.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shared way for the host activities to show their single screen fragment.
 */
public final class FragmentHost {

    private FragmentHost() {
    }

    /**
     * Hands the activity's intent extras on as the fragment arguments.
     */
    public static Fragment attach(FragmentActivity activity, int containerId, Class<? extends Fragment> cls) {
        Bundle extras = activity.getIntent().getExtras();
        return attach(activity, containerId, cls, extras != null ? extras : new Bundle());
    }

    /**
     * Adds the fragment unless the container already holds one, which is the fragment restored
     * after recreation; that one is returned instead.
     */
    public static Fragment attach(FragmentActivity activity, int containerId, Class<? extends Fragment> cls,
            Bundle args) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, cls.getName(), args);
            fm.beginTransaction().add(containerId, fragment).commit();
        }
        return fragment;
    }

    /**
     * The fragment currently shown in the container, or null.
     */
    public static Fragment current(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }
}
