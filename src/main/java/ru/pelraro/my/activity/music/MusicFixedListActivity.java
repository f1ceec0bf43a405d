package ru.pelraro.my.activity.music;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;

/**
 * Hosts MusicFixedListFragment with "music_mode", "user_id", "username" (and "music_album") as
 * arguments.
 */
public class MusicFixedListActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, MusicFixedListFragment.class);
    }
}
