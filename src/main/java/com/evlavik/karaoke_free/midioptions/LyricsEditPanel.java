/*
 * Detects the likely charsets of the lyric bytes with ICU on the first creation, caches their
 * names in static fields, and lets the user pick one from a spinner to re-render the lyrics
 * preview. The static fields outlive each panel instance, so later instances skip detection and
 * restore the last chosen charset. setCharset writes into the preview view, so it works only after
 * onCreateView has run.
 */
package com.evlavik.karaoke_free.midioptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evlavik.karaoke_free.AudioFileInfo;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

public class LyricsEditPanel extends SherlockFragment implements AdapterView.OnItemSelectedListener {
	/** Default charset name of the lyrics */
	public static String startCharsetName = "US-ASCII";
	/** Charset name actually loaded */
	public static String choosedCharsetName = "US-ASCII";
	/** We don't want to detect every time the file charset */
	public static String[] detectedCharset = null;
	
	private KarParser kp;
	private TextView previewTextField;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final AudioFileInfo midiInfo = MIDIOptionsActivity.midiInfo;
		kp = midiInfo.getKarParser();
		
		// Detection runs only while no result is cached; if it yields nothing the field stays
		// null, so the next creation tries again.
		if (detectedCharset == null) {
			// Both names fall back to the parser default only when detection runs afresh, so an
			// earlier choice is not reset.
			choosedCharsetName = startCharsetName = kp.getDefaultCharset();
			final byte[] byteStream = kp.getLyricsByteStream();
			if ((byteStream == null) || (byteStream.length == 0)) {
				detectedCharset = null;
			}
			else {
				/* Operations to detect */
				CharsetDetector chsdec = new CharsetDetector();
				chsdec.setText(byteStream);
				// ICU returns the matches ordered from highest confidence down, so the spinner
				// lists the likeliest charset first.
				CharsetMatch[] cm = chsdec.detectAll();
				if ((cm == null) || (cm.length == 0)) {
					detectedCharset = null;
				}
				else {
					/* Transforms CharsetMatch array into a charset names array to be presented to the spinner */
					String[] charsetNames = new String[cm.length];
					for (int i = 0; i < cm.length; i++) {
						charsetNames[i] = cm[i].getName();
						int indexOf;
						// Cuts a direction suffix, preferring "_rtl" when present; for example
						// "ABC_ltr" becomes "ABC". Since the index must be above zero, a name that
						// starts with the suffix is kept whole.
						if (charsetNames[i].indexOf("_rtl") < 0) {
							indexOf = charsetNames[i].indexOf("_ltr");
						}
						else {
							indexOf = charsetNames[i].indexOf("_rtl");
						}
						if (indexOf > 0) {
							charsetNames[i] = charsetNames[i].substring(0, indexOf);
						}
					}
					detectedCharset = charsetNames;
				}
			}
		}
	}

	/**
	 * Builds the charset chooser and the lyrics preview
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.midi_options_lyrics_panel, container, false);
		final Spinner chooser = (Spinner)v.findViewById(R.id.midi_options_lyrics_panel_encoding_chooser);
		// An empty array keeps the adapter valid when nothing was detected.
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, (detectedCharset == null) ? (new String[0]) : detectedCharset);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooser.setAdapter(adapter);
		chooser.setOnItemSelectedListener(this);
		
		previewTextField = (TextView)v.findViewById(R.id.midi_options_lyrics_panel_lyrics_container);
		
		if (detectedCharset == null) {
			previewTextField.setText(R.string.MIDIOptions_LyricsTab_NoValidCharsetEncodingFound);
		} else {
			// Restores the last chosen charset, which survives in the static field across panel
			// instances, also in the spinner so that its first selection keeps it.
			final int chosen = adapter.getPosition(choosedCharsetName);
			if (chosen >= 0) chooser.setSelection(chosen);
			setCharset(choosedCharsetName);
		}
		
		return(v);
	}

	/**
	 * Stores the name in the shared static field and renders the whole lyrics preview decoded with
	 * it.
	 */
	public void setCharset(final String charsetName) {
		choosedCharsetName = charsetName;
		previewTextField.setText(kp.getCompletePreviewString(charsetName));
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Guards against a position outside the cached names.
		if ((detectedCharset != null) && (position < detectedCharset.length)) {
			setCharset(detectedCharset[position]);
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}
	
	
	
	
}
