package com.evlavik.karaoke_free.midioptions;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evlavik.karaoke_free.AudioFileInfo;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;

import java.util.Iterator;

/**
 * This class manages the channel switcher panel
 */
public class ChannelsSwitcherPanel extends SherlockFragment {
	/**
	 * Bit n set means MIDI channel n (0-15) is enabled. -1 until a view is built; reset from the
	 * parser in onCreateView and after each file rebuild completes.
	 */
	public static int choosedChannelBitMask = -1;
	
	/**
	 * Lets us retrieve the current instance of this class
	 */
	private static ChannelsSwitcherPanel singleton = null;
	
	
	/**
	 * Associates a channel's switch listener with the view highlighted when the channel plays notes
	 */
	private static final class UIAndModelMap {
		private MIDIChannelSwitchBoxListener UIListener;
		private View UIHighlightableForNotes;
		
		private UIAndModelMap(MIDIChannelSwitchBoxListener listener, View highlightable) {
			UIListener = listener;
			UIHighlightableForNotes = highlightable;
		}
	}
	/**
	 * One slot per MIDI channel, indexed 0-15. A slot stays null for channels the file never uses,
	 * so every reader must null-check.
	 */
	private ChannelsSwitcherPanel.UIAndModelMap[] UIMap = new ChannelsSwitcherPanel.UIAndModelMap[16];
	
	
	
	/**
	 * The KarParser in use
	 */
	private KarParser kp;
	
	
	
	/**
	 * The current iterator on the current not-played yet audio event
	 */
	private Iterator<KarParser.NoteEvent> noteIterator = null;
	/**
	 * The current imminent note to play
	 */
	private KarParser.NoteEvent lastExtractedNote = null;
	/**
	 * Highlight alpha per channel, 0-255. Set to 255 on a note-on and halved on every draw step.
	 * Guarded by its own monitor because setMediaProgress and the UI thread both write it.
	 */
	private int[] coloratorChannelsCurrentAlpha = new int[16];
	private static int highlitedNotesColor = 0xFFFFFFFF;
	/**
	 * Controls the redraw process of the channels highlighting
	 */
	private volatile boolean coloratorRunning = false;
	
	
	
	
	
	/**
	 * General MIDI instrument names, indexed by program number
	 */
	private static final int channelsNamesCount = 128;
	private static final String[] channelsNames = new String[channelsNamesCount];
	/**
	 * Channel 9 is always labelled "Percussion" whatever its program. A program outside 0-127
	 * gives "No Name" on any channel, channel 9 included.
	 */
	private static final String getChannelName(final KarParser.MIDIChannelAndInstrumentPair instrument) {
		if ((instrument.Instrument >= 0) && (instrument.Instrument <= channelsNamesCount - 1))
			return instrument.Channel == 9 ? "Percussion" : channelsNames[instrument.Instrument];
		else return "No Name";
	}
	static {
			channelsNames[0] = "Piano - Acoustic Grand Piano";channelsNames[1] = "Piano - Bright Acoustic Piano";channelsNames[2] = "Piano - Electric Grand Piano";channelsNames[3] = "Piano - Honky-tonk Piano";
			channelsNames[4] = "Piano - Electric Piano 1";channelsNames[5] = "Piano - Electric Piano 2";channelsNames[6] = "Piano - Harpsichord";channelsNames[7] = "Piano - Clavi";
			channelsNames[8] = "Chromatic Percussion - Celesta";channelsNames[9] = "Chromatic Percussion - Glockenspiel";channelsNames[10] = "Chromatic Percussion - Music Box";channelsNames[11] = "Chromatic Percussion - Vibraphone";
			channelsNames[12] = "Chromatic Percussion - Marimba";channelsNames[13] = "Chromatic Percussion - Xylophone";channelsNames[14] = "Chromatic Percussion - Tubular Bells";channelsNames[15] = "Chromatic Percussion - Dulcimer";
			channelsNames[16] = "Organ - Drawbar Organ";channelsNames[17] = "Organ - Percussive Organ";channelsNames[18] = "Organ - Rock Organ";channelsNames[19] = "Organ - Church Organ";
			channelsNames[20] = "Organ - Reed Organ";channelsNames[21] = "Organ - Accordion";channelsNames[22] = "Organ - Harmonica";channelsNames[23] = "Organ - Tango Accordion";
			channelsNames[24] = "Guitar - Acoustic Guitar (nylon)";channelsNames[25] = "Guitar - Acoustic Guitar (steel)";channelsNames[26] = "Guitar - Electric Guitar (jazz)";channelsNames[27] = "Guitar - Electric Guitar (clean)";
			channelsNames[28] = "Guitar - Electric Guitar (muted)";channelsNames[29] = "Guitar - Overdriven Guitar";channelsNames[30] = "Guitar - Distortion Guitar";channelsNames[31] = "Guitar - Guitar harmonics";
			channelsNames[32] = "Bass - Acoustic Bass";channelsNames[33] = "Bass - Electric Bass (finger)";channelsNames[34] = "Bass - Electric Bass (pick)";channelsNames[35] = "Bass - Fretless Bass";
			channelsNames[36] = "Bass - Slap Bass 1";channelsNames[37] = "Bass - Slap Bass 2";channelsNames[38] = "Bass - Synth Bass 1";channelsNames[39] = "Bass - Synth Bass 2";
			channelsNames[40] = "Strings - Violin";channelsNames[41] = "Strings - Viola";channelsNames[42] = "Strings - Cello";channelsNames[43] = "Strings - Contrabass";
			channelsNames[44] = "Strings - Tremolo Strings";channelsNames[45] = "Strings - Pizzicato Strings";channelsNames[46] = "Strings - Orchestral Harp";channelsNames[47] = "Strings - Timpani";
			channelsNames[48] = "Ensemble - String Ensemble 1";channelsNames[49] = "Ensemble - String Ensemble 2";channelsNames[50] = "Ensemble - SynthStrings 1";channelsNames[51] = "Ensemble - SynthStrings 2";
			channelsNames[52] = "Ensemble - Choir Aahs";channelsNames[53] = "Ensemble - Voice Oohs";channelsNames[54] = "Ensemble - Synth Voice";channelsNames[55] = "Ensemble - Orchestra Hit";
			channelsNames[56] = "Brass - Trumpet";channelsNames[57] = "Brass - Trombone";channelsNames[58] = "Brass - Tuba";channelsNames[59] = "Brass - Muted Trumpet";
			channelsNames[60] = "Brass - French Horn";channelsNames[61] = "Brass - Brass Section";channelsNames[62] = "Brass - SynthBrass 1";channelsNames[63] = "Brass - SynthBrass 2";
			channelsNames[64] = "Reed - Soprano Sax";channelsNames[65] = "Reed - Alto Sax";channelsNames[66] = "Reed - Tenor Sax";channelsNames[67] = "Reed - Baritone Sax";
			channelsNames[68] = "Reed - Oboe";channelsNames[69] = "Reed - English Horn";channelsNames[70] = "Reed - Bassoon";channelsNames[71] = "Reed - Clarinet";
			channelsNames[72] = "Pipe - Piccolo";channelsNames[73] = "Pipe - Flute";channelsNames[74] = "Pipe - Recorder";channelsNames[75] = "Pipe - Pan Flute";
			channelsNames[76] = "Pipe - Blown Bottle";channelsNames[77] = "Pipe - Shakuhachi";channelsNames[78] = "Pipe - Whistle";channelsNames[79] = "Pipe - Ocarina";
			channelsNames[80] = "Synth Lead - Lead 1 (square)";channelsNames[81] = "Synth Lead - Lead 2 (sawtooth)";channelsNames[82] = "Synth Lead - Lead 3 (calliope)";channelsNames[83] = "Synth Lead - Lead 4 (chiff)";
			channelsNames[84] = "Synth Lead - Lead 5 (charang)";channelsNames[85] = "Synth Lead - Lead 6 (voice)";channelsNames[86] = "Synth Lead - Lead 7 (fifths)";channelsNames[87] = "Synth Lead - Lead 8 (bass + lead)";
			channelsNames[88] = "Synth Pad - Pad 1 (new age)";channelsNames[89] = "Synth Pad - Pad 2 (warm)";channelsNames[90] = "Synth Pad - Pad 3 (polysynth)";channelsNames[91] = "Synth Pad - Pad 4 (choir)";
			channelsNames[92] = "Synth Pad - Pad 5 (bowed)";channelsNames[93] = "Synth Pad - Pad 6 (metallic)";channelsNames[94] = "Synth Pad - Pad 7 (halo)";channelsNames[95] = "Synth Pad - Pad 8 (sweep)";
			channelsNames[96] = "Synth Effects - FX 1 (rain)";channelsNames[97] = "Synth Effects - FX 2 (soundtrack)";channelsNames[98] = "Synth Effects - FX 3 (crystal)";channelsNames[99] = "Synth Effects - FX 4 (atmosphere)";
			channelsNames[100] = "Synth Effects - FX 5 (brightness)";channelsNames[101] = "Synth Effects - FX 6 (goblins)";channelsNames[102] = "Synth Effects - FX 7 (echoes)";channelsNames[103] = "Synth Effects - FX 8 (sci-fi)";
			channelsNames[104] = "Ethnic - Sitar";channelsNames[105] = "Ethnic - Banjo";channelsNames[106] = "Ethnic - Shamisen";channelsNames[107] = "Ethnic - Koto";
			channelsNames[108] = "Ethnic - Kalimba";channelsNames[109] = "Ethnic - Bag pipe";channelsNames[110] = "Ethnic - Fiddle";channelsNames[111] = "Ethnic - Shanai";
			channelsNames[112] = "Percussive - Tinkle Bell";channelsNames[113] = "Percussive - Agogo";channelsNames[114] = "Percussive - Steel Drums";channelsNames[115] = "Percussive - Woodblock";
			channelsNames[116] = "Percussive - Taiko Drum";channelsNames[117] = "Percussive - Melodic Tom";channelsNames[118] = "Percussive - Synth Drum";channelsNames[119] = "Percussive - Reverse Cymbal";
			channelsNames[120] = "Sound Effects - Guitar Fret Noise";channelsNames[121] = "Sound Effects - Breath Noise";channelsNames[122] = "Sound Effects - Seashore";channelsNames[123] = "Sound Effects - Bird Tweet";
			channelsNames[124] = "Sound Effects - Telephone Ring";channelsNames[125] = "Sound Effects - Helicopter";channelsNames[126] = "Sound Effects - Applause";channelsNames[127] = "Sound Effects - Gunshot";
	};
	
	
	/**
	 * Returns the current instance (see private static member for details)
	 */
	public static final ChannelsSwitcherPanel getSingletonInstance() {
		return singleton;
	}
	
	
	/**
	 * Initializes the static color members from resources.
	 * In case the resources are not available, the previous value won't be touched.
	 *
	 * @param context the activity used for the retrieval of the colors
	 */
	private static void initializeColorsFromResources(final Activity context) {
		if (context != null) {
			final Resources rs = context.getResources();
			if (rs != null) {
				highlitedNotesColor = rs.getColor(R.color.channelsSwitcherPanel_PressedNotesColor);
			}
		}
	}
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so getSingletonInstance sees this panel as early as possible.
		// onDestroy clears it again.
		singleton = this;
		super.onCreate(savedInstanceState);
		
		// MIDIOptionsActivity.midiInfo must already hold the file when this fragment is created.
		final AudioFileInfo midiInfo = MIDIOptionsActivity.midiInfo;
		kp = midiInfo.getKarParser();
		
		initializeColorsFromResources(this.getActivity());
	}
	
	@Override
	public void onDestroy() {
		singleton = null;
		super.onDestroy();
	}
	
	/**
	 * Builds a switch box for every MIDI channel used by the file
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.midi_options_channels_panel, container, false);
		final LinearLayout vg = (LinearLayout)v.findViewById(R.id.midi_options_channels_panel_channels_container);
		
		final Iterator<KarParser.MIDIChannelAndInstrumentPair> it = kp.getMIDIUsedInstruments();
		final int enabledBitfield = kp.getMIDIEnabledChannelsBitField();
		final int usedBitField = kp.getMIDIUsedChannelsBitField();
		// Start each view from the parser's enabled set, not from any previous value.
		choosedChannelBitMask = enabledBitfield;
		byte currChannel = 0;
		
		
		/* Fills channelsLbl array with the instrument names of each channel */
		final String[] channelsLbl = new String[16];
		while (it.hasNext()) {
			final KarParser.MIDIChannelAndInstrumentPair instr = it.next();
			// The first instrument seen on a channel gives its label. Later ones on the same
			// channel are appended, e.g. "Piano - Acoustic Grand Piano / Strings - Violin".
			// Channel 9 keeps only "Percussion". Channel values must be 0-15 or this indexing
			// throws.
			if (channelsLbl[instr.Channel] == null) {
				channelsLbl[instr.Channel] = getChannelName(instr);
			}
			else if (instr.Channel != 9) {
				channelsLbl[instr.Channel] = channelsLbl[instr.Channel] + " / " + getChannelName(instr);
			}
		}
		
		/* Cycle for every used channel */
		for (; currChannel < 16; currChannel++) {
			// Only channels flagged in usedBitField get a box, so UIMap entries for the others
			// stay null.
			if ((1 << currChannel & usedBitField) > 0) {
				
				/* Setup the different parts of the box, inflating it */
				View instrumentSwitchBox = inflater.inflate(R.layout.midi_options_channels_panel_channel_switch_box, null);
				TextView chnumb = (TextView)instrumentSwitchBox.findViewById(R.id.midi_options_channels_panel_channel_switch_box_channel_number);
				// Shown 1-based: channel 0 reads "CH 1: ".
				chnumb.setText("CH " + (currChannel + 1) + ": ");
				TextView chtitle = (TextView)instrumentSwitchBox.findViewById(R.id.midi_options_channels_panel_channel_switch_box_title);
				chtitle.setText(channelsLbl[currChannel]);
				View chswitchBox = instrumentSwitchBox.findViewById(R.id.midi_options_channels_panel_channel_switch_box_field);
				
				
				final MIDIChannelSwitchBoxListener UIObj = new MIDIChannelSwitchBoxListener(chswitchBox, (1 << currChannel & enabledBitfield) > 0, currChannel, this);
				// The channel-number label is the view that flashes when this channel plays notes.
				UIMap[currChannel] = new UIAndModelMap(UIObj, chnumb);
				
				vg.addView(instrumentSwitchBox);
			}
		}
		
		return(v);
	}
	
	
	
	/**
	 * Advices this panel that the given MIDI channel was switched 
	 */
	public void adviceInstrumentSwitched(final byte channelToSwitch) {
		// The parser is switched before the file is rebuilt, so getMIDIFile already reflects the
		// new channel state.
		kp.switchInstrument(channelToSwitch);
		
		final MIDIOptionsActivity activity = (MIDIOptionsActivity)this.getActivity();
		activity.setMIDIFileCreationRequester(this);
		String f;
		try {
			f = kp.getMIDIFile(activity);
			// All switches stay disabled until advideMIDIPreparingComplete re-enables them. This
			// happens only when getMIDIFile did not throw. On failure the switches are left
			// enabled and a null file is handed on.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < UIMap.length; i++) {
						if (UIMap[i] != null) {
							UIMap[i].UIListener.setEnabled(false);
						}
					}
					Toast.makeText(activity, R.string.MIDIOptions_MIDIFileCreation_WaitMsg, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			f = null;
			e.printStackTrace();
		}
		// Called on both paths; f is null when the rebuild failed.
		activity.setNewMIDIFileToPlayAfterCreationConfirm(f);
	}
	
	/**
	 * Advices the channel list panel that the task of MIDI file creation is finished and the list can be
	 * enabled again to permit other modifies
	 */
	public void advideMIDIPreparingComplete() {
		// Re-enabling is posted to the UI thread. The bitmask below is updated at once on the
		// calling thread.
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < UIMap.length; i++) {
					if (UIMap[i] != null) {
						UIMap[i].UIListener.setEnabled(true);
					}
				}
			}
		});
		choosedChannelBitMask = kp.getMIDIEnabledChannelsBitField();
	}
	
	
	
	@Override
	public void onResume() {
		// Clears all highlights and rewinds the note iterator to the start before the drawing
		// thread resumes.
		InitNotesColorator(0);
		// The flag is set only inside the thread's run, and it is cleared once getView() returns
		// null or the singleton is gone.
		if (!coloratorRunning) {
			new ColoratorThread().start();
		}
		super.onResume();
	}
	
	/**
	 * Thread that periodically posts a redraw step of the notes highlighting to the UI thread,
	 * until the panel view is gone
	 */
	private class ColoratorThread extends Thread {
		/**
		 * Minimum milliseconds between posted draw steps. 255 halves to 0 in 8 steps, so a flash
		 * fades in roughly 200 ms.
		 */
		private static final long REDRAW_DELAY = 25;
		
		public ColoratorThread() {
			super();
		}
		
		
		
		@Override
		public void run() {
			long currTime;
			long lastTime;
			final ColoratorThread thisColorator = this;
			
			/* Initialize trigger time */
			lastTime = System.currentTimeMillis();
			coloratorRunning = true;
			
			// Polls the clock without sleeping and posts a step only once REDRAW_DELAY has passed.
			while (coloratorRunning) {
				/* Tests if the time elapsed is upper than the constant redraw time */
				currTime = System.currentTimeMillis();
				if (currTime > lastTime + REDRAW_DELAY) {
					final View v = getView();
					// No view means the panel is gone, so the loop ends and onResume may start a
					// new thread.
					if (v == null) {
						coloratorRunning = false;
					}
					else {
						// At most one draw step is queued on the UI thread at a time. The token is
						// cleared by the posted runnable after it draws.
						if (!UIOverloadingToken) {
							UIOverloadingToken = true;
							v.post(new Runnable() {
								@Override
								public void run() {
									coloratorDrawStep();
									thisColorator.UIOverloadingToken = false;
								}
							});
						}
						currTime = System.currentTimeMillis();
						lastTime = currTime;
					}
				}
			}
		}
		
		/**
		 * This flag is important to avoid overloading the UI Thread with runnable action:
		 * while it is set to true, no new redraw is posted until the UI finished to draw
		 * the previous one
		 */
		private volatile boolean UIOverloadingToken = false;
	}
	
	private void coloratorDrawStep() {
		if (this.singleton != null) {
			for (int i = 0; i < UIMap.length; i++) {
				if (UIMap[i] != null) {
					final View viewToAnimate = UIMap[i].UIHighlightableForNotes;
					/* Retrieve the parent view to invalidate */
					final ViewParent pv = viewToAnimate.getParent();
					final View parentView;
					if ((pv != null) && (pv instanceof View)) {
						parentView = (View)pv;
					} else {
						parentView = null;
					}
			        
					// Keeps the RGB of the configured colour and replaces its alpha with the
					// channel's level. For example, alpha 127 gives 0x7F in the top byte.
					int currentColor = highlitedNotesColor & 0x00FFFFFF;
					currentColor |= coloratorChannelsCurrentAlpha[i] << 24;
					viewToAnimate.setBackgroundColor(currentColor);
					// The parent is invalidated so the label's new background is redrawn.
					if (parentView != null) {
						parentView.invalidate();
					}
					synchronized (coloratorChannelsCurrentAlpha) {
						// Halving makes the flash decay: 255, 127, 63, 31, ... 0.
						coloratorChannelsCurrentAlpha[i] /= 2;
					}
				}
			}
			if (this.singleton == null) {
				coloratorRunning = false;
			}
		}
		else {
			coloratorRunning = false;
		}
	}
	
	/**
	 * Initializes the members to colorate notes starting from a specific time
	 * @param time The time where played notes colorations will be displayed, 0 if start from the beginning
	 */
	private void InitNotesColorator(final long time) {
		try {
			for (int i = 0; i < UIMap.length; i++) {
				coloratorChannelsCurrentAlpha[i] = 0;
			}
			noteIterator = kp.getNoteEventsIt();
			if ((noteIterator != null) && (noteIterator.hasNext())) {
				// Stops on the first note at or after the given time, or on the last note if none
				// is that late. This leaves lastExtractedNote as the next note to process.
				do {
					lastExtractedNote = noteIterator.next();
				} while (noteIterator.hasNext() && (lastExtractedNote.noteTime < time));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances the notes up to the given media time, lighting the channels of the note-on events met.
	 * The notes iterator is reinitialized if it is not set or lags more than 3 seconds behind.
	 * @param ems Milliseconds elapsed from the audio beginning
	 */
	public void setMediaProgress(final long ems) {
		if (!this.isHidden()) {
			// Rewinds when no note is pending or playback is more than 3000 ms past it, e.g. a
			// pending note at 10000 and ems 13500. That covers forward seeks without stepping
			// through every skipped note.
			if ((lastExtractedNote == null) || (ems > lastExtractedNote.noteTime + 3000)) {
				InitNotesColorator(ems);
			}
			if (lastExtractedNote != null) {
				while (noteIterator.hasNext() && (lastExtractedNote.noteTime < ems)) {
					// Only note-on events on channels that have a box and are currently enabled
					// light up.
					if ((UIMap[lastExtractedNote.noteChannel] != null) && (lastExtractedNote.isNoteOn) && (kp.isMIDIChannelEnabled(lastExtractedNote.noteChannel))) {
						synchronized(coloratorChannelsCurrentAlpha) {
							coloratorChannelsCurrentAlpha[lastExtractedNote.noteChannel] = 255;
						}
					}
					lastExtractedNote = noteIterator.next();
				};
			}
		}
	}
	
}
