package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * SeekBar preference listener.
 * On change it set the key and fires the preference listener if any.
 * If the preference listener returns false the action is cancelled and the seek bar is set back to the old value.
 */
public class SeekBarPreferenceListener implements SeekBar.OnSeekBarChangeListener
{
    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to override */
    private String sharedPrefKey;

    /** Offset subtracted from the seek bar progress */
    private int minVal;

    /** Old value of the seek bar */
    private int oldValue;

    /** Current seek bar value */
    private int currVal;

    /** Current seek bar text view */
    private TextView currValTV;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /**
     * Constructor
     *
     * @param sp        Shared prefs object
     * @param spKey     Shared pref key
     * @param min       Offset subtracted from the seek bar progress to get the value
     * @param defVal    Default value
     * @param cvTV      Current value TextView
     * @param listener  Preference value changed listener
     */
    public SeekBarPreferenceListener(
            SharedPreferences sp,
            String spKey,
            int min,int defVal,
            TextView cvTV,
            OnPreferenceValueChangedListener listener)
    {
        sharedPref    = sp;
        sharedPrefKey = spKey;
        // The stored value is progress minus min, e.g. min 5 and progress 12 store 7.
        minVal        = min;
        currVal       = defVal;
        // oldValue follows each accepted change, so a rejected change rolls back to the last
        // accepted value, defVal until then.
        oldValue      = defVal;
        currValTV     = cvTV;
        prefListener  = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        currVal = progress - minVal;
        currValTV.setText(Integer.toString(currVal));

        // Programmatic changes, including the rollback setProgress below, go straight to
        // onStopTrackingTouch and are vetted and saved there.
        if (!fromUser)
        {
            // On programmatic change fire the stop button actions
            onStopTrackingTouch(seekBar);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        boolean allow = true;
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, new Integer(currVal));

        // On rejection, progress is rebuilt as value plus min, the inverse of onProgressChanged;
        // e.g. an accepted 7 with min 5 restores progress 12.
        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value
            sharedPref.edit().putInt(sharedPrefKey, currVal).commit();
            oldValue = currVal;
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, currVal);
        }
        else
        {
            // Listener prevents the change, update the GUI only
            seekBar.setProgress(oldValue + minVal);
        }
    }
}
