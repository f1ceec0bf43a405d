// Stand-in for the video helper of the maker's ad SDK (ru.pelraro.android.mytarget.core.utils;
// not here). Written for this project from its caller (FSVideoView): of the video files, the one
// whose height is nearest the wanted resolution (the first of equals).
package ru.pelraro.android.mytarget.core.utils;

import java.util.List;

import ru.pelraro.android.mytarget.core.models.MediaFile;

public final class VideoUtils {

    private VideoUtils() {
    }

    public static MediaFile chooseBestMediaFile(List<MediaFile> mediaFiles, int resolution) {
        MediaFile best = null;
        for (MediaFile file : mediaFiles) {
            if (best == null || Math.abs(file.getHeight() - resolution) < Math.abs(best.getHeight() - resolution)) {
                best = file;
            }
        }
        return best;
    }
}
