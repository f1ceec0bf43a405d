/*
 * Animates a view's height open from 0 to a given pixel height, or closed from that height to 0,
 * over 150 ms with an accelerating curve. Each frame sets the layout params height and requests a
 * relayout.
 */
package ru.pelraro.my.video;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation {
	private static int DURATION = 150;

	private View mView;
	private int mHeight;

	public SlideAnimation(final View view, final int height) {
		mView = view;
		mHeight = height;
	}

	public void expand() {
		mView.setVisibility(View.VISIBLE);
		// The height is reset to 0 before the animation starts, so the view grows from nothing
		// even if it was last collapsed partway.
		mView.getLayoutParams().height = 0;

		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame switches to WRAP_CONTENT, so the view settles at its natural
				// size, which may differ from mHeight.
				if (interpolatedTime == 1) {
					mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				} else {
					mView.getLayoutParams().height = Math.round(mHeight * interpolatedTime);
				}
				mView.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				// Returning true tells the framework that this animation changes the view's
				// bounds.
				return true;
			}

		};
		animation.setDuration(DURATION);
		animation.setInterpolator(mView.getContext(), android.R.anim.accelerate_interpolator);
		mView.startAnimation(animation);
	}

	public void collapse() {
		Animation collapseAnimation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					// The final frame hides the view instead of resizing it. Earlier frames shrink
					// it linearly in interpolated time: with mHeight 200 at 0.25, the height is
					// 200 - 50 = 150.
					mView.setVisibility(View.GONE);

				} else {
					mView.getLayoutParams().height = mHeight - Math.round(mHeight * interpolatedTime);
					mView.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}

		};

		collapseAnimation.setDuration(DURATION);
		collapseAnimation.setInterpolator(mView.getContext(), android.R.anim.accelerate_interpolator);
		mView.startAnimation(collapseAnimation);
	}
}
