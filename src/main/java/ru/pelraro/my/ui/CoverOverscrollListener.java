/*
 * Turns overscroll events from OverscrollListView into motion of two views: a cover moved by
 * translationY and a header moved by its RelativeLayout top margin. A drag shifts both through a
 * damping curve, a release animates both back to 0, and a fling throws both by an amount from the
 * velocity before pulling them back. Each handler first cancels the animators kept in
 * mActiveAnimations, so a new gesture stops earlier motion. The header must carry
 * RelativeLayout.LayoutParams, or the casts throw.
 */
package ru.pelraro.my.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CoverOverscrollListener implements OverscrollListView.OnOverScrollListener {
    public static final int VELOCITY_COEFF = 80;
    public static final int VELOCITY_COEFF_COVER = 100;

    /**
     * The cover receives 80% of each drag delta, while the header receives all of it, so the cover
     * moves more slowly.
     */
    public static final float COVER_VIEW_FRICTION = 0.8F;
    public static final String TRANSLATION_Y = "translationY";
    public static final long DURATION_LONG = 300L;

    // top cover view
    private View coverView;

    // bottom list header with anketa info
    private View anketaHeader;

    /**
     * Animators are added when started and removed only by clearAnimations, so entries that have
     * finished stay here until the next gesture.
     */
    private List<Animator> mActiveAnimations = new ArrayList<Animator>();

    public CoverOverscrollListener(final View cover, final View anketaHeader) {
        this.coverView = cover;
        this.anketaHeader = anketaHeader;
    }

    /**
     * Up to 20 the delta is added as is; above 20 it is scaled by ln(number)/10. Example: number
     * 10 with delta 5 gives 15, and number 100 with delta 5 gives (int)(100 + 0.5 * 4.605) = 102.
     * Results are truncated to int.
     */
    private int soften(final float number, final float delta) {
        if (number <= 20) {
            return (int) (number + delta);
        } else {
            return (int) (number + delta / 10 * Math.log(number));
        }
    }

    @Override
    public void onOverScroll(final int delta) {
        // A drag cancels any release or fling animation, so the finger takes over from the current
        // position.
        clearAnimations();
        final float translationY = coverView.getTranslationY();
        coverView.setTranslationY(soften(translationY, delta * COVER_VIEW_FRICTION));
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anketaHeader.getLayoutParams();
        layoutParams.topMargin = soften(layoutParams.topMargin, delta);
        anketaHeader.setLayoutParams(layoutParams);
    }

    private void clearAnimations() {
        for (final Animator animator : mActiveAnimations) {
            animator.cancel();
        }
        mActiveAnimations.clear();
    }

    @Override
    public void onOverScrollReleased() {
        clearAnimations();

        // Both views animate back to 0 over 300 ms from wherever the drag left them.
        moveListTo(0F, new AccelerateDecelerateInterpolator());
        moveCoverTo(0F, new AccelerateDecelerateInterpolator());
    }

    private void moveCoverTo(final float areaTo, final Interpolator interpolator) {
        final Animator animCover = ObjectAnimator.ofFloat(coverView, TRANSLATION_Y, areaTo);
        animCover.setDuration(DURATION_LONG);
        animCover.setInterpolator(interpolator);
        animCover.start();
        mActiveAnimations.add(animCover);
    }

    private void moveListTo(final float areaTo, final Interpolator interpolator) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anketaHeader.getLayoutParams();
        // The animation starts from the header's current margin, and LayoutParams are re-read on
        // every frame before being set again.
        final Animator animList = ValueAnimator.ofFloat(layoutParams.topMargin, areaTo);
        animList.setDuration(DURATION_LONG);
        animList.setInterpolator(interpolator);
        ((ValueAnimator) animList).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anketaHeader.getLayoutParams();
                layoutParams.topMargin = ((Float) animation.getAnimatedValue()).intValue();
                anketaHeader.setLayoutParams(layoutParams);
            }
        });
        animList.start();
        mActiveAnimations.add(animList);
    }

    @Override
    public void onOverFling(final int velocityY) {
        clearAnimations();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anketaHeader.getLayoutParams();
        // Integer division by VELOCITY_COEFF: a velocityY of 800 or 850 both move the target 10 px
        // above the current margin, and a negative velocity moves it down.
        final float areaTo = layoutParams.topMargin - velocityY / VELOCITY_COEFF;

        final Animator animList = ValueAnimator.ofFloat(layoutParams.topMargin, areaTo);
        animList.setDuration(DURATION_LONG);
        animList.setInterpolator(new DecelerateInterpolator());
        ((ValueAnimator) animList).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // On the frame where the fraction reaches 1, the final value is not applied. A
                // return to 0 starts from the last margin that was set, and that return animator
                // is also registered in mActiveAnimations.
                if (animation.getAnimatedFraction() == 1f) {
                    moveListTo(0, new AccelerateInterpolator());
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) anketaHeader.getLayoutParams();
                    layoutParams.topMargin = ((Float) animation.getAnimatedValue()).intValue();
                    anketaHeader.setLayoutParams(layoutParams);
                }
            }
        });
        animList.start();
        mActiveAnimations.add(animList);

        // The cover uses a divisor of 100 instead of 80, so an 800 velocity moves it 8 px compared
        // with 10 px for the header. It is then sent back to 0 the same way.
        final float areaCoverTo = coverView.getTranslationY() - velocityY / VELOCITY_COEFF_COVER;
        final ObjectAnimator animCover = ObjectAnimator.ofFloat(coverView, TRANSLATION_Y, areaCoverTo);
        animCover.setDuration(DURATION_LONG);
        animCover.setInterpolator(new DecelerateInterpolator());
        animCover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (animation.getAnimatedFraction() == 1f) {
                    moveCoverTo(0, new AccelerateInterpolator());
                }
            }
        });
        animCover.start();
        mActiveAnimations.add(animCover);
    }
}
