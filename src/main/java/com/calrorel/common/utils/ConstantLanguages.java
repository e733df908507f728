/*
 * Language codes used as keys in AppLanguageUtils' locale map. HINDI and XI_BAN_YA also serve
 * directly as Locale language codes, while "zh-hant" is used only as a key.
 */
package com.calrorel.common.utils;

public class ConstantLanguages {

    /**
     * 语言类型
     */
    //国际"en"、德"de"、法"fr"、意"it"、西"es"、印地语"hi"、简中"zh"、繁中"zh-hant"
    public static final String ENGLISH = "en";
    public static final String GERMAN = "de";
    public static final String FRANCE = "fr";
    public static final String ITALIAN = "it";
    public static final String XI_BAN_YA = "es";
    public static final String HINDI = "hi";
    public static final String TRADITIONAL_CHINESE = "zh-hant";
    public static final String SIMPLIFIED_CHINESE = "zh";

}
