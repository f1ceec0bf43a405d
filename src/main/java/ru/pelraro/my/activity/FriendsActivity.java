package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.PeopleSearchFragment;
import ru.pelraro.my.fragment.friends.FriendsPagerFragment;

/**
 * Friends of "user_id", or subscribers of a community ("is_community"). With "friend_chooser" the
 * picked user comes back as the result; the people search over the list (left out with
 * "allow_search" false) works the same way.
 */
public class FriendsActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, FriendsPagerFragment.class);
        if (!getIntent().getBooleanExtra("is_community", false)
                && getIntent().getBooleanExtra("allow_search", true)) {
            FragmentHost.attach(this, R.id.search_fragment_container, PeopleSearchFragment.class);
        }
    }
}
