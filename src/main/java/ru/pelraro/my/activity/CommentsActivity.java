package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.CommentsFragment;

/**
 * Event with its comments. Extras "event" or "thread_id", "hide_event" and "do_first_scroll" go to
 * CommentsFragment; "not_micropost" marks a post (multipost or share) rather than a status.
 */
public class CommentsActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("not_micropost", false)
                ? R.string.comments_title_post : R.string.comments_title_micropost);
        FragmentHost.attach(this, R.id.fragment_container, CommentsFragment.class);
    }
}
