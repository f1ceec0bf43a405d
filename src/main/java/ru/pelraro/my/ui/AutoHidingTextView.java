/*
 * A smiley-capable text view that can fade itself out after a delay. scheduleHide posts a runnable
 * that plays the platform fade-out animation and sets the view INVISIBLE when the animation ends.
 * show and hide each remove a pending runnable and cancel any running animation before setting
 * visibility directly. The delay defaults to 3000 ms.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.pelraro.my.ui.emoji.SmileTextView;
import ru.pelraro.my.util.SimpleAnimationListener;

public class AutoHidingTextView extends SmileTextView {
    private int mHideDelay = 3000;

    private Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            anim.setAnimationListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                }
            });
            startAnimation(anim);
        }
    };

    public AutoHidingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoHidingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHidingTextView(Context context) {
        super(context);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void hide() {
        // The listener stays attached here, so if cancelling ends the fade, its callback sets
        // INVISIBLE, which matches the result of this method.
        removeCallbacks(mHideRunnable);
        Animation anim = getAnimation();
        if (anim != null) {
            anim.cancel();
        }
        setVisibility(INVISIBLE);
    }

    public void show() {
        removeCallbacks(mHideRunnable);
        Animation anim = getAnimation();
        if (anim != null) {
            // The listener is detached before cancel because ending the fade would run
            // onAnimationEnd and make the view INVISIBLE immediately after it is shown.
            anim.setAnimationListener(null);
            anim.cancel();
        }
        setVisibility(VISIBLE);
    }

    public void scheduleHide() {
        // The pending hide is removed first, so repeated calls restart the countdown instead of
        // stacking hides. A new delay from setHideDelay applies only to later calls.
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, mHideDelay);
    }

    public int getHideDelay() {
        return mHideDelay;
    }

    public void setHideDelay(int hideDelay) {
        this.mHideDelay = hideDelay;
    }
}
