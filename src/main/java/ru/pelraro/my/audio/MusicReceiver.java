/*
 * Turns hardware media-button broadcasts into commands for MusicService: each supported key press
 * starts the service with an intent whose action names the command, and the service handles it
 * from there. Intents with no action, other actions and other key codes are ignored.
 */
package ru.pelraro.my.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import ru.pelraro.my.service.MusicService;

public class MusicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent
                    .getExtras().get(Intent.EXTRA_KEY_EVENT);

            // Only the key-down half of each press is acted on, so one press sends one command
            // instead of two.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (event.getKeyCode()) {
                // The headset hook button and the play/pause key both send the toggle command, so
                // a single-button headset can start and pause playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_TOGGLE"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_PLAY"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_PAUSE"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_STOP"));
                    break;

                // Next and previous map to the forward and back commands.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_FORWARD"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    context.startService(new Intent(context, MusicService.class).setAction("ru.pelraro.my.action.MUSIC_BACK"));
                    break;
            }
        }
    }
}
