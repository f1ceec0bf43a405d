/*
 * Callback for playback progress: elapsed and total seconds, and a secondary progress given as a
 * percent.
 */
package ru.pelraro.my.audio;

import ru.pelraro.my.remote.model.MusicTrack;

public interface MusicProgressListener {
    void onProgressChanged(String playlistId, MusicTrack track, int currentSeconds, int totalSeconds);
    void onSecondaryProgressChanged(String playlistId, MusicTrack track, int percent);
}
