package ru.pelraro.my.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import ru.pelraro.my.fragment.WebViewFragment;

/**
 * Web page or game in WebViewFragment. Extras: "initial_url", "extra_title", "web_fullscreen"
 * (no status bar, the fragment hides the action bar) and "web_lock_portrait".
 */
public class WebViewActivity extends MainMenuActivity {

    private WebViewFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("web_lock_portrait", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getIntent().getBooleanExtra("web_fullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        String title = getIntent().getStringExtra("extra_title");
        if (title != null) {
            setTitle(title);
        }
        mFragment = (WebViewFragment) FragmentHost.attach(this, ru.pelraro.my.R.id.fragment_container,
                WebViewFragment.class);
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.isAdded() && mFragment.goBack()) {
            return;
        }
        super.onBackPressed();
    }
}
