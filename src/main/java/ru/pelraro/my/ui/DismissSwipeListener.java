/*
 * Swipe listener for a music list where the back-view button either adds a track or removes an
 * added one with a dismiss animation. Removal slides the row's parent left by its own width, then
 * animates its height to zero. On the last height frame it removes the item from the adapter,
 * marks the pull-to-refresh layout complete and re-enables swipes, which stay disabled while the
 * animation runs. onSwipeOpen sets the button icon from the track's added state.
 */
package ru.pelraro.my.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.MusicTrack;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * Wrapper class calling click methods of mTrackActionListener depending on action.
 * Removing an added track also animates its row out and removes it from the adapter.
 */
public class DismissSwipeListener extends OnSwipeListener {

    protected static final long DURATION = 200L;
    private static final String PROPERTY_HEIGHT = "height";
    private static final String PROPERTY_X = "x";

    /**
     * Used only to call setRefreshComplete once the dismiss animation has removed the row.
     */
    private PullToRefreshLayout mPtrLayout;
    private SwipeTouchListener mSwipeListener;

    public DismissSwipeListener(PullToRefreshLayout listView, SwipeTouchListener swipeTouchListener, MusicAdapter adapter) {
        super(adapter);
        mPtrLayout = listView;
        mSwipeListener = swipeTouchListener;
    }

    /**
     * position is final because the animation callback captures it; the adapter removes that index
     * when the animation ends, not a reference to the track.
     */
    @Override
    public void onBackViewClick(View v, final int position) {
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            MusicTrack track = mAdapter.getItem(position);
            if (track.isAdded) {
                // The button's parent is taken as the row, and both animations act on it, so the
                // button must sit directly inside the row view.
                final ViewGroup parent = (ViewGroup) v.getParent();
                // slide the row out to the left
                ObjectAnimator animation = ObjectAnimator.ofFloat(parent, PROPERTY_X, -parent.getWidth());
                animation.setDuration(DURATION);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator finishedAnimation) {
                        // collapse height and remove from adapter on last step
                        ObjectAnimator animation = ObjectAnimator.ofInt(parent, PROPERTY_HEIGHT, 0);
                        animation.setDuration(DURATION);
                        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                // ofInt animates an int property, so each animated value is an
                                // Integer, which is written straight into the row's layout height.
                                int val = (Integer) animator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                                layoutParams.height = val;
                                parent.setLayoutParams(layoutParams);
                                // Cleanup runs on the frame whose fraction reaches 1.0, so the
                                // adapter removal and the swipe re-enable wait until the row has
                                // fully collapsed.
                                if (animator.getAnimatedFraction() == 1.0f) {
                                    mAdapter.removeTrack(position);
                                    mPtrLayout.setRefreshComplete();
                                    mSwipeListener.enableSwipes(true);
                                }
                            }
                        });
                        animation.setInterpolator(new AccelerateInterpolator());
                        animation.start();
                    }
                });
                // Swipes are disabled before the animation starts so no other row is swiped while
                // this one animates; the final height frame turns them back on.
                mSwipeListener.enableSwipes(false);
                animation.start();

                // The listener hears of the removal at once, while the row is still animating, not
                // after the adapter has dropped it.
                if (mTrackActionListener != null) {
                    mTrackActionListener.onRemoveTrack(track);
                }
            } else {
                // If there is no listener or the add fails, the method returns early so the
                // isAdded toggle below is skipped and nothing changes.
                if (mTrackActionListener != null && mTrackActionListener.onAddTrack(track)) {
                    iv.setImageResource(R.drawable.btn_music_remove);
                } else {
                    return;
                }
            }
            // This line is reached only after a removal has started or an add has succeeded, so
            // flipping the flag gives false after a removal and true after an add.
            track.isAdded = !track.isAdded;
            MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
            // Mirrors the new flag onto the player's current track when it has the same mid, since
            // that may be a separate object.
            if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
                currentTrack.isAdded = track.isAdded;
            }
        }
    }

    @Override
    public void onSwipeOpen(View v, int position) {
        MusicTrack track = mAdapter.getItem(position);
        if (track != null) {
            if (track.isAdded) {
                ((ImageView)v).setImageResource(R.drawable.btn_music_remove);
            } else {
                ((ImageView)v).setImageResource(R.drawable.btn_music_add);
            }
        }
    }

    @Override
    public void onSwipeClose(int position) {

    }
}
