package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.ExtendedSearchSuggestFragment;
import ru.pelraro.my.fragment.friends.ExtendedSearchFragment;

/**
 * Finding new friends: people suggested by the server, with the people search by name, sex, age
 * and place over them.
 */
public class FindFriendsActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, ExtendedSearchSuggestFragment.class);
        FragmentHost.attach(this, R.id.search_fragment_container, ExtendedSearchFragment.class);
    }
}
