package ru.pelraro.my;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media decoder for tests: Robolectric's MediaPlayer plays nothing by itself, so a
 * data source is fetched from its URL (the replacement server) and, when that answers a WAV file,
 * the player prepares with the file's length; any other answer fails setDataSource as an unknown
 * source would. Video sizes are reported as a decoder would, once the player is prepared.
 */
final class MediaDevice {
	private static final List<MediaPlayer> sPlayers = new ArrayList<>();
	private static final List<String> sFetched = new ArrayList<>();

	private MediaDevice() {
	}

	static void install() {
		sPlayers.clear();
		sFetched.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(MediaDevice::fetch);
	}

	/** The URLs handed to players, in order. */
	static List<String> fetched() {
		return sFetched;
	}

	/** The player made last, or null. */
	static MediaPlayer lastPlayer() {
		return sPlayers.isEmpty() ? null : sPlayers.get(sPlayers.size() - 1);
	}

	static ShadowMediaPlayer.State state() {
		MediaPlayer player = lastPlayer();
		return player == null ? null : shadowOf(player).getState();
	}

	/**
	 * Reports what a decoder tells once the stream is read: the video size and that it is fully
	 * buffered (Robolectric's player tells neither).
	 */
	static void reportVideoSize(int width, int height) {
		MediaPlayer player = lastPlayer();
		MediaPlayer.OnBufferingUpdateListener buffering = listener(player, "mOnBufferingUpdateListener");
		if (buffering != null) {
			buffering.onBufferingUpdate(player, 100);
		}
		MediaPlayer.OnVideoSizeChangedListener size = listener(player, "mOnVideoSizeChangedListener");
		size.onVideoSizeChanged(player, width, height);
	}

	@SuppressWarnings("unchecked")
	private static <T> T listener(MediaPlayer player, String name) {
		try {
			Field field = MediaPlayer.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static ShadowMediaPlayer.MediaInfo fetch(DataSource source) {
		String url;
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			url = (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		sFetched.add(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				byte[] file = in.readAllBytes();
				if (connection.getResponseCode() != 200 || file.length < 44
						|| !new String(file, 0, 4, "US-ASCII").equals("RIFF")) {
					return null;
				}
				int byteRate = int32(file, 28);
				int dataSize = int32(file, 40);
				return new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000L / byteRate), 0);
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}

	private static int int32(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}
}
