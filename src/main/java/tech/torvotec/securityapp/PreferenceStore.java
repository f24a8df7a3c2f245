/*
 * Keeps app settings in one private SharedPreferences file, shared through a lazily created
 * singleton. It stores strings, the intercom flag, the visit reasons and the visitor-image flag,
 * and reads each back with a fixed default.
 */
package tech.torvotec.securityapp;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static PreferenceStore instance;

    /**
     * Only the first call's context opens the file, and the static preferences and editor it sets
     * are reused by every later call, so this must run before any other method.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore();
            preferences = context.getSharedPreferences("com.mobantica.mi", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // A null value is ignored and leaves any stored string unchanged rather than removing it.
        if (value == null)
            return;
        else
            editor.putString(key, value);
        editor.apply();
    }

    public void setIntercomEnabled(boolean enabled) {
        editor.putBoolean("intercom_number", enabled);
        editor.apply();
        editor.commit();
    }

    public boolean isIntercomEnabled() {
        return preferences.getBoolean("intercom_number", false);
    }

    public void setReasonOfVisit(String values) {
        editor.putString("reason_of_visit", values);
        editor.apply();
        editor.commit();
    }

    public void setVisitorImageOptional(boolean isOptional) {
        editor.putBoolean("is_visitor_image_optional", isOptional);
        editor.apply();
        editor.commit();
    }

    public boolean isVisitorImageOptional() {
        return preferences.getBoolean("is_visitor_image_optional", false);
    }

    /**
     * Returns null, not the empty string, when no reasons were stored.
     */
    public String getReasonOfVisit() {
        return preferences.getString("reason_of_visit", null);
    }
}
