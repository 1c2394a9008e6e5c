// Stand-in for the LocalizationActivity library (which no registry serves), written for this app's calls.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;

import com.akexorcist.localizationactivity.core.LanguageSetting;

import java.util.Locale;

/** An activity shown in the stored locale; setLanguage stores a new one and recreates the activity in it. */
public class LocalizationActivity extends AppCompatActivity {
    private boolean recreating;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageSetting.wrap(newBase));
    }

    /** The stored locale, or the one the activity's resources use while none was chosen. */
    public Locale getCurrentLanguage() {
        Locale locale = LanguageSetting.getLocale(this);
        return locale != null ? locale : ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
    }

    public void setLanguage(String language) {
        Locale locale = new Locale(language);
        if (locale.equals(LanguageSetting.getLocale(this))) {
            return;
        }
        LanguageSetting.setLocale(this, locale);
        recreate();
    }

    /** One rebuild per activity instance: a second request before it happens is the same rebuild. */
    @Override
    public void recreate() {
        if (recreating) {
            return;
        }
        recreating = true;
        super.recreate();
    }
}
