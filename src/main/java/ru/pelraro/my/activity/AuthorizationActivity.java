package ru.pelraro.my.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import ru.pelraro.my.fragment.AuthorizationFragment;

/**
 * Login screen. Hosts AuthorizationFragment with this activity's extras as its arguments
 * ("disable_unreg", ...); the fragment itself reads the launch intent for the rest.
 */
public class AuthorizationActivity extends FragmentActivity {

    /**
     * Number of instances between onCreate and onDestroy, touched on the main thread only.
     */
    private static volatile int sInstances;

    private AuthorizationFragment mFragment;

    /**
     * True while an authorization screen exists, so a failed background re-login does not open
     * another one over it.
     */
    public static boolean isAlreadyShown() {
        return sInstances > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstances++;
        mFragment = (AuthorizationFragment) FragmentHost.attach(this, android.R.id.content,
                AuthorizationFragment.class);
    }

    @Override
    protected void onDestroy() {
        sInstances--;
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // lets the fragment hide the keyboard on a tap outside the inputs
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.isAdded() && mFragment.hideLoginContainer()) {
            return;
        }
        super.onBackPressed();
    }
}
