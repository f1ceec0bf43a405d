// Stand-in for the full-screen section of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.sections; not here). Written for this project from its
// callers (the rb parsers): its video settings.
package ru.pelraro.android.mytarget.core.models.sections;

import ru.pelraro.android.mytarget.core.models.VideoParams;

public class FullscreenSection extends Section {

    private final VideoParams videoParams = new VideoParams();

    public FullscreenSection(String name, int index) {
        super(name, index);
    }

    public VideoParams getVideoParams() {
        return videoParams;
    }
}
