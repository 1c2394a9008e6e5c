// Stand-in for the LocalizationActivity library (which no registry serves), written for this app's calls.
package com.akexorcist.localizationactivity.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Applies the locale chosen through LocalizationActivity to the application's contexts. */
public class LocalizationApplicationDelegate {
    private Context wrappedSource;
    private Locale wrappedLocale;
    private Context wrapped;

    public LocalizationApplicationDelegate(Application application) {
    }

    public Context attachBaseContext(Context base) {
        return LanguageSetting.wrap(base);
    }

    /** A configuration change resets the application's resources to the system locale: put the stored one back. */
    public void onConfigurationChanged(Context context) {
        Locale locale = LanguageSetting.getLocale(context);
        if (locale != null) {
            Resources resources = context.getResources();
            resources.updateConfiguration(LanguageSetting.withLocale(resources.getConfiguration(), locale), resources.getDisplayMetrics());
        }
    }

    public Context getApplicationContext(Context applicationContext) {
        Locale locale = LanguageSetting.getLocale(applicationContext);
        if (locale == null) {
            return applicationContext;
        }
        if (applicationContext != wrappedSource || !locale.equals(wrappedLocale)) {
            wrapped = LanguageSetting.wrap(applicationContext);
            wrappedSource = applicationContext;
            wrappedLocale = locale;
        }
        return wrapped;
    }
}
