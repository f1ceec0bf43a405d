package ru.pelraro.my.ui.emoji;

import ru.pelraro.my.remote.model.Smile;

/**
 * Keyboard page of things: the gift.
 */
public final class Objects {

    public static final Smile[] DATA = {
            Smile.getSmileByDescriptor(":msmile:gift:")
    };

    private Objects() {
    }
}
