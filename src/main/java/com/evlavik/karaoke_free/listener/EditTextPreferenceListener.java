package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Preference for editable text edit box.
 * <p/>
 * On change it set the key and fires the preference listener if any.
 * If the preference listener returns false the action is cancelled and the old text is restored
 */
public class EditTextPreferenceListener implements TextWatcher
{
    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to override */
    private String sharedPrefKey;

    /** Current (old) value stored for the setting */
    private String currStoredValue;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /** If true the next text change is not processed */
    private boolean changeAndNotControl = false;

    /**
     * Constructor
     *
     * @param sp       Shared prefs object
     * @param spKey    Shared pref key
     * @param currVal  Current (old) value to store if change is not accepted
     * @param listener Preference value changed listener
     */
    public EditTextPreferenceListener(
            SharedPreferences sp,
            String spKey,
            String currVal,
            OnPreferenceValueChangedListener listener)
    {
        sharedPref      = sp;
        sharedPrefKey   = spKey;
        // currVal is what a rejected edit restores, so it should match the value stored under
        // spKey.
        currStoredValue = currVal;
        prefListener    = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void afterTextChanged(Editable editable)
    {
        // The flag is raised just before the restoring replace() below, which calls back into this
        // method synchronously; that nested call consumes it so the restored text is neither
        // vetted nor saved.
        if (changeAndNotControl)
        {
            // Change made programmatically to restore the old value.
            // Do not process the change
            changeAndNotControl = false;
        }
        else
        {
            boolean allow  = true;
            // The listener sees the whole field text, including an empty string when the field is
            // cleared.
            String  newval = editable.toString();

            if (prefListener != null)
                allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, newval);

            if (allow)
            {
                // Listener doesn't forbid the change, so save the new value and update the GUI
                currStoredValue = newval;
                // Updating currStoredValue first means a later rejection rolls back to the last
                // accepted text, not to the constructor value.
                sharedPref.edit().putString(sharedPrefKey, currStoredValue).commit();
                if (prefListener != null)
                    prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, newval);
            }
            else
            {
                // Listener prevents the change, restore the old value.
                // Setting the text invokes this function again, which must skip the check
                changeAndNotControl = true;
                editable.replace(0, editable.length(), currStoredValue);
            }
        }
    }
}
