package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.ViralSpamFragment;

/**
 * Invites the phone-book contacts that are not on the network yet.
 */
public class ViralSpamActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, ViralSpamFragment.class);
    }
}
