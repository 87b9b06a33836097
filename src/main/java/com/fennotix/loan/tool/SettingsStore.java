/*
 * Reads and writes string settings in the private SharedPreferences file "settings"; saveSetting
 * uses apply, so the write reaches disk in the background while later reads already see the new
 * value.
 */
package com.fennotix.loan.tool;

import android.content.Context;

/**
 * App settings kept in SharedPreferences; a missing key reads as "".
 */
public class SettingsStore {
    private static final String NAME = "settings";

    public static String getSetting(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveSetting(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
