/*
 * Lists the faces page of the smile keyboard as a fixed array of Smile entries, each looked up by
 * its descriptor when the class is first loaded. A SmileGridView given this array copies it into
 * its adapter in order, so the order here is the order of the icons in the grid.
 */
package ru.pelraro.my.ui.emoji;

import ru.pelraro.my.remote.model.Smile;

/**
 * Keyboard page of faces.
 */
public final class People {

    /**
     * The 17 descriptors are resolved once, during class initialisation, not on each use of the
     * page.
     */
    public static final Smile[] DATA = {
            Smile.getSmileByDescriptor(":msmile:smiley:"),
            Smile.getSmileByDescriptor(":msmile:laugh:"),
            Smile.getSmileByDescriptor(":msmile:grin:"),
            Smile.getSmileByDescriptor(":msmile:winking:"),
            Smile.getSmileByDescriptor(":msmile:tongue:"),
            Smile.getSmileByDescriptor(":msmile:cool:"),
            Smile.getSmileByDescriptor(":msmile:blushed:"),
            Smile.getSmileByDescriptor(":msmile:surprised:"),
            Smile.getSmileByDescriptor(":msmile:sad:"),
            Smile.getSmileByDescriptor(":msmile:crying:"),
            Smile.getSmileByDescriptor(":msmile:angry:"),
            Smile.getSmileByDescriptor(":msmile:sealed:"),
            Smile.getSmileByDescriptor(":msmile:sleepy:"),
            Smile.getSmileByDescriptor(":msmile:facepalm:"),
            Smile.getSmileByDescriptor(":msmile:wait:"),
            Smile.getSmileByDescriptor(":msmile:ill:"),
            Smile.getSmileByDescriptor(":msmile:puking:")
    };

    /**
     * Only the static array is meant to be used, so no instances are made.
     */
    private People() {
    }
}
