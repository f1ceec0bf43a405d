/*
 * Shows and hides the player's bottom, top-background, right and center bars with view animations
 * loaded from resources. Each public method passes a fixed cache key and an animation resource to
 * show or hide. Those load the Animation once per key into a SparseArray and reuse it on later
 * calls. Because the disappear listener is bound when the animation is first loaded, each hide key
 * is tied to the first view passed for it.
 */
package ru.pelraro.my.video;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.pelraro.my.R;
import ru.pelraro.my.util.SimpleAnimationListener;

public class PlayerAnimationManager {
	/**
	 * Cache keys for mAnimations; every bar has separate appear and disappear slots, so the two
	 * never share an Animation instance.
	 */
	private static final int ANIM_BOTTOM_BAR_APPEAR = 0;
	private static final int ANIM_BOTTOM_BAR_DISAPPEAR = 1;
	private static final int ANIM_TOP_BAR_BG_APPEAR = 2;
	private static final int ANIM_TOP_BAR_BG_DISAPPEAR = 3;
	private static final int ANIM_RIGHT_BAR_APPEAR = 4;
	private static final int ANIM_RIGHT_BAR_DISAPPEAR = 5;
	private static final int ANIM_CENTER_BAR_APPEAR = 6;
	private static final int ANIM_CENTER_BAR_DISAPPEAR = 7;

	/**
	 * Cache of loaded animations by key; it lives as long as the manager, so later calls skip the
	 * resource load.
	 */
	private SparseArray<Animation> mAnimations = new SparseArray<Animation>();

	private void show(final Context context, final View view, final int animation, final int animationId) {
		Animation appear = mAnimations.get(animation);
		if (appear == null) {
			appear = AnimationUtils.loadAnimation(context, animationId);
			mAnimations.put(animation, appear);
		}

		// Visibility is set right after the animation starts, so the view is shown for the whole
		// appear animation.
		view.startAnimation(appear);
		view.setVisibility(View.VISIBLE);
	}

	private void hide(final Context context, final View view, final int animation, final int animationId) {
		Animation disappear = mAnimations.get(animation);
		if (disappear == null) {
			disappear = AnimationUtils.loadAnimation(context, animationId);
			// The GONE listener captures the view from this first call; later calls with the same
			// key reuse it, so the view hidden at the end is always that first one.
			disappear.setAnimationListener(new SimpleAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			mAnimations.put(animation, disappear);
		}
		// The view stays visible while the animation runs and becomes GONE only in onAnimationEnd.
		view.startAnimation(disappear);
	}

	public void showBottomBar(final Context context, final View bar) {
		show(context, bar, ANIM_BOTTOM_BAR_APPEAR, R.anim.vp_bottom_bar_appear);
	}

	public void hideBottomBar(final Context context, final View bar) {
		hide(context, bar, ANIM_BOTTOM_BAR_DISAPPEAR, R.anim.vp_bottom_bar_disappear);
	}

	public void showTopBarBg(final Context context, final View bg) {
		show(context, bg, ANIM_TOP_BAR_BG_APPEAR, R.anim.vp_top_bar_appear);
	}

	public void hideTopBarBg(final Context context, final View bg) {
		hide(context, bg, ANIM_TOP_BAR_BG_DISAPPEAR, R.anim.vp_top_bar_disappear);
	}

	public void showRightBar(final Context context, final View bar) {
		show(context, bar, ANIM_RIGHT_BAR_APPEAR, R.anim.vp_right_bar_appear);
	}

	public void hideRightBar(final Context context, final View bar) {
		hide(context, bar, ANIM_RIGHT_BAR_DISAPPEAR, R.anim.vp_right_bar_disappear);
	}

	public void showCenterBar(final Context context, final View bar) {
		show(context, bar, ANIM_CENTER_BAR_APPEAR, R.anim.vp_center_bar_appear);
	}

	public void hideCenterBar(final Context context, final View bar) {
		hide(context, bar, ANIM_CENTER_BAR_DISAPPEAR, R.anim.vp_center_bar_disappear);
	}
}
