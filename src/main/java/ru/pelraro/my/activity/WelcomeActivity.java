package ru.pelraro.my.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.pelraro.my.fragment.unreg.WelcomeFragment;

/**
 * First screen of the unregistered mode: the interest categories. WelcomeFragment finishes it
 * with RESULT_OK once the user starts exploring.
 */
public class WelcomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, WelcomeFragment.class);
    }
}
