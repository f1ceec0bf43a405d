/*
 * Listens for the platform's audio-becoming-noisy broadcast, sent when audio output is about to
 * move back to the speaker such as when headphones are disconnected, and passes it on to a
 * callback. Registration goes through the given Context, so it must be unregistered from that same
 * Context.
 */
package ru.pelraro.my.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class NoiseReceiver extends BroadcastReceiver {

    // Callback to receive information about noise that happened in audio routing
    public interface Callback {
        public void onNoise();
    }

    private Callback mCallback;

    public NoiseReceiver(Callback callback) {
        mCallback = callback;
    }

    public static void register(Context context, NoiseReceiver noiseReceiver) {
        context.registerReceiver(noiseReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public static void unregister(Context context, NoiseReceiver noiseReceiver) {
        context.unregisterReceiver(noiseReceiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // A null callback makes the broadcast a no-op.
            if (mCallback != null) mCallback.onNoise();
        }
    }
}
