/*
 * Callbacks from a video player: playback time in milliseconds, loading percent, error and info
 * codes, state changes with the clip, and video size.
 */
package ru.pelraro.my.video;

import ru.pelraro.my.remote.model.VideoClip;

public interface VideoListener {
	public void onTimeProgressChanged(int milliseconds);

	public void onLoadingProgressChanged(int percent);

	public void onVideoError(int what, int extra);

	public void onVideoInfo(int what, int extra);

	public void onVideoStateChanged(VideoState state, VideoClip videoClip);

	public void onVideoSizeChanged(int width, int height);
}
