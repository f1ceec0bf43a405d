package ru.pelraro.my.activity;

import android.os.Bundle;

import java.util.regex.Pattern;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.ChatFragment;

/**
 * Conversation with one user ("user_id"), or with a phone-book contact ("proto_user", "phones",
 * "ask_phone").
 */
public class ChatActivity extends MainMenuActivity {

    /**
     * A photo message as ChatFragment writes it: groups are the image url, the hi-res url and the
     * photo id.
     */
    public static final Pattern REGEX_PHOTO_MESSAGE = Pattern.compile(
            "<foto image_url=\"([^\"]*)\" image_url_hires=\"([^\"]*)\" pid=\"([^\"]*)\" />");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, R.id.fragment_container, ChatFragment.class);
    }
}
