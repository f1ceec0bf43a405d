package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.CommunityProfileFragment;
import ru.pelraro.my.fragment.UserProfileFragment;

/**
 * Profile of a person or, with "is_community", of a community. Extras "user_id" and "user" go to
 * the fragment as its arguments.
 */
public class ProfileActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container,
                getIntent().getBooleanExtra("is_community", false)
                        ? CommunityProfileFragment.class : UserProfileFragment.class);
    }
}
