/*
 * Static reads and writes of string values in one private preferences file named "account";
 * getValue simply forwards to getString, so both readers see the same store that putValue writes.
 */
package com.fennotix.loan.userCenter.util;

import android.app.Activity;
import android.content.Context;

/**
 * Account values (session, account) kept in SharedPreferences; a missing key reads as "".
 */
public class AccountStore {
    private static final String NAME = "account";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getValue(Activity activity, String key) {
        return getString(activity, key);
    }

    public static void putValue(Activity activity, String key, String value) {
        // apply() writes to disk in the background, but later reads in this process already see
        // the new value.
        activity.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
