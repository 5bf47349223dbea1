package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Checkbox preference listener.
 * On change it set the key and fires the preference listener if any.
 * If the preference listener returns false the action is cancelled and the checkbox is set back
 */
public class CheckBoxPreferenceListener implements CompoundButton.OnCheckedChangeListener
{
    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to set */
    private String sharedPrefKey;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /** Text to display when checked */
    private String onText;

    /** Text to display when unchecked */
    private String offText;

    /**
     * Constructor
     *
     * @param sp        Shared prefs object
     * @param spKey     Shared pref key
     * @param onStr     String to use in TextView is checked
     * @param offStr    String to use in TextView is unchecked
     * @param listener  Preference value changed listener
     */
    public CheckBoxPreferenceListener(
            SharedPreferences sp,
            String spKey,
            String onStr,
            String offStr,
            OnPreferenceValueChangedListener listener)
    {
        // sp and spKey are used on every change without a null check; listener may be null, in
        // which case every change is accepted.
        sharedPref    = sp;
        sharedPrefKey = spKey;
        prefListener  = listener;
        onText        = onStr;
        offText       = offStr;
    }


    /** {@inheritDoc} */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        boolean allow = true;
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, new Boolean(isChecked));

        // On rejection the box is flipped back, which fires this method again with the old value;
        // that call goes through the listener like any other change.
        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value and update the GUI
            sharedPref.edit().putBoolean(sharedPrefKey, isChecked).commit();
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, new Boolean(isChecked));
            // The label is only refreshed on an accepted change, so its initial text has to be set
            // by the caller.
            buttonView.setText(isChecked ? onText : offText);
        }
        else
        {
            // Listener prevents the change, update the GUI only
            buttonView.setChecked(!isChecked);
        }
    }
}
