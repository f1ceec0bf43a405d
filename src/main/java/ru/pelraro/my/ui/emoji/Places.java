package ru.pelraro.my.ui.emoji;

import ru.pelraro.my.remote.model.Smile;

/**
 * Keyboard page of places: heaven and hell, as the angel and the devil.
 */
public final class Places {

    public static final Smile[] DATA = {
            Smile.getSmileByDescriptor(":msmile:innocent:"),
            Smile.getSmileByDescriptor(":msmile:devil:")
    };

    private Places() {
    }
}
