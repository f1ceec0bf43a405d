// Stand-in for the video settings of a section of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models; not here). Written for this project from its callers
// (VASTParser, RBParserCommonObjects). Settings are not read in this build (see RBParserSettings),
// so a video may not be closed before its end.
package ru.pelraro.android.mytarget.core.models;

public class VideoParams {

    private boolean allowClose;
    private float allowCloseDelay;

    public boolean isAllowClose() {
        return allowClose;
    }

    public float getAllowCloseDelay() {
        return allowCloseDelay;
    }
}
