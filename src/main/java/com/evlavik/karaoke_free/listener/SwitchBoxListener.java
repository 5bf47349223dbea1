package com.evlavik.karaoke_free.listener;

import android.view.View;
import android.widget.TextView;

import com.evlavik.karaoke_free.R;

/**
 * Switch box listener.
 * <p/>
 * The layout holds two labels, state 0 and state 1. A click on the layout toggles the active state.
 * The colors of the two side change to highlight the active one and a custom listener is invoked when position changes.
 * On change the position is not saved anywhere, but the caller can use isChecked() / setChecked() to do that.
 */
public class SwitchBoxListener implements View.OnClickListener
{
    /** Listener fired when the switch box is switched */
    public interface SwitchBoxSwitchedListener
    {
        /**
         * newstate true means state 1 is now active.
         */
        void onSwitchBoxSwitched(boolean newstate);
    }

    /** Switch box disabled TextView text color */
    public static final int SWITCH_BOX_STATE_DISABLED_TEXT_COLOR = 0x60AAAAAA;

    /** Switch box state 0 TextView text color */
    public static final int SWITCH_BOX_STATE_0_TEXT_COLOR = 0x40FFFFFF;

    /** Switch box state 1 TextView text color */
    public static final int SWITCH_BOX_STATE_1_TEXT_COLOR = 0xFFFFFFFF;

    /** If true the switch box is enabled */
    private boolean enabled;

    /** If true state 1 is active, otherwise state 0 */
    private boolean currstate;

    /** Managed switch box layout */
    private View sbLayout;

    /** Custom switched listener */
    private SwitchBoxSwitchedListener switchedListener = null;

    /**
     * Constructor
     *
     * @param layout        Layout to listen
     * @param state1active A boolean to indicate what state must be selected by default: true means choice 1, false means choice 0
     */
    public SwitchBoxListener(View layout, boolean state1active)
    {
        // The layout must contain both state label views; the findViewById results are cast and
        // used without a check.
        sbLayout = layout;
        if (state1active)
        {
            ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
            ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);

            // The active side gets the opaque colour and the other side the one with alpha 0x40;
            // the background is chosen to match the active state.
            sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
        }
        else
        {
            ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);
            ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);

            sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
        }

        currstate = state1active;
        enabled   = true;
        // The layout tag holds the state as a Boolean; onClick, setEnabled and isChecked read it
        // from there, so other code must not overwrite it.
        sbLayout.setTag(Boolean.valueOf(state1active));
        sbLayout.setOnClickListener(this);
    }

    /**
     * Sets a switched listener
     *
     * @param newListener The new switched listener
     */
    public void setSwitchedListener(SwitchBoxSwitchedListener newListener)
    {
        switchedListener = newListener;
    }

    /**
     * Changes the managed layout, keeping the current selected value untouched
     *
     * @param view The new switch box layout to use
     */
    public void changeView(View view)
    {
        // The current state is carried over to the new layout through its tag.
        sbLayout = view;
        sbLayout.setTag(Boolean.valueOf(currstate));
        sbLayout.setOnClickListener(this);
        // setOnClickListener makes the view clickable, so setEnabled must run after it to reapply
        // a disabled state and its colours.
        setEnabled(enabled);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view)
    {
        // The state comes from the clicked view's tag, not from sbLayout.
        boolean state1active = (Boolean) view.getTag();
        state1active = (state1active ? false : true);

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
        view.setTag(Boolean.valueOf(state1active));
        currstate = state1active;

        // The callback runs after the tag and currstate are updated, so isChecked() inside it
        // already returns the new state.
        if (switchedListener != null)
            switchedListener.onSwitchBoxSwitched(currstate);
    }

    /**
     * Sets the switch box on disabled state or back on active state.
     * When it's on disabled the select mark is disabled and the view doesn't listen for touching.
     * {@see isEnabled()}
     *
     * @param enabled If true the switch box is enabled and it works normally, otherwise current selected item is disabled.
     */
    public final void setEnabled(boolean enabled)
    {
        // The displayed state is taken from the layout tag, so the tag must be set before this
        // runs.
        boolean state1active = (Boolean) sbLayout.getTag();
        this.enabled = enabled;

        if (enabled)
        {
            if (state1active)
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
            }
            else
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
            }
            // Full opacity when enabled; the disabled state uses 150 of 255.
            sbLayout.getBackground().setAlpha(255);
            sbLayout.setClickable(true);
        }
        else
        {
            // When disabled, the active side takes the grey disabled colour and the inactive side
            // keeps the dimmed one.
            if (state1active)
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_DISABLED_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
            }
            else
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_DISABLED_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
            }
            sbLayout.getBackground().setAlpha(150);
            // Clickability is what isEnabled() reports and what stops clicks from toggling the
            // state.
            sbLayout.setClickable(false);
        }
    }

    /**
     * {@see setEnabled()}
     *
     * @return True if the switch box is enabled
     */
    public final boolean isEnabled()
    {
        // Reads clickability rather than the enabled field, so setClickable calls made elsewhere
        // on the layout change the result.
        return sbLayout.isClickable();
    }

    /**
     * Returns the managed layout
     *
     * @return The managed layout
     */
    public final View getView()
    {
        return sbLayout;
    }

    /**
     * Sets the switch box to the given state, state 1 is on
     *
     * @param checked If true state 1 is selected, otherwise state 0
     */
    public final void setChecked(boolean checked)
    {
        boolean state1active = checked;

        // The enabled state is preserved: a disabled switch still changes state and notifies the
        // listener.
        if (isEnabled())
        {
            if (state1active)
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);

                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
            }
            else
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_1_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);

                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
            }
            sbLayout.getBackground().setAlpha(255);
            sbLayout.setClickable(true);
        }
        else
        {
            if (state1active)
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_DISABLED_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state1);
            }
            else
            {
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state0_lbl)).setTextColor(SWITCH_BOX_STATE_DISABLED_TEXT_COLOR);
                ((TextView) sbLayout.findViewById(R.id.switch_box_preference_state1_lbl)).setTextColor(SWITCH_BOX_STATE_0_TEXT_COLOR);
                sbLayout.setBackgroundResource(R.drawable.preferences_panel_switcher_bkg_state0);
            }
            sbLayout.getBackground().setAlpha(150);
            sbLayout.setClickable(false);
        }
        sbLayout.setTag(Boolean.valueOf(state1active));
        currstate = state1active;

        // The listener fires even when the state did not change, and on programmatic calls as well
        // as clicks.
        if (switchedListener != null)
            switchedListener.onSwitchBoxSwitched(currstate);
    }

    /**
     * @return Current box state. True is state 1.
     */
    public final boolean isChecked()
    {
        return ((Boolean) sbLayout.getTag()).booleanValue();
    }
}
