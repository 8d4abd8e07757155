// Stand-in for the EasyPrefs library: the served com.pixplicity.easyprefs:library:1.7 lacks the
// one-argument getters that the code calls. Static access to one SharedPreferences file.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

/** Static settings over the SharedPreferences file that {@link #init} opens. */
public final class Prefs {
    private static SharedPreferences preferences;

    private Prefs() {
    }

    /** Opens the app's settings file; the app's start calls it before anything reads a setting. */
    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs.init(context) has not been called");
        }
        return preferences;
    }

    /** The stored text, or "" when the key is unset. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
