package ru.pelraro.my.ui.emoji;

import ru.pelraro.my.remote.model.Smile;

/**
 * Keyboard page of nature: the sun and the kitty.
 */
public final class Nature {

    public static final Smile[] DATA = {
            Smile.getSmileByDescriptor(":msmile:sun:"),
            Smile.getSmileByDescriptor(":msmile:kitty:")
    };

    private Nature() {
    }
}
