/*
 * Applies the side effects of a finished request, chosen by its request type, and hands back the
 * response object it was given, untouched. A successful link or unlink of a track sets the isAdded
 * flag on that track in the Playlist singleton. The same flag is set on the MusicManager's current
 * track when it has the same mid. Audio get and search requests go through methods with empty
 * bodies.
 */
package ru.pelraro.my.remote;

import android.content.Context;

import java.util.Map;

import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.RequestType;

public class DataProccessor {

    /**
     * Used only to reach the Playlist instance.
     */
    private Context mContext;

    public DataProccessor(Context context) {
        mContext = context;
    }

    /**
     * The returned object is always the same reference as data. The switch is run for its
     * shared-state updates alone.
     */
    public Object process(RequestType requestType, Map<String, String> initialParams, Object data) {
        Object processedData = data;
        switch (requestType) {
            case AUDIO_GET_FIRST:
            case AUDIO_GET_PREVIOUS:
                proccessAudioGet(initialParams, data);
                break;
            case AUDIO_SEARCH:
                proccessAudioSearch(initialParams, data);
                break;
            case AUDIO_LINK:
                processAudioLink(initialParams, data);
                break;
            case AUDIO_UNLINK:
                processAudioUnlink(initialParams, data);
                break;
        }
        return processedData;
    }

    /**
     * data is expected to be a Boolean, where true means the server removed the track. Unlike
     * link, the id is read from the "mids" parameter. The current track is matched by mid rather
     * than identity, so its flag is also cleared when it is a separate instance from the playlist
     * entry.
     */
    private void processAudioUnlink(Map<String, String> initialParams, Object data) {
        if (data != null && (Boolean)data) {
            //successfully deleted
            String mid = initialParams.get("mids");
            MusicTrack track = Playlist.getInstance(mContext).getTrack(mid);
            if (track != null) {
                track.isAdded = false;
                MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
                if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
                    currentTrack.isAdded = false;
                }
            }
        }
    }

    /**
     * This mirrors processAudioUnlink but reads the single "mid" parameter and sets isAdded to
     * true.
     */
    private void processAudioLink(Map<String, String> initialParams, Object data) {
        if (data != null && (Boolean)data) {
            //successfully added
            String mid = initialParams.get("mid");
            MusicTrack track = Playlist.getInstance(mContext).getTrack(mid);
            if (track != null) {
                track.isAdded = true;
                MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
                if (currentTrack != null && track.mid.equals(currentTrack.mid)) {
                    currentTrack.isAdded = true;
                }
            }
        }
    }

    private void proccessAudioSearch(Map<String, String> initialParams, Object data) {
    }

    private void proccessAudioGet(Map<String, String> initialParams, Object data) {
    }
}
