package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.friends.FriendsFiltersFragment;

/**
 * Filters of the people search; the chosen filters come back as the result.
 */
public class FriendsFiltersActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, FriendsFiltersFragment.class);
    }
}
