// Stand-in for the video slot names of the maker's ad SDK (ru.pelraro.android.mytarget.core.enums;
// not here). Written for this project from its caller (VASTParser), which needs the default slot.
package ru.pelraro.android.mytarget.core.enums;

public enum VideoSectionNames {
    PREROLL("preroll");

    private final String value;

    VideoSectionNames(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
