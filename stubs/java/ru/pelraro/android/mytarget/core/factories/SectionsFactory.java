// Stand-in for the section factory of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.factories; not here). Written for this project from its
// callers (RBParserMain, VASTParser): a new, empty section of the kind the name stands for, or
// null for a name that is no section.
package ru.pelraro.android.mytarget.core.factories;

import ru.pelraro.android.mytarget.core.enums.Sections;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.android.mytarget.core.models.sections.FullscreenSection;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.Section;

public final class SectionsFactory {

    private SectionsFactory() {
    }

    public static Section getSection(String name, int index) {
        String type = Sections.getSectionType(name);
        if (Sections.APPWALL.equals(type)) {
            return new AppwallSection(name, index);
        }
        if (Sections.FULLSCREEN.equals(type)) {
            return new FullscreenSection(name, index);
        }
        if (Sections.INSTREAM.equals(type)) {
            return new InstreamAdSection(name, index);
        }
        return null;
    }
}
