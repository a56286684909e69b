/*
 * Stores the chosen language code in a private preferences file and builds a Context whose
 * resources use that language. wrapContext reads the saved code, falling back to the device
 * language, and hands it to setLocale. setLocale saves the code again and then takes the API 24+
 * path or the legacy path. Activities pass their base context through wrapContext in
 * attachBaseContext, so resource lookups follow the saved choice.
 */
package com.elsatec.timetable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LanguageHelper {
    public static Context wrapContext(Context context) {
        String language = getSavedLanguage(context, Locale.getDefault().getLanguage());
        return setLocale(context, language);
    }

    /**
     * Returns defaultLanguage only while nothing has been saved; the file name and key must stay
     * identical to those in saveLanguage.
     */
    public static String getSavedLanguage(final Context context, final String defaultLanguage) {
        final SharedPreferences preferences = context.getSharedPreferences("Language.Preferences",
                Context.MODE_PRIVATE);
        return preferences.getString("Language.Helper.Selected.Language", defaultLanguage);
    }

    private static void saveLanguage(final Context context, final String language) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("Language.Preferences",
                Context.MODE_PRIVATE).edit();
        editor.putString("Language.Helper.Selected.Language", language);
        editor.apply();
    }

    public static Context setLocale(Context context, String language) {
        saveLanguage(context, language);
        // From API 24 a configuration holds a list of locales, so that path builds a one-entry
        // list and returns a new context. Older versions change the shared Resources in place and
        // return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return setLocaleApi24(context, language);
        }
        return setLocaleLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context setLocaleApi24(Context context, String language) {
        final Locale locale = new Locale(language);
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        final LocaleList localeList = new LocaleList(locale);
        // Also sets the process-wide default list, so code reading the default locale agrees with
        // the wrapped resources.
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        return context.createConfigurationContext(configuration);
    }

    private static Context setLocaleLegacy(Context context, final String language) {
        final Locale locale = new Locale(language);
        Locale.setDefault(locale);
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
