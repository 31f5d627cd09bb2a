/*
 * Stores the user's selected language in a private SharedPreferences file and returns it. When
 * none was saved, it falls back to an in-memory system locale, English by default, and then to
 * English. getInstance lazily creates one shared instance with double-checked locking over a
 * volatile field, so the context from the first call is the one used.
 */
package com.bratador.wccptms.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SPUtil {
    private static volatile SPUtil instance;
    private final SharedPreferences mSharedPreferences;
    private final String SP_NAME = "language_setting";
    private final String TAG_LANGUAGE = "language_select";
    private final String TAG_SYSTEM_LANGUAGE = "system_language";

    /**
     * Not persisted, so each new instance starts with English until setSystemCurrentLocal is
     * called.
     */
    private Locale systemCurrentLocal = Locale.ENGLISH;

    public SPUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void saveLanguage(String language) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TAG_LANGUAGE, language);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public String getSelectLanguage() {
        String language = mSharedPreferences.getString(TAG_LANGUAGE, null);
        if(language == null){
            Locale locale = getSystemCurrentLocal();
            if(null == locale){
                return Locale.ENGLISH.getLanguage();
            }else {
                return locale.getLanguage();
            }
        }
        return language;
    }

    public Locale getSystemCurrentLocal() {
        return systemCurrentLocal;
    }

    public void setSystemCurrentLocal(Locale currentLocal) {
        systemCurrentLocal = currentLocal;
    }

    public static SPUtil getInstance(Context context) {
        if (null == instance) {
            synchronized (SPUtil.class){
                if(null == instance){
                    instance = new SPUtil(context);
                }
            }
        }

        return instance;
    }

}
