/*
 * Callback for playback state changes, receiving the playlist id, track and new state.
 */
package ru.pelraro.my.audio;

import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.service.MusicService;

public interface MusicListener {
    void onStateChanged(String playlistId, MusicTrack track, MusicService.State state);
}
