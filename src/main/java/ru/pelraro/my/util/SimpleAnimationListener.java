package ru.pelraro.my.util;

import android.view.animation.Animation;

/**
 * Animation listener to extend when only some of the callbacks matter; the others do nothing.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
