package ru.pelraro.my.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.pelraro.my.fragment.SecStepWebFragment;

/**
 * Second step of a two-phase login: the page at "initial_url" in SecStepWebFragment, which sets
 * the result (request 261) when the page reports success or failure.
 */
public class SecStepAuthActivity extends FragmentActivity {

    private SecStepWebFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = (SecStepWebFragment) FragmentHost.attach(this, android.R.id.content,
                SecStepWebFragment.class);
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.isAdded() && mFragment.goBack()) {
            return;
        }
        super.onBackPressed();
    }
}
