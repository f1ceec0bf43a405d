// Stand-in for one video slot (preroll and the like) of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.sections; not here). Written for this project from its
// callers (VASTParser, RBParserCommonObjects): its video banners in order, its statistics links and
// its video settings.
package ru.pelraro.android.mytarget.core.models.sections;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.core.models.Stat;
import ru.pelraro.android.mytarget.core.models.VideoParams;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;

public class VideoAdSection extends Section {

    private final VideoParams videoParams = new VideoParams();
    private final ArrayList<Stat> stats = new ArrayList<Stat>();

    public VideoAdSection(String name, int index) {
        super(name, index);
    }

    public VideoParams getVideoParams() {
        return videoParams;
    }

    public void addStat(Stat stat) {
        stats.add(stat);
    }

    /** Puts the banner at the index, or at the end when the index lies past it. */
    public void addBanner(int index, VideoBanner banner) {
        banners.add(Math.max(0, Math.min(index, banners.size())), banner);
    }
}
