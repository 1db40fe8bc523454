/*
 * Keeps app state in two private SharedPreferences files. Static methods that take a Context use
 * the file named after the package plus ".msg", which holds saved messages in numbered slots,
 * index counters and a notification style. Instance methods use the file named after the package
 * alone, which they reach through the static appContext that the constructor sets. Most getters
 * catch read errors and return a default, so a stored value of the wrong type does not reach the
 * caller as an exception.
 */
package com.alredex.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alredex.common.log.AppLogger;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;

public class AppPrefs {
    private static final String packageName = "com.alredex.clipsmsgreaderplus";

    public static String serviceEnabledKey = "PREF_KEY_SERVICE_ENABLE";
    public static String workOnConnectedKey = "PREF_KEY_WORKSONCONNECTED";
    public static String ttsOnMusicKey = "PREF_KEY_TTSONMUSIC";
    public static String ttsOnCallKey = "PREF_KEY_TTSONCALL";
    public static String ttsOnMuteVibModeKey = "PREF_KEY_TTSONMUTEVIBMODE";
    public static String ttsSpeedKey = "PREF_KEY_TTSSPEED";
    public static String ttsCallerIdKey = "PREF_KEY_TTSCALLERID";
    public static String readSmsMmsKey = "PREF_KEY_READSMSMMS";
    public static String readKakaoTalkKey = "PREF_KEY_READSNS_KAKAOTALK";
    public static String readBandKey = "PREF_KEY_READSNS_BAND";
    public static String readLineKey = "PREF_KEY_READSNS_LINE";
    public static String readWeChatKey = "PREF_KEY_READSNS_WECHAT";
    public static String readTelegramKey = "PREF_KEY_READSNS_TELEGRAM";
    public static String clockAlertEvrHourKey = "PREF_KEY_CLOCKALERT_EVRHOUR";
    public static String clockAlertEvr30MinKey = "PREF_KEY_CLOCKALERT_EVR30MIN";
    public static String clockAlertEvr15MinKey = "PREF_KEY_CLOCKALERT_EVR15MIN";
    public static String clockAlertCurrKey = "PREF_KEY_CLOCKALERT_CURR";
    public static String calendarKey = "PREF_KEY_CALENDAR";
    public static String gmailKey = "PREF_KEY_GMAIL";

    public static String lastMsgTypeKey = "PREF_KEY_LASTMSG_TYPE";
    public static String lastMsgSenderKey = "PREF_KEY_LASTMSG_SENDER";
    public static String lastMsgMsgKey = "PREF_KEY_LASTMSG_MSG";
    public static String actionModeKey = "PREF_KEY_ACTION_MODE";
    public static String enableTtsCallerKey = "PREF_KEY_ENABLE_TTSCALLER";

    public static final String nullValue = null;

    /**
     * Static, so each new AppPrefs replaces the context that every instance reads and writes
     * through. An instance method called before any constructor has run fails on a null context.
     */
    static Context appContext;

    public AppPrefs(Context context) {
        appContext = context;
    }

    /**
     * Returns 0 when the key is absent or holds a non-int value. In the second case getInt throws
     * ClassCastException, which is caught here.
     */
    public static int getSavedMsgIndex(Context context) {
        SharedPreferences prefs =  context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        int ret;
        try {
            ret = prefs.getInt("PREF_SAVED_MSG_INDEX", 0);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Slot i is stored under "PREF_SAVED_MSG_" followed by i, so slot 3 is PREF_SAVED_MSG_3.
     * Returns null for an empty slot or a non-string value.
     */
    public static String getSavedMsg(Context context, int i) {
        SharedPreferences prefs =  context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        String ret;
        try {
            ret = prefs.getString("PREF_SAVED_MSG_" + i, nullValue);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * commit writes synchronously, so the static getters, which open the same ".msg" file, see the
     * value as soon as this returns.
     */
    public static void putMsgInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putMsgString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Read from the same ".msg" file as the message slots, under its own key, with the same
     * fallback to 0.
     */
    public static int getSavedNewsIndex(Context context) {
        SharedPreferences prefs =  context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        int ret;
        try {
            ret = prefs.getInt("PREF_SAVED_NEWS_INDEX", 0);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    public static  void removeSavedMsg(Context context, int i) {
        SharedPreferences prefs =  context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // Each removal commits on its own, so a full clear can write the file up to 30 times.
            editor.remove("PREF_SAVED_MSG_" + i);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearSavedMessages(Context context) {
        try {
            // Only slots 0 to 29 are scanned, so a message under a higher index stays. A slot is
            // removed only when it currently holds a string.
            for (int i = 0; i < 30; i ++) {
                if (getSavedMsg(context, i) != null) {
                    removeSavedMsg(context, i);
                }
            }

            // Resets the service's notification count once the slots have been emptied.
            ClipsMsgReaderService.resetNotificationCount(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setNotiStyle(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notiStyle", value);
        // apply updates the in-memory value at once and writes to disk in the background, unlike
        // the commit used by the other setters.
        editor.apply();
    }
    public static int getNotiStyle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(packageName + ".msg", Context.MODE_PRIVATE);
        // This read has no guard, so a non-int value stored under notiStyle throws
        // ClassCastException to the caller.
        return prefs.getInt("notiStyle", 0);
    }

    public void putInt(String key, int value) {
        // Uses the file named after the package alone, which is separate from the ".msg" file used
        // by the static methods.
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        AppLogger.log("RbPreference", "update " + key);
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * If the key holds another type, getInt throws; the stack trace is printed and defVal is
     * returned.
     */
    public int getInt(String key, int defVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        int ret = defVal;
        try {
            ret = prefs.getInt(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getString(String key, String defVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        String ret;
        try {
            ret = prefs.getString(key, defVal);
        } catch (Exception e) {
            // Falls back to defVal on a read error, for example when the key holds an int.
            ret = defVal;
        }
        return ret;
    }

    public boolean getBoolean(String key, boolean defVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        boolean ret;
        try {
            ret = prefs.getBoolean(key, defVal);
        } catch (Exception e) {
            ret = defVal;
        }
        return ret;
    }
}
