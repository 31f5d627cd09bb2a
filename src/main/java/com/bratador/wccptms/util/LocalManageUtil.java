package com.bratador.wccptms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language kept by SPUtil to a context.
 */
public class LocalManageUtil {
    /** Sets the context's resources to the chosen language and returns a context in it. */
    public static Context setLocal(Context context) {
        Locale locale = SupportLanguageUtil.getSupportLanguage(SPUtil.getInstance(context).getSelectLanguage());
        Resources resources = context.getResources();
        // A copy is made, so the current Configuration object is not changed in place.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // The passed context's resources change too, so texts loaded from it switch without using
        // the returned context.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    public static void saveSelectLanguage(Context context, String select) {
        SPUtil.getInstance(context).saveLanguage(select);
    }
}
