/*
 * Shows the communities of the user given by the "user_id" extra, through CommunityListFragment.
 */
package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.CommunityListFragment;

/**
 * Communities of the user "user_id".
 */
public class CommunityListActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the restored fragment is kept, and no second one is added.
        FragmentHost.attach(this, R.id.fragment_container, CommunityListFragment.class);
    }
}
