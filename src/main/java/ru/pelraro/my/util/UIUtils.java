package ru.pelraro.my.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.ui.pulltorefresh.MyHeaderTransformer;

import uk.co.senab.actionbarpulltorefresh.library.Options;

public final class UIUtils {

    /** Share of the list height to pull before a refresh starts. */
    private static final float PTR_SCROLL_DISTANCE = 0.5f;

    private UIUtils() {
    }

    private static Resources getResources() {
        return MyWorldApp.getInstance().getResources();
    }

    /**
     * Large and extra-large screens get the tablet layouts.
     */
    public static boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In pixels, for the current orientation.
     */
    public static int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Hides the soft keyboard shown for the view's window. A null view does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view, or of its window.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null && activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Gives an action bar search view the app's look: light query text on the bar and the app's
     * clear icon.
     */
    public static void applySearchViewStyle(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        Resources res = searchView.getResources();
        int textId = res.getIdentifier("search_src_text", "id", "android");
        View text = textId != 0 ? searchView.findViewById(textId) : null;
        if (text instanceof TextView) {
            ((TextView) text).setTextColor(Color.WHITE);
            ((TextView) text).setHintTextColor(0x99FFFFFF);
        }
        int closeId = res.getIdentifier("search_close_btn", "id", "android");
        View close = closeId != 0 ? searchView.findViewById(closeId) : null;
        if (close instanceof ImageView) {
            ((ImageView) close).setImageResource(R.drawable.ic_search_cross);
        }
    }

    /**
     * Pull-to-refresh options shared by the app's refreshable screens: the app's header drawables
     * and half the view height to pull.
     */
    public static Options createPtrOptions() {
        return Options.create()
                .headerTransformer(new MyHeaderTransformer())
                .scrollDistance(PTR_SCROLL_DISTANCE)
                .build();
    }
}
