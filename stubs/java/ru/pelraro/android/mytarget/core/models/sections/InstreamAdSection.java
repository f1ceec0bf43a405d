// Stand-in for the in-video section of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.sections; not here). Written for this project from its
// callers (VASTParser, the rb parsers): its video slots by name, made when first asked for, and
// the ads still to be loaded into them.
package ru.pelraro.android.mytarget.core.models.sections;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.android.mytarget.core.models.AdditionalData;

public class InstreamAdSection extends Section {

    private final Map<String, VideoAdSection> videoSections = new LinkedHashMap<String, VideoAdSection>();

    public InstreamAdSection(String name, int index) {
        super(name, index);
    }

    public void addAdditionalData(AdditionalData additionalData) {
        getAdditionalDatas().add(additionalData);
    }

    public VideoAdSection getVideoAdSectionByName(String name) {
        VideoAdSection section = videoSections.get(name);
        if (section == null) {
            section = new VideoAdSection(name, videoSections.size());
            videoSections.put(name, section);
        }
        return section;
    }
}
