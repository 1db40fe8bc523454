/*
 * Holds, as public static strings, the web addresses the app opens: the site, a feedback form,
 * help and manual pages, and a set of hosted pages. Other code reads these fields and may reassign
 * them.
 */
package com.alredex.common.util;

public class Urls {
    public static String siteUrl = "http://www.reader-home.example/";

    public static String feedbackFormUrl = "https://docs.google.com/forms/d/FORM_ID/viewform?embedded=true";

    public static String nbK1Url = "https://googledrive.com/host/FOLDER_ID/nb_k1.html";
    public static String nbK23Url = "https://googledrive.com/host/FOLDER_ID/nb_k23.html";
    public static String nbS23Url = "https://googledrive.com/host/FOLDER_ID/nb_s23.html";
    public static String nbM23Url = "https://googledrive.com/host/FOLDER_ID/nb_m23.html";
    public static String nbManUrl = "https://googledrive.com/host/FOLDER_ID/nb_man.html";
    public static String clipsCntUrl = "https://googledrive.com/host/FOLDER_ID/clips_cnt.html";
    /**
     * Each alias copies the value its source holds when the class is initialized. Reassigning the
     * source later does not change the alias, and changing the alias does not change the source.
     */
    public static String nbK1UrlAlias = nbK1Url;
    public static String nbK23UrlAlias = nbK23Url;
    public static String nbS23UrlAlias = nbS23Url;
    public static String nbM23UrlAlias = nbM23Url;
    public static String nbManUrlAlias = nbManUrl;
    public static String feedbackFormUrlAlias = feedbackFormUrl;

    public static String clipsCntUrlAlias = clipsCntUrl;
    /**
     * These two copy clipsCntUrlAlias, which already copied clipsCntUrl. All three start with the
     * same value but change independently afterwards.
     */
    public static String clipsCntUrlAliasP = clipsCntUrlAlias;
    public static String clipsCntUrlAliasQ = clipsCntUrlAlias;

    public static String accessHelpUrl = "http://www.help-docs.example/clips/appweb/help_app_acc_setting.html";
    public static String accessHelpEnUrl = "http://www.help-docs.example/clips/appweb/help_app_acc_setting_en.html";
    public static String accessHelpCnUrl = "http://www.help-docs.example/clips/appweb/help_app_acc_setting_cn.html";
    public static String nlsHelpUrl = "http://www.help-docs.example/clips/appweb/help_app_nls_setting.html";
    public static String manualUrl = "http://www.help-docs.example/clips/appweb/help_manual.html";
    public static String faqUrl = "http://www.help-docs.example/clips/help_faq.html";
    public static String feedbackFormUrlAlias2 = feedbackFormUrl;
}
