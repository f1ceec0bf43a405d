// Stand-in for com.my.android.adman.resources.ShowcaseResources (an ads SDK, not served by any
// registry here). Written for this project from its caller, the service SDK's MRGSAdman: keeps the
// title of the showcase screen.
package com.my.android.adman.resources;

public final class ShowcaseResources {

    private static String title;

    private ShowcaseResources() {
    }

    public static void setTitle(String newTitle) {
        title = newTitle;
    }
}
