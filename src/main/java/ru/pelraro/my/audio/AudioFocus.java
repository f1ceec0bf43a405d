package ru.pelraro.my.audio;

/**
 * Declared from least to most focus, so ordinal order matches focus strength.
 */
public enum AudioFocus {
    NoFocusNoDuck,    // we don't have audio focus, and can't duck
    NoFocusCanDuck,   // we don't have focus, but can play at a low volume
    // ("ducking")
    Focused           // we have full audio focus
}
