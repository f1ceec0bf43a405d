/*
 * Handles swipe actions on music rows where removing a track also dismisses its row. Opening a row
 * shows the add or remove icon. Clicking an added track slides the row off to the left, then
 * shrinks its height to zero, and only then removes it from the adapter, finishes the
 * pull-to-refresh and re-enables swipes, which stay off throughout. Adding asks the track action
 * listener and keeps the row.
 */
package ru.pelraro.my.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.MusicTrack;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class DismissMusicSwipeListener extends OnMusicSwipeListener {
	/**
	 * Length in milliseconds of each of the two dismiss phases, so a removal animates for 400 ms
	 * in total.
	 */
	protected static final long DURATION = 200;
	private static final String PROPERTY_HEIGHT = "height";
	private static final String PROPERTY_X = "x";
	private PullToRefreshLayout mPtrLayout;
	private SwipeTouchListener mSwipeListener;

	public DismissMusicSwipeListener(PullToRefreshLayout ptrLayout, SwipeTouchListener swipeListener, MusicAdapter adapter) {
		super(adapter);
		mPtrLayout = ptrLayout;
		mSwipeListener = swipeListener;
	}

	@Override
	public void onSwipeOpen(View linkedView, int position) {
		MusicTrack track = mAdapter.getItem(position);

		if (track != null) {
			if (track.isAdded) {
				((ImageView) linkedView).setImageResource(R.drawable.btn_music_remove);
			} else {
				((ImageView) linkedView).setImageResource(R.drawable.btn_music_add);
			}
		}
	}

	@Override
	public void onBackViewClick(View linkedView, final int position) {
		if (!(linkedView instanceof ImageView)) {
			return;
		}

		ImageView view = (ImageView) linkedView;
		final MusicTrack track = mAdapter.getItem(position);

		if (track.isAdded) {
			final ViewGroup parent = (ViewGroup) linkedView.getParent();

			ObjectAnimator animator = ObjectAnimator.ofFloat(parent, PROPERTY_X, -parent.getWidth());
			animator.setDuration(DURATION);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// Each frame copies the animated height into the parent's layout params and
					// reapplies them, which is what collapses the row in its list.
					ObjectAnimator animatorh = ObjectAnimator.ofInt(parent, PROPERTY_HEIGHT, 0);
					animatorh.setDuration(DURATION);
					animatorh.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator arg0) {
							int height = (Integer) arg0.getAnimatedValue();
							ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
							layoutParams.height = height;
							parent.setLayoutParams(layoutParams);
							// Cleanup waits for the last frame, at fraction 1, so the adapter item
							// is removed only after the row has fully collapsed.
							if (arg0.getAnimatedFraction() == 1) {
								mAdapter.removeTrack(position);
								mPtrLayout.setRefreshComplete();
								mSwipeListener.enableSwipes(true);
							}
						}
					});
					animatorh.setInterpolator(new AccelerateInterpolator());
					animatorh.start();
				}
			});
			// Swipes are turned off before the slide starts and back on only in the final height
			// frame.
			mSwipeListener.enableSwipes(false);
			animator.start();

			// The listener hears of the removal at once, not when the animation ends.
			if (mTrackActionListener != null) {
				mTrackActionListener.onRemoveTrack(track);
			}

		} else {
			if (mTrackActionListener != null && mTrackActionListener.onAddTrack(track)) {
				view.setImageResource(R.drawable.btn_music_remove);
			} else {
				// A refused add returns before the flag flip below, so the track keeps isAdded
				// false.
				return;
			}
		}

		// Both branches end here: a removal turns the flag off and an accepted add turns it on.
		track.isAdded = !track.isAdded;
		MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
		if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
			currentTrack.isAdded = track.isAdded;
		}
	}

	@Override
	public void onSwipeClose(int position) {
		// nop
	}

}
