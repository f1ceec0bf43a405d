package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.SuggestFragment;

/**
 * All users of an info block; the block's config comes as "info_block_config".
 */
public class SuggestActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, SuggestFragment.class);
    }
}
