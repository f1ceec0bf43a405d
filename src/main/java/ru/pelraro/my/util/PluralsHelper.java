/*
 * Holds one shared PluralResources built from a Context's resources. init must run before
 * getPluralResources, which throws IllegalStateException while none exists.
 */
package ru.pelraro.my.util;

import android.content.Context;

import com.seppius.i18n.plurals.PluralResources;

public class PluralsHelper {
    private PluralsHelper() {
    }

    public static PluralsHelper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // If construction fails, the trace is printed and the field stays null, so later
        // getPluralResources calls throw.
        try {
            mPluralResources = new PluralResources(context.getResources());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public PluralResources getPluralResources() {
        if (mPluralResources == null) {
            throw new IllegalStateException(ERROR_NOT_INITIALIZED);
        }

        return mPluralResources;
    }

    private static final String ERROR_NOT_INITIALIZED = "You should initialize PluralsHelper before using it.";
    private final static PluralsHelper sInstance = new PluralsHelper();
    private PluralResources mPluralResources;
}
