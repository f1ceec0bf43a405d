/*
 * Ties a SurfaceView's surface lifecycle to a MediaPlayer. createView registers this object as the
 * holder's callback, and mSurfaceReady records whether the surface exists, so attachTo and the
 * surface callbacks may come in either order and the player is bound only while the surface lives.
 * Each callback updates the player before telling the listener, and a player found to be released
 * is dropped.
 */
package ru.pelraro.my.video.display;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import ru.pelraro.my.util.DebugLog;

/**
 * A SurfaceView display. A player attached before the surface exists gets it in surfaceCreated;
 * when the surface goes, the player is detached from it.
 */
public class SurfaceDisplay extends AbsDisplay implements SurfaceHolder.Callback {
    private static final String TAG = SurfaceDisplay.class.getSimpleName();

    private SurfaceHolder mHolder;
    /**
     * True from surfaceCreated until surfaceDestroyed; attachTo reads it to decide whether
     * mHolder's surface can be handed over at once.
     */
    private boolean mSurfaceReady;
    private MediaPlayer mPlayer;

    @Override
    protected View createView(Context context) {
        SurfaceView view = new SurfaceView(context);
        mHolder = view.getHolder();
        mHolder.addCallback(this);
        return view;
    }

    @Override
    public void attachTo(MediaPlayer player) {
        mPlayer = player;
        if (mSurfaceReady) {
            setPlayerDisplay(mHolder);
        }
    }

    /**
     * Shared by attachTo, surfaceCreated and surfaceDestroyed; a null holder detaches the player
     * and stops keeping the screen on while it plays.
     */
    private void setPlayerDisplay(SurfaceHolder holder) {
        if (mPlayer == null) {
            return;
        }
        try {
            mPlayer.setDisplay(holder);
            mPlayer.setScreenOnWhilePlaying(holder != null);
        } catch (IllegalStateException e) {
            // The player was released meanwhile.
            DebugLog.e(TAG, "Player is gone", e);
            // With the player dropped, later surface callbacks return early instead of hitting the
            // same exception.
            mPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        setPlayerDisplay(holder);
        if (mListener != null) {
            mListener.onDisplayCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mListener != null) {
            mListener.onDisplayChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        setPlayerDisplay(null);
        if (mListener != null) {
            mListener.onDisplayDestroyed();
        }
    }
}
