package ru.pelraro.my.video.display;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

/**
 * The surface a VideoPlayer draws into. buildView makes the view that goes into the player
 * layout; attachTo hands the surface to a MediaPlayer, now or as soon as the surface exists.
 */
public abstract class AbsDisplay {

    /**
     * Follows the surface's life; onDisplayDestroyed means playback must stop.
     */
    public interface DisplayListener {
        void onDisplayCreated();

        void onDisplayChanged();

        void onDisplaySizeChanged();

        void onDisplayDestroyed();
    }

    protected DisplayListener mListener;

    protected View mView;

    /**
     * Creates the display's view; the listener hears about its surface from then on.
     */
    public View buildView(Context context, DisplayListener listener) {
        mListener = listener;
        mView = createView(context);
        return mView;
    }

    protected abstract View createView(Context context);

    public abstract void attachTo(MediaPlayer player);

    /**
     * Sizes the view to the video's fitted size, in pixels.
     */
    public void setDisplaySize(int width, int height) {
        if (mView == null) {
            return;
        }
        android.view.ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params == null || params.width != width || params.height != height) {
            if (params == null) {
                params = new android.view.ViewGroup.LayoutParams(width, height);
            } else {
                params.width = width;
                params.height = height;
            }
            mView.setLayoutParams(params);
            if (mListener != null) {
                mListener.onDisplaySizeChanged();
            }
        }
    }
}
