/*
 * Holds process-wide static state: the application context, the settings and user JSON objects
 * kept in private files, app version and device details, the current language, and a map of
 * feature switches. Init must run first because it sets APP_CONTEXT, which the language and
 * settings-saving methods use. It then fills the version fields, the device id and both JSON
 * objects from disk, and applies the saved language. The file helpers read and write whole JSON
 * documents as UTF-8 and swallow I/O and parse errors, so a missing or corrupt file shows up only
 * as a null object.
 */
package com.bratador.wccptms.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bratador.libs.Updater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Config {
    public static final String SERVER_URL = "https://app-server.example:8080/api0/";
    public static final String PHOTO_URL = "https://app-server.example/StuPhoto/%s/%s.jpg?v=%s";
    public static final String PHOTO_URL_NEW = SERVER_URL + "monitor/img0/%s?token=%s";

    public static Context APP_CONTEXT;
    public static JSONObject Settings;
    public static JSONObject User;
    public static String APP_VERSION = "";
    public static String APP_VERCODE = "";
    public static String DEVICE_ID = "";
    public static String DEVICE_MODEL = Build.MODEL;
    public static String OS_VERSION = Integer.toString(Build.VERSION.SDK_INT);
    public static String LANGUAGE;
    public static String TYPE = "T";
    public static int message_count;
    public static boolean allowTemp;
    public static int paramsLoadTs;

    /**
     * Feature switches keyed by code. setParamsMap replaces the reference wholesale, so isEnable
     * reads whatever map was last passed in.
     */
    private static Map<String, String> paramsMap = new HashMap<>();

    public final static String CODE_NOBUS = "1501";
    public final static String CODE_HEALTHFORM = "1507";

    public static void setParamsMap(Map<String, String> map) {
        paramsMap = map;
    }

    /**
     * A code is enabled only when its value, trimmed, equals "1". A value of " 1 " gives true,
     * while "0", "true", a null value, a missing key, or a null or empty map all give false.
     */
    public static boolean isEnable(String code) {
        if (paramsMap == null || paramsMap.size() == 0) {
            return false;
        }

        if (paramsMap.containsKey(code)) {
            String value = paramsMap.get(code);
            return value != null && "1".equals(value.trim());
        }
        return false;
    }

    public static boolean isNobusEnable() {
        return isEnable(CODE_NOBUS);
    }

    public static boolean isHealthFormEnable() {
        return isEnable(CODE_HEALTHFORM);
    }

    public static void Init(Context context) {
        // Storing the application context keeps the static reference from holding on to the
        // caller, which may be an Activity.
        APP_CONTEXT = context.getApplicationContext();
        allowTemp = false;

        Updater.UPDATE_SERVERURL = SERVER_URL + "update";
        // If package info cannot be read, the exception is swallowed and APP_VERSION and
        // APP_VERCODE keep their previous values, which are empty strings on first use.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
            APP_VERCODE = Integer.toString(pInfo.versionCode);

        } catch (Exception e) {
        }
        loadDeviceInfo(context);
        // Either object stays null when its file is absent or unreadable. The language lookup
        // below handles a null Settings by passing null as the language.
        Settings = LoadInfo(context, settingfile);
        User = LoadInfo(context, userfile);

        String lang = Settings != null ? Settings.optString("lang", null) : null;
        // The saved language is mapped to a supported Locale and only its language code is kept,
        // then it is recorded and applied to the application context.
        Locale locale = SupportLanguageUtil.getSupportLanguage(lang);
        lang = locale.getLanguage();
        Log.e("language", "language" + LANGUAGE);
        if (lang != null) {
            SetLanguage(lang);
            LocalManageUtil.setLocal(APP_CONTEXT);
            LANGUAGE = lang;
        } else {
            LANGUAGE = APP_CONTEXT.getResources().getConfiguration().locale.getLanguage();
        }
    }

    /**
     * On API 23 and later, READ_PHONE_STATE is a runtime permission, so the device id is read only
     * when that permission is granted and is otherwise set to an empty string. Older versions read
     * it directly.
     */
    public static void loadDeviceInfo(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                DEVICE_ID = tm.getDeviceId();
            } else {
                DEVICE_ID = "";
            }
        } else {
            DEVICE_ID = tm.getDeviceId();
        }
    }

    private static final String userfile = "user.ason";

    /**
     * Reads the user file in one buffer sized by available() and parses it as JSON; any failure
     * returns null. The result is only returned, and User is not updated.
     */
    public static JSONObject Load(Context context) {
        JSONObject user = null;
        try {
            FileInputStream fi = context.openFileInput(userfile);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);
            fi.close();
            String data = new String(buffer, "UTF-8");
            user = new JSONObject(data);
        } catch (Exception e) {
        }
        return user;
    }

    public static void Save(Context context, JSONObject user) {
        try {
            // User is replaced before the write, so the in-memory value changes even when writing
            // the file fails and the error is swallowed.
            User = user;
            FileOutputStream fo = context.openFileOutput(userfile, Context.MODE_PRIVATE);
            fo.write(user.toString().getBytes("UTF-8"));
            fo.close();
        } catch (Exception e) {
        }

    }


    /**
     * General form of Load for any private file name. It returns null for a missing file or
     * invalid JSON.
     */
    public static JSONObject LoadInfo(Context context, String filename) {
        JSONObject info = null;
        try {
            FileInputStream fi = context.openFileInput(filename);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);
            fi.close();
            String data = new String(buffer, "UTF-8");
            info = new JSONObject(data);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * Overwrites the whole file in private mode. Any failure is swallowed with no sign to the
     * caller.
     */
    public static void SaveInfo(Context context, JSONObject info, String filename) {
        try {
            FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fo.write(info.toString().getBytes("UTF-8"));
            fo.close();
        } catch (Exception e) {
        }

    }

    /**
     * Signs out by deleting only the user file and clearing User. Settings and the language choice
     * remain.
     */
    public static void Exit(Context context) {
        context.deleteFile(userfile);
        User = null;
    }
    private static final String settingfile = "setting.ason";

    /**
     * Changes the application resources only when the locale's language differs from the current
     * one. On API 24 and later it also sets the default locale list and the configuration locales.
     * LANGUAGE is updated in both cases.
     */
    private static void _SetLanguage(Locale locale) {
        Resources resources = APP_CONTEXT.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        if (!locale.getLanguage().equals(config.locale.getLanguage())) {
            config.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList list = new LocaleList(locale);
                LocaleList.setDefault(list);
                config.setLocales(list);
                APP_CONTEXT.createConfigurationContext(config);
            }
            Locale.setDefault(locale);
            resources.updateConfiguration(config, dm);
        }
        LANGUAGE = locale.getLanguage();
    }

    public static void SetLanguage(Locale locale) {
        _SetLanguage(locale);
        try {
            // Settings is null when no settings file could be loaded, so a new object is created
            // before the language is stored and the file is written.
            if (Settings == null) Settings = new JSONObject();
            Settings.put("lang", locale.getLanguage());
            SaveInfo(APP_CONTEXT, Settings, settingfile);
        } catch (Exception e) {
            Log.e("DIZ", "Failed SetLanguage to " + locale.getLanguage(), e);
        }
    }

    /**
     * Records the language in LANGUAGE, passes it to LocalManageUtil.saveSelectLanguage and writes
     * it to the settings file. This overload does not change the resource configuration, which is
     * why Init calls LocalManageUtil.setLocal after it.
     */
    public static void SetLanguage(String lang) {
        Locale locale = SupportLanguageUtil.getSupportLanguage(lang);
        LANGUAGE = locale.getLanguage();
        LocalManageUtil.saveSelectLanguage(APP_CONTEXT, LANGUAGE);
        try {
            if (Settings == null) Settings = new JSONObject();
            Settings.put("lang", locale.getLanguage());
            SaveInfo(APP_CONTEXT, Settings, settingfile);
        } catch (Exception e) {
            Log.e("DIZ", "Failed SetLanguage to " + locale.getLanguage(), e);
        }
    }
}
