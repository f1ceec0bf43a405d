// Stand-in for the section names of the maker's ad SDK (ru.pelraro.android.mytarget.core.enums;
// not here). Written for this project from its callers (RBParserMain, VASTParser, SectionsFactory,
// AdmanBannersParser): the kind of section a name in an ad answer stands for, or null for a name
// that is no section.
package ru.pelraro.android.mytarget.core.enums;

public final class Sections {

    public static final String APPWALL = "appwall";
    public static final String SHOWCASE_APPS = "showcaseApps";
    public static final String FULLSCREEN = "fullscreen";
    public static final String INSTREAM = "instream";

    private Sections() {
    }

    public static String getSectionType(String name) {
        if (APPWALL.equals(name) || SHOWCASE_APPS.equals(name)) {
            return APPWALL;
        }
        if (FULLSCREEN.equals(name) || INSTREAM.equals(name)) {
            return name;
        }
        return null;
    }
}
