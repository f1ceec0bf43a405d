package ru.pelraro.my.video.display;

/**
 * Makes the display for the video player.
 */
public class DisplayFactory {

    private DisplayFactory() {
    }

    /**
     * A new display each call; it is bound to a view by buildView.
     */
    public static AbsDisplay getDisplay() {
        return new SurfaceDisplay();
    }
}
