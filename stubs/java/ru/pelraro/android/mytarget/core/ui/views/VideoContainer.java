// Stand-in for the video player of the maker's ad SDK (ru.pelraro.android.mytarget.core.ui.views;
// not here). Written for this project from its caller (FSVideoView). Ad videos are not played in
// this build (they would come from an outside host): a play request is logged and the container
// stays black and stopped; pause and resume only change its state.
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.widget.FrameLayout;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.models.MediaFile;

public class VideoContainer extends FrameLayout {

    /** Callbacks of the player; this stand-in never plays, so it calls none. */
    public abstract static class VideoListener {
    }

    private VideoListener videoListener;
    private long checkProgressTime;
    private boolean playing;
    private boolean paused;

    public VideoContainer(Context context) {
        super(context);
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setCheckProgressTime(long checkProgressTime) {
        this.checkProgressTime = checkProgressTime;
    }

    public void play(MediaFile mediaFile) {
        Tracer.d("video not played: " + mediaFile.getUrl());
    }

    public void play(String localPath) {
        Tracer.d("video not played: " + localPath);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        playing = false;
        paused = false;
        videoListener = null;
    }
}
