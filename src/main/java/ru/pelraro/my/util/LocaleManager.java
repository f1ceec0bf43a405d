package ru.pelraro.my.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;

/**
 * The app's interface language. Index i is the i-th entry of R.array.prefs_languages (the names)
 * and of R.array.prefs_language_codes (the locale codes). Until the user picks one, the system
 * language is used if the app has it, English otherwise.
 */
public final class LocaleManager {

    private LocaleManager() {
    }

    private static String[] getLanguageCodes(Resources res) {
        return res.getStringArray(R.array.prefs_language_codes);
    }

    /**
     * The index of the current language; always a valid index, never negative.
     */
    public static int getLanguageIndex() {
        Resources res = MyWorldApp.getInstance().getResources();
        String[] codes = getLanguageCodes(res);
        int index = PrefUtils.getLanguageIndex();
        if (index >= 0 && index < codes.length) {
            return index;
        }
        // The system configuration keeps the device language even after setLocale.
        String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(systemLanguage)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The name of the language the user picked, or null while none was picked.
     */
    public static String getLanguage() {
        int index = PrefUtils.getLanguageIndex();
        String[] names = MyWorldApp.getInstance().getResources().getStringArray(R.array.prefs_languages);
        if (index >= 0 && index < names.length) {
            return names[index];
        }
        return null;
    }

    /**
     * Saves the picked language and switches the app's resources to it. Screens show it once
     * they are recreated.
     */
    public static void setLocale(int languageIndex) {
        Context context = MyWorldApp.getInstance();
        String[] codes = getLanguageCodes(context.getResources());
        if (languageIndex < 0 || languageIndex >= codes.length) {
            return;
        }
        PrefUtils.setLanguageIndex(languageIndex);
        applyLocale(context, codes[languageIndex]);
    }

    /**
     * Applies the language picked earlier, if any; the application calls it on start.
     */
    public static void applySavedLocale(Context context) {
        int index = PrefUtils.getLanguageIndex();
        String[] codes = getLanguageCodes(context.getResources());
        if (index >= 0 && index < codes.length) {
            applyLocale(context, codes[index]);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
