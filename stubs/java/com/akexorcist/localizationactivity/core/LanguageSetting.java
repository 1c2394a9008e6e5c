// Stand-in for the LocalizationActivity library (which no registry serves), written for this app's calls.
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The chosen locale, kept in SharedPreferences, and contexts that use it. Shared by the activity and the application delegate. */
public final class LanguageSetting {
    private static final String PREFERENCES = "localization_activity";
    private static final String KEY_LANGUAGE = "language";

    private LanguageSetting() {
    }

    /** The stored locale, or null while none was chosen. */
    public static Locale getLocale(Context context) {
        String tag = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    public static void setLocale(Context context, Locale locale) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, locale.toLanguageTag()).commit();
    }

    /** The base context itself while no locale is stored; otherwise a context whose resources use the stored locale. */
    public static Context wrap(Context base) {
        Locale locale = getLocale(base);
        if (locale == null) {
            return base;
        }
        return base.createConfigurationContext(withLocale(base.getResources().getConfiguration(), locale));
    }

    static Configuration withLocale(Configuration from, Locale locale) {
        Configuration configuration = new Configuration(from);
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return configuration;
    }
}
