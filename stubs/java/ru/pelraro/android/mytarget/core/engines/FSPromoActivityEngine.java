// Stand-in for the full-screen ad screen engine of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.engines; not here). Written for this project from its only
// caller (FSPromoView), which uses nothing of it but its play-video callback; the engine itself is
// not rebuilt.
package ru.pelraro.android.mytarget.core.engines;

public final class FSPromoActivityEngine {

    private FSPromoActivityEngine() {
    }

    public interface PlayVideoListener {
        void playVideo(boolean byUser);
    }
}
