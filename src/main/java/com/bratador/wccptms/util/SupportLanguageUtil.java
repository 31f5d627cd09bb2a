package com.bratador.wccptms.util;

import java.util.Locale;

/**
 * The languages the app has texts for: English, Chinese and Korean.
 */
public class SupportLanguageUtil {
    /** The Locale of a supported language code; English for any other code, null included. */
    public static Locale getSupportLanguage(String language) {
        // The whole code must match the bare language: "zh" gives Chinese, but "zh-CN" falls back
        // to English.
        if (Locale.CHINESE.getLanguage().equals(language)) return Locale.CHINESE;
        if (Locale.KOREAN.getLanguage().equals(language)) return Locale.KOREAN;
        return Locale.ENGLISH;
    }
}
