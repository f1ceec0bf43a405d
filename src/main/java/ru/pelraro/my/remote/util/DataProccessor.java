/*
 * Applies local side effects for finished audio requests and returns the response data unchanged.
 * Only link and unlink results change state: on a true result they set the added flag of the
 * matching playlist track. They also set it on the player's current track when that track's mid is
 * the same. The search and get branches do nothing.
 */
package ru.pelraro.my.remote.util;

import android.content.Context;

import java.util.Map;

import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.RequestType;

public class DataProccessor {
	
	private Context mContext;

	public DataProccessor(Context context) {
		mContext = context;
	}
	
	public Object process(RequestType requestType, Map<String, String> params, Object data) {
		switch (requestType) {
			case AUDIO_SEARCH:
				proccessAudioSearch(params, data);
				break;
			case AUDIO_GET_FIRST:
			case AUDIO_GET_PREVIOUS:
				proccessAudioGet(params, data);
				break;
			case AUDIO_LINK:
				processAudioLink(params, data);
				break;
			case AUDIO_UNLINK:
				processAudioUnlink(params, data);
				break;
			default:
				break;
		}
		return data;
	}

	private void processAudioUnlink(Map<String, String> params, Object data) {
		// data must be a Boolean when non-null, or the cast throws. A false or null result leaves
		// every track untouched.
		if(data != null && (boolean)data == true) {
			// The track id is read from the mids parameter here, while linking reads mid.
			final String mid = params.get("mids");
			MusicTrack track = Playlist.getInstance(mContext).getTrack(mid);
			if (track != null) {
				track.isAdded = false;
				final MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
				if (currentTrack != null) {
					// The player's current track gets the same flag when its mid matches, so both
					// lookups agree.
					if (track.mid.equals(currentTrack.mid)) {
						currentTrack.isAdded = false;
					}
				}
			}
		}
	}

	private void processAudioLink(Map<String, String> params, Object data) {
		if(data != null && (boolean)data == true) {
			final String mid = params.get("mid");
			MusicTrack track = Playlist.getInstance(mContext).getTrack(mid);
			if (track != null) {
				track.isAdded = true;
				final MusicTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
				if (currentTrack != null) {
					if (track.mid.equals(currentTrack.mid)) {
						currentTrack.isAdded = true;
					}
				}
			}
		}
	}

	private void proccessAudioGet(Map<String, String> params, Object data) {
	}

	private void proccessAudioSearch(Map<String, String> params, Object data) {
	}
}
