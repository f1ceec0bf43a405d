package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.ViralFriendsFragment;

/**
 * Invites friends found in the phone book.
 */
public class ViralFriendsActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, ViralFriendsFragment.class);
    }
}
