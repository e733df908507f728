/*
 * Maps app language codes from ConstantLanguages to Locale objects and applies them to a Context's
 * resource configuration. getLocaleByLanguage is the central lookup: a known code returns its
 * mapped Locale; otherwise the device default is kept if its language is supported, and English is
 * used if not. changeAppLanguage updates resources in place, modifAppLanguage only edits a
 * supplied Configuration, and attachBaseContext wraps a context on Android N and later.
 * getSPLanguage reads the saved choice from shared preferences.
 */
package com.calrorel.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class AppLanguageUtils {

    public static String TAG = "AppLanguageUtils";

    /**
     * 可能之后还要扩展其他语言
     * 增加语言只需要在此处添加支持的语言即可
     */
    private static HashMap<String, Locale> mAllLanguages = new HashMap<String, Locale>(7) {
        {
            // The keys are the ConstantLanguages codes. "zh" and "zh-hant" both map to locales
            // whose language is "zh", and the Hindi and Spanish locales are built from their codes
            // with IN and ES regions.
            put(ConstantLanguages.ENGLISH, Locale.ENGLISH);
            put(ConstantLanguages.SIMPLIFIED_CHINESE, Locale.SIMPLIFIED_CHINESE);
            put(ConstantLanguages.TRADITIONAL_CHINESE, Locale.TRADITIONAL_CHINESE);
            put(ConstantLanguages.FRANCE, Locale.FRANCE);
            put(ConstantLanguages.GERMAN, Locale.GERMANY);
            put(ConstantLanguages.HINDI, new Locale(ConstantLanguages.HINDI,"IN"));
            put(ConstantLanguages.ITALIAN, Locale.ITALY);
            put(ConstantLanguages.XI_BAN_YA, new Locale(ConstantLanguages.XI_BAN_YA,"ES"));
        }
    };

    /**
     * 修改应用语言
     *
     * @param context  context
     * @param language 当前选中的语言
     */
    public static void changeAppLanguage(Context context, String language) {

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();

        // Unsupported codes fall through to the default or English branch of getLocaleByLanguage,
        // so locale is never null here.
        Locale locale = getLocaleByLanguage(language);

        // The current locale is read only for logging; from N onward it is the first entry of the
        // locale list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Locale appLocale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                appLocale = configuration.getLocales().get(0);
            }else {
                appLocale = configuration.locale;
            }
            Log.i(TAG, "当前进程语言 getAppLanguage1=" + appLocale.getLanguage() + ";即将设置语言=" + locale.getLanguage());
            configuration.setLocale(locale);
        } else {
            Log.i(TAG, "当前进程语言 getAppLanguage2=" + configuration.locale.getLanguage() + ";即将设置语言=" + locale.getLanguage());
            configuration.locale = locale;
        }

        // Updates this context's Resources in place, so strings loaded afterwards use the new
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    /**
     * Uses the same locale selection as changeAppLanguage, but only edits and returns the passed
     * configuration; the caller must apply it.
     */
    public static Configuration modifAppLanguage(Context context, String language,Configuration configuration) {

        Resources resources = context.getResources();

        Locale locale = getLocaleByLanguage(language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Locale appLocale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                appLocale = configuration.getLocales().get(0);
            }else {
                appLocale = configuration.locale;
            }
            Log.i(TAG, "当前进程语言 getAppLanguage1=" + appLocale.getLanguage() + ";即将设置语言=" + locale.getLanguage());
            configuration.setLocale(locale);
        } else {
            Log.i(TAG, "当前进程语言 getAppLanguage2=" + configuration.locale.getLanguage() + ";即将设置语言=" + locale.getLanguage());
            configuration.locale = locale;
        }
        return configuration;
    }


    /**
     * 判断是否支持当前语言
     *
     * @param language 当前选中语言
     * @return true(支持) false(不支持)
     */
    private static boolean isSupportLanguage(String language) {

        return mAllLanguages.containsKey(language);
    }

    /**
     * 得到支持的语言
     *
     * @param language 当前选中的语言
     * @return 支持的语言
     */
    public static String getSupportLanguage(String language) {
        // Example: "ja" is not a key, so "en" is returned; "zh-hant" is a key and is returned
        // unchanged.
        return isSupportLanguage(language) ? language : ConstantLanguages.ENGLISH;
    }

    /**
     * 根据当前的language得到locale
     *
     * @param language 当前选中的language
     * @return locale
     */
    public static Locale getLocaleByLanguage(String language) {
        if (isSupportLanguage(language)) {
            return mAllLanguages.get(language);
        } else {
            // Example: for "ja" with a device default of fr_CA, the language "fr" matches the
            // France entry, so fr_CA itself is returned, not Locale.FRANCE.
            Locale locale = Locale.getDefault();
            for (String key : mAllLanguages.keySet()) {
                if (TextUtils.equals(mAllLanguages.get(key).getLanguage(), locale.getLanguage())) {
                    return locale;
                }
            }
        }
        return Locale.ENGLISH;
    }

    public static Context attachBaseContext(Context context, String language) {
        Log.i(TAG, "attachBaseContext onconfig language=" + language);
        // Below N the context is returned untouched, so on older versions this call changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Resources resources = context.getResources();
        Locale locale = getLocaleByLanguage(language);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Setting the locale list as well makes the chosen locale its only entry, which is the
        // value getLocales().get(0) reads back.
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    public static String getContextLang(Context context){
        Configuration configuration = context.getResources().getConfiguration();
        Locale appLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            appLocale = configuration.getLocales().get(0);
        }else {
            appLocale = configuration.locale;
        }
        // Only the language part is returned, so a context set from "zh-hant" yields "zh", which
        // no longer equals that key.
        return appLocale.getLanguage();
    }

    /**
     * 获取当前选中的language
     *
     * @param context context
     * @return 当前选中的language
     */
    public static String getSPLanguage(Context context) {

        // Falls back to "en" when nothing has been saved under app_language_pref_key.
        String selectedLanguage = context.getSharedPreferences("app_language", Context.MODE_PRIVATE).getString("app_language_pref_key", "en");
        Log.i(TAG, "getAppLanguage selectedLanguage=" + selectedLanguage);
        return selectedLanguage;
    }
}
