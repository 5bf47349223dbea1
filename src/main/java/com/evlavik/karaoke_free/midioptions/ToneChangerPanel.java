/*
 * Lets the user shift the current MIDI file by whole semitones and apply the shift. A SeekBar
 * offset by 12 picks the value, and the apply button passes it to adviceToneChanged. That method
 * sets the tone on the parser taken from MIDIOptionsActivity.midiInfo, registers this panel as
 * requester and asks the parser for a MIDI file path, passing the activity as the parser's
 * creation progress listener. The panel stays disabled until the activity calls
 * advideMIDIPreparingComplete, which enables it again and records the applied tone in the static
 * choosedToneValue that the activity's save action reads.
 */
package com.evlavik.karaoke_free.midioptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evlavik.karaoke_free.AudioFileInfo;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;

public class ToneChangerPanel extends SherlockFragment {
	/**
	 * Last applied tone. It is reset from the parser on each onCreateView, and the save action
	 * removes the stored key when it is 0.
	 */
	public static int choosedToneValue=0;
	private KarParser kp;
	/**
	 * Set in onCreate and cleared in onDestroy; MIDIFileCreated checks it for null before calling
	 * back.
	 */
	private static ToneChangerPanel singleton = null;

	TextView currentValueLbl = null;

	TextView currentSavedValueLbl = null;
	
	SeekBar toneBar = null;

	/** Return the singleton instance of this Class (null if not instantiated yet). */
	public static final ToneChangerPanel getSingletonInstance() {
		return singleton;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		singleton=this;
		super.onCreate(savedInstanceState);
		AudioFileInfo midiInfo=MIDIOptionsActivity.midiInfo;
		// MIDIOptionsActivity.midiInfo must already be set when this fragment is created.
		kp=midiInfo.getKarParser();
	}

	@Override
	public void onDestroy() {
		singleton=null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int currentToneValue=kp.getMIDISelectedTone();
		choosedToneValue=currentToneValue;
		View v=inflater.inflate(R.layout.midi_options_tone_panel, container, false);
		currentValueLbl=(TextView)v.findViewById(R.id.midi_options_tone_panel_current_value_lbl);
		currentValueLbl.setText(""+currentToneValue);
		currentSavedValueLbl=(TextView)v.findViewById(R.id.midi_options_tone_panel_current_saved_value_lbl);
		currentSavedValueLbl.setText(getString(R.string.MIDIOptions_ToneTab_CurrValueLbl)+" "+currentToneValue);
		toneBar=(SeekBar)v.findViewById(R.id.midi_options_tone_panel_tone_bar);
		// The bar starts at -12 semitones
		toneBar.setProgress(currentToneValue+12);
		toneBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps the bar position back to semitones, e.g. progress 15 shows 3 and progress 0
				// shows -12.
				currentValueLbl.setText(""+(toneBar.getProgress()-12));
			}
		});

		Button applyBtn=(Button)v.findViewById(R.id.midi_options_tone_panel_apply_btn);
		applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newToneValue=toneBar.getProgress()-12;
				// Equal values skip recreation, so pressing apply without moving the bar does
				// nothing.
				if (choosedToneValue != newToneValue) {
					// New value is different, apply it
					adviceToneChanged(newToneValue);
				}
			}});
		return v;
	}
	
	public void adviceToneChanged(int newTone) {
		// The tone is set before getMIDIFile is called, so the requested file uses the new value.
		kp.setMIDISelectedTone((byte)newTone);
        
	    final MIDIOptionsActivity activity=(MIDIOptionsActivity)getActivity();
	    // Registered so that MIDIFileCreated can route completion back to this panel.
	    activity.setMIDIFileCreationRequester(this);
	    String midiFilePath;
	    try {
	        midiFilePath=kp.getMIDIFile(activity);
            activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout vg=(LinearLayout)getView().findViewById(R.id.midi_options_tone_panel_content_panel);
					// The panel stays disabled until advideMIDIPreparingComplete enables it again.
					// Its children (the bar and the apply button) are disabled one by one.
					vg.setEnabled(false);
					for (int i=0; i<vg.getChildCount(); i++) vg.getChildAt(i).setEnabled(false);
					Toast.makeText(activity, R.string.MIDIOptions_MIDIFileCreation_WaitMsg, Toast.LENGTH_SHORT).show();
				}});

	    } catch (Exception e) {
	        // A null path makes the activity go back to the original file once creation ends. The
	        // parser gets back the last applied tone, and the user is told.
	        midiFilePath=null;
	        kp.setMIDISelectedTone((byte)choosedToneValue);
	        Toast.makeText(activity, R.string.MIDIOptions_MIDIFileCreation_ErrorMsg, Toast.LENGTH_LONG).show();
	        e.printStackTrace();
	    }
	    // Runs on both paths; when creation ends, the activity plays this path, or the original
	    // file if the path is null or empty.
	    activity.setNewMIDIFileToPlayAfterCreationConfirm(midiFilePath);
	}

	public void advideMIDIPreparingComplete() {
		// Read from the parser rather than the bar, so the label and choosedToneValue show the
		// tone the parser holds.
		final int currentToneValue=kp.getMIDISelectedTone();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout vg=(LinearLayout)getView().findViewById(R.id.midi_options_tone_panel_content_panel);
				vg.setEnabled(true);
				for (int i=0; i<vg.getChildCount(); i++) vg.getChildAt(i).setEnabled(true);
				currentSavedValueLbl.setText(getString(R.string.MIDIOptions_ToneTab_CurrValueLbl)+" "+currentToneValue);
			}
		});
		// Updated only here, so until creation ends the apply button still compares against the
		// previous tone.
		choosedToneValue=currentToneValue;
	}

}
