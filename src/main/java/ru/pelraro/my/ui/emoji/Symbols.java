/*
 * Lists the love-symbols page of the smile keyboard: four Smile entries, looked up by descriptor
 * once, in grid order.
 */
package ru.pelraro.my.ui.emoji;

import ru.pelraro.my.remote.model.Smile;

/**
 * Keyboard page of love symbols.
 */
public final class Symbols {

    public static final Smile[] DATA = {
            Smile.getSmileByDescriptor(":msmile:heart:"),
            Smile.getSmileByDescriptor(":msmile:hearteyes:"),
            Smile.getSmileByDescriptor(":msmile:kissheart:"),
            Smile.getSmileByDescriptor(":msmile:hugs:")
    };

    private Symbols() {
    }
}
