package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;

/**
 * A callback to be invoked when a preference is changed
 */
public interface OnPreferenceValueChangedListener
{
    /**
     * Called when a preference value is to be changed
     *
     * @param sp    The shared preferences instance
     * @param key   The key name related to the setting
     * @param value The new value set for the setting: boolean, String or int
     * @return true for allowing the change to save the setting and false to prevent that
     */
    boolean onPreferenceValueBeingChanged(SharedPreferences sp, String key, Object value);

    /**
     * Called when a preference value is just changed.
     * This function is invoked only if onPreferenceValueBeingChanged() has returned true.
     * Can be used to reload the new settings where required.
     *
     * @param sp    The shared preferences instance
     * @param key   The key name related to the setting
     * @param value The new value set for the setting: boolean, String or int
     */
    void onPreferenceValueChanged(SharedPreferences sp, String key, Object value);
}
