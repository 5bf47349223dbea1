package com.evlavik.karaoke_free.listener;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Font chooser where both colour and font parameters can be set.
 * <p/>
 * It listens to:
 * - one Spinner for the start level of the gradient          with a non-null tag
 * - one Spinner for the stop level of the gradient           with a null tag
 * - one SeekBar for the font size offset, shown in a TextView
 * <p/>
 * The classes using this as preferences listener require the following fields of interest:
 * <field sharedPrefKey>_FontColorFrom       integer   The Spinner selected position
 * <field sharedPrefKey>_FontColorTo         integer   The Spinner selected position
 * <field sharedPrefKey>_FontSize            integer   The offset from the current font size
 */
public class FontChooserPreferenceListener implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{
    /** Min value for the font seek bar */
    public static final int SIZE_SEEK_BAR_MIN_VALUE = -10;

    /** Preference key suffix: spinner from */
    public final static String FROM_SPINNER_PREF_SUFFIX = "_FontColorFrom";

    /** Preference key suffix: spinner to */
    public final static String TO_SPINNER_PREF_SUFFIX = "_FontColorTo";

    /** Preference key suffix: seekbar for size */
    public final static String SIZE_SEEKBAR_PREF_SUFFIX = "_FontSize";

    /** Shared prefs object ref */
    private SharedPreferences sharedPref;

    /** Shared pref key to override */
    private String sharedPrefKey;

    /** Preference value changed listener */
    private OnPreferenceValueChangedListener prefListener;

    /** Seek bar text view */
    private TextView seekBarTV;

    /** Original size of the text view */
    private float TextViewOriginalSize;

    /** Old value of the seek bar */
    private int seekBarOldValue;

    /** Current value of the seek bar */
    private int seekBarCurrVal;

    /** Default spinner from index */
    private int spinnerFromDefVal;

    /** Default spinner to index */
    private int spinnerToDefVal;

    /** Seek bar label, to prepend to the numeric value */
    private String seekBarTVLabelText;

    /**
     * Constructor
     *
     * @param sp                Shared prefs object
     * @param spKey             Shared pref key
     * @param spinnerFromDefVal Spinner start level for the gradient, default value
     * @param spinnerToDefVal   Spinner stop  level for the gradient, default value
     * @param seekbarDefValue   Default seek bar value
     * @param seekBarTV         Seek bar label view
     * @param seekBarTVLabelText Seek bar label, to prepend to the numeric value
     * @param listener          Preference value changed listener
     */
    public FontChooserPreferenceListener(
            SharedPreferences sp,
            String spKey,
            int spinnerFromDefVal, int spinnerToDefVal, int seekbarDefValue,
            TextView seekBarTV, String seekBarTVLabelText,
            OnPreferenceValueChangedListener listener)
    {
        sharedPref              = sp;
        sharedPrefKey           = spKey;
        prefListener            = listener;
        this.seekBarTV          = seekBarTV;
        // A space is appended so the number is separated from the label, e.g. "Size" gives "Size
        // +3".
        this.seekBarTVLabelText = seekBarTVLabelText + " ";
        // seekBarOldValue follows each accepted size, so a rejected size change rolls back to the
        // last accepted one, this constructor value until then.
        seekBarOldValue         = seekbarDefValue;
        seekBarCurrVal          = seekbarDefValue;
        this.spinnerFromDefVal  = spinnerFromDefVal;
        this.spinnerToDefVal    = spinnerToDefVal;
    }

    /**
     * Sets the original size of the text view
     *
     * @param size The original size before adapting to the seek bar
     */
    public final void setTextViewOriginalSize(float size)
    {
        // The base size starts at 0, so it must be set before the first progress change or the
        // preview size is the bare offset.
        TextViewOriginalSize = size;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        boolean allow = true;
        Object  tag   = parent.getTag();

        String keyName;
        // The spinner's tag selects the key: any non-null tag means the gradient start spinner,
        // null means the stop spinner.
        if (tag != null)
            keyName = sharedPrefKey + FROM_SPINNER_PREF_SUFFIX;
        else
            keyName = sharedPrefKey + TO_SPINNER_PREF_SUFFIX;

        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, keyName, position);

        // There is no rollback here: a rejected selection stays shown in the spinner but is not
        // saved.
        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value
            sharedPref.edit().putInt(keyName, position).commit();
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, keyName, position);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        boolean allow = true;
        Object  tag   = parent.getTag();

        String keyName;
        if (tag != null)
            keyName = sharedPrefKey + FROM_SPINNER_PREF_SUFFIX;
        else
            keyName = sharedPrefKey + TO_SPINNER_PREF_SUFFIX;

        // When the selection is cleared, the default index for that spinner is proposed and saved
        // instead.
        int newval = (tag != null) ? spinnerFromDefVal : spinnerToDefVal;
        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, keyName, newval);

        if (allow)
        {
            // Listener doesn't forbid the change, so save the default value
            sharedPref.edit().putInt(keyName, newval).commit();
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, keyName, newval);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress 0 maps to -10, so progress 13 stores +3 and progress 10 stores 0.
        seekBarCurrVal = progress + SIZE_SEEK_BAR_MIN_VALUE;

        String newval = Integer.toString(seekBarCurrVal);
        // Zero and positive offsets get an explicit "+", e.g. "+0" or "+3"; negatives already
        // carry "-" from toString.
        seekBarTV.setText(seekBarTVLabelText + ((seekBarCurrVal >= 0) ? "+" + newval : newval));
        // The preview is applied before the listener is asked, e.g. base 18 with offset -4 shows
        // 14sp even if the change is then rejected.
        seekBarTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextViewOriginalSize + seekBarCurrVal);

        // Programmatic changes, including the rollback in onStopTrackingTouch, are vetted and
        // persisted at once through this path.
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
        boolean allow   = true;
        String  keyName = sharedPrefKey + SIZE_SEEKBAR_PREF_SUFFIX;

        if (prefListener != null)
            allow = prefListener.onPreferenceValueBeingChanged(sharedPref, keyName, seekBarCurrVal);

        if (allow)
        {
            // Listener doesn't forbid the change, so save the new value
            sharedPref.edit().putInt(keyName, seekBarCurrVal).commit();
            seekBarOldValue = seekBarCurrVal;
            if (prefListener != null)
                prefListener.onPreferenceValueChanged(sharedPref, keyName, seekBarCurrVal);
        }
        else
        {
            // Converts back to progress, e.g. an old value of 0 gives progress 10. This
            // setProgress re-enters onProgressChanged with fromUser false.
            seekBar.setProgress(seekBarOldValue - SIZE_SEEK_BAR_MIN_VALUE);
        }
    }
}
