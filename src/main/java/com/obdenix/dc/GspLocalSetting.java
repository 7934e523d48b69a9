/*
 * Reads and writes string values for a fixed set of keys in this app's private SharedPreferences.
 * Each enum constant's name is the stored key, so renaming a constant loses the value stored under
 * it.
 */
package com.obdenix.dc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept for this install, in the SharedPreferences named packageName + ".InstallInfo".
 */
public class GspLocalSetting {

    public enum KEY {
        InstallKey, dc_user_activate_11
    }

    /**
     * Eagerly created single instance; it holds no state, and each call opens the preferences
     * again from the given context.
     */
    private static GspLocalSetting instance = new GspLocalSetting();

    public static GspLocalSetting getInstance() {
        return instance;
    }

    private GspLocalSetting() {
    }

    public String getStringValueByKey(Context context, KEY key) {
        // An absent key reads as an empty string, which GspMetaInfo.init takes as unset.
        return getPreferences(context).getString(key.toString(), "");
    }

    public void setStringValueByKey(Context context, KEY key, String value) {
        // commit writes synchronously, so the value is on disk before this returns.
        getPreferences(context).edit().putString(key.toString(), value).commit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".InstallInfo", Context.MODE_PRIVATE);
    }
}
