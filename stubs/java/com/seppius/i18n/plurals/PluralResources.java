// Stand-in for com.seppius.i18n.plurals.PluralResources (a plurals helper library, not served by
// any registry here). Written for this project from its callers: plural strings through the
// platform's Resources.getQuantityString, whose plural rules now cover Russian and the rest.
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {

    private final Resources mResources;

    public PluralResources(Resources resources) throws NoSuchMethodException {
        mResources = resources;
    }

    public String getQuantityString(int id, int quantity) {
        return mResources.getQuantityString(id, quantity);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return mResources.getQuantityString(id, quantity, formatArgs);
    }
}
