/*
 * Wraps one private SharedPreferences file in static getters and setters, so every screen reads
 * and writes the same keys. Each save opens its own editor and commits it before returning. A
 * value written by one call is therefore seen by the next read, even from another activity.
 */
package com.weltavo.fiveadvancedconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Static access to the app's one preferences file. A missing key reads as -1 for ints, null for
 * strings and string sets, and false (or the given default) for booleans.
 */
public class PreferencesController {

    private static final String PREFERENCES_NAME = "FiveAdvancedConfigPreferences";

    private static SharedPreferences getPreferences(Context context) {
        // The file is looked up by name on every call, and MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once any preference has been saved.
     */
    public static boolean getExistenceOfPreferences(Context context) {
        // No method here removes a key, so once any save has run this stays true.
        return !getPreferences(context).getAll().isEmpty();
    }

    public static void saveBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void saveStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveStringSetPreference(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).commit();
    }

    public static void saveIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return getBooleanPreference(context, key, false);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static Set<String> getStringSetPreference(Context context, String key) {
        return getPreferences(context).getStringSet(key, null);
    }

    public static int getIntPreference(Context context, String key) {
        // -1 stands for a missing key, so a stored -1 can't be told apart from no value.
        return getPreferences(context).getInt(key, -1);
    }
}
