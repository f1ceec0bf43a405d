/*
 * Clickable span for a user's name that passes taps to the listener and draws its text in bold
 * sans-serif with no underline.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import ru.pelraro.my.adapter.feed.FeedHelperListener;
import ru.pelraro.my.remote.model.User;

@Deprecated
public class ClickSpan extends ClickableSpan {

    private User mUser;
    private FeedHelperListener mUserListener;

    private Typeface mFont;

    public ClickSpan(FeedHelperListener userListener, User user) {
        mFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mUserListener = userListener;
        mUser = user;
    }

    @Override
    public void onClick(View widget) {
        // A null listener makes taps do nothing.
        if (mUserListener != null) {
            mUserListener.onUserNameClick(mUser);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Super is not called, so the default link colour and underline are not applied and only
        // the bold font is set.
        ds.setUnderlineText(false);
        ds.setTypeface(mFont);
    }
}
