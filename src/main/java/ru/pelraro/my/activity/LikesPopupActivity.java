package ru.pelraro.my.activity;

import android.os.Bundle;

/**
 * Tablet form of LikesActivity: the same list in a window over the caller.
 */
public class LikesPopupActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, ru.pelraro.my.fragment.LikesFragment.class);
    }
}
