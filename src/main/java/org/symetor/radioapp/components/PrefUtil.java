package org.symetor.radioapp.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Thin wrapper over the app's default SharedPreferences. Every instance reads and writes the same
 * store, so callers can create a new one for each use.
 */
public class PrefUtil {

    private SharedPreferences sp;

    /**
     * Constructor
     * Construct an object of type PefUtil which contains the SharedPreferances used to store user data.
     *
     * @param context Context Activity where the object is used
     */
    public PrefUtil(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Link the String with a key and set a specific preference to the pointing key.
     *
     * @param key     String used to whether retrieve
     *                or insert the linked Object
     * @param prefStr String which will be linked with the key parameter.
     */
    public void saveStringPreference(String key, String prefStr) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, prefStr);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        editor.apply();
    }

    /**
     * Link the Boolean with a key and set a specific preference to the pointing key.
     *
     * @param key      String used to whether retrieve
     *                 or insert the linked Object
     * @param prefBool boolean which will be linked with the key parameter.
     */
    public void saveBooleanPreference(String key, boolean prefBool) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, prefBool);
        editor.apply();
    }

    /**
     * Get the linked String preference description with a key.
     *
     * @param key String used to whether retrieve
     *            or insert the linked Object
     * @return String which was saved as preference description with a key.
     */
    public String getStringPreference(String key) {
        // Returns null when the key was never saved or has been removed.
        return sp.getString(key, null);
    }

    /**
     * Get the linked Boolean preference description with a key.
     *
     * @param key String used to whether retrieve
     *            or insert the linked Object
     * @return boolean which was saved as preference description with a key.
     */
    public boolean getBooleanPreference(String key) {
        // An unset key reads as true, so a missing flag behaves as enabled.
        return sp.getBoolean(key, true);
    }

    /**
     * Removes the linked String preference description with a key.
     *
     * @param key String used to whether retrieve
     *            or insert the linked Object, which should be removed
     */
    public void clearStringPreference(String key) {
        SharedPreferences.Editor editor = sp.edit();
        // Removes the key whatever type its value has. Later reads fall back to the getters'
        // defaults.
        editor.remove(key);
        editor.apply();
    }
}
