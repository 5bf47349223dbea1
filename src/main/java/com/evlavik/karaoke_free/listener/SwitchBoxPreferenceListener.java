package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.evlavik.karaoke_free.R;

/**
 * Switch box preference listener.
 * <p/>
 * The layout holds two labels, state 0 and state 1. A click on the layout toggles the active state.
 * The colors of the two side change to highlight the active one and the preference is invoked when position changes.
 * On change it set the key and fires the preference listener if any.
 * If the preference listener returns false the action is cancelled, leaving the color sides untouched
 */
public class SwitchBoxPreferenceListener implements View.OnClickListener
{
    /** Switch box state 0 TextView text color */
    public static final int SWITCH_BOX_STATE_0_TEXT_COLOR = 0x40FFFFFF;

    /** Switch box state 1 TextView text color */
    public static final int SWITCH_BOX_STATE_1_TEXT_COLOR = 0xFFFFFFFF;

    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to set */
    private String sharedPrefKey;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /**
     * Constructor
     *
     * @param sp       Shared prefs object
     * @param spKey    Shared pref key
     * @param listener Preference value changed listener
     */
    public SwitchBoxPreferenceListener(
            SharedPreferences sp,
            String spKey,
            OnPreferenceValueChangedListener listener)
    {
        sharedPref    = sp;
        sharedPrefKey = spKey;
        prefListener  = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view)
    {
        // The layout tag must already hold a Boolean with the current state; this class never sets
        // the initial tag.
        boolean state1active = (Boolean) view.getTag();
        state1active = (state1active ? false : true);

        boolean allow = true;
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, new Boolean(state1active));

        // On rejection nothing changes, neither tag nor colours, so the next click proposes the
        // same new state again.
        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value and update the GUI
            sharedPref.edit().putBoolean(sharedPrefKey, state1active).commit();
            // The changed callback runs before the colours and tag are updated, so it sees the
            // layout in its old state.
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, new Boolean(state1active));

            if (state1active)
            {
                ((TextView) view.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                ((TextView) view.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);

                view.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
            }
            else
            {
                ((TextView) view.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);
                ((TextView) view.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);

                view.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
            }
            // The tag is updated last; it is what makes the next click toggle from the new state.
            view.setTag(new Boolean(state1active));
        }
    }
}
