package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner preference listener.
 * On change it set the key and fires the preference listener if any
 * If the preference listener returns false the value is not saved
 */
public class SpinnerPreferenceListener implements AdapterView.OnItemSelectedListener
{
    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to override */
    private String sharedPrefKey;

    /** Default value index */
    private int defValIndex;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /**
     * Constructor
     *
     * @param sp       Shared prefs object
     * @param spKey    Shared pref key
     * @param defVal   SharedPref default index value
     * @param listener Preference value changed listener
     */
    public SpinnerPreferenceListener(
            SharedPreferences sp,
            String spKey,
            int defVal,
            OnPreferenceValueChangedListener listener)
    {
        sharedPref    = sp;
        sharedPrefKey = spKey;
        // This index is written whenever the spinner reports no selection.
        defValIndex   = defVal;
        prefListener  = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        boolean allow = true;
        // The stored value is the adapter position, so reordering the adapter entries changes what
        // saved values mean.
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, new Integer(position));

        // Nothing is rolled back: a rejected selection stays shown in the spinner while the stored
        // value is unchanged.
        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value
            sharedPref.edit().putInt(sharedPrefKey, position).commit();
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, position);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        boolean allow = true;
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, new Integer(defValIndex));

        if (allow)
        {
            // Replaces whatever was stored before with the default index.
            sharedPref.edit().putInt(sharedPrefKey, defValIndex).commit();
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defValIndex);
        }
    }
}
