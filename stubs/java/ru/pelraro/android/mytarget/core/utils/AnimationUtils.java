// Stand-in for the animation helper of the maker's ad SDK (ru.pelraro.android.mytarget.core.utils;
// not here). Written for this project from its callers (FSPromoView, FSVideoView): a view grows
// from a tenth of its size to its full size about its centre.
package ru.pelraro.android.mytarget.core.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public final class AnimationUtils {

    private AnimationUtils() {
    }

    public static void scaleFromLittle(View view) {
        ScaleAnimation animation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }
}
