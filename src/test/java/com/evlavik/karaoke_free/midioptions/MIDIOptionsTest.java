/*
 * Robolectric tests of the MIDI options screen that is opened from the karaoke player. Each test
 * writes a .kar song into the archive folder, starts the main menu, plays the song and opens the
 * options activity. It then drives the options' ViewPager tabs. Channel switches and the tone bar
 * must make the player swap to a newly generated file. The Lyrics tab must list the charsets ICU
 * detects in the lyric bytes and re-decode the lyrics with the chosen one. Saving must store
 * channels, tone and charset in the options preferences, keyed by file name.
 */
package com.evlavik.karaoke_free.midioptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlavik.karaoke_free.Host;
import com.evlavik.karaoke_free.MIDILyricsPlaybackActivity;
import com.evlavik.karaoke_free.MainMenuActivity;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Songs;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** J21: MIDI options regenerate the playing song (channels muted, tone moved) and save per file. */
@RunWith(RobolectricTestRunner.class)
public class MIDIOptionsTest {

	/**
	 * Preference keys end with this name, e.g. "midi_pref_tone_Little Tune.kar".
	 */
	static final String NAME = "Little Tune.kar";
	File song;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Host.setArchiveFolder(archive);
		// commit() writes the zero play delay synchronously, so it is stored before a test starts
		// the main menu.
		Host.context().getSharedPreferences("MainMenuActivity", 0).edit().putInt("pref_PlayDelay", 0).commit();
		// Notes on channels 1 and 2 (0 and 1 here) at each syllable.
		song = Songs.kar(new File(archive, NAME), "Little Tune", "/Twin", "kle ", "twin", "kle", "/lit", "tle ", "star");
	}

	static MIDILyricsPlaybackActivity play(MainMenuActivity main) {
		// Clearing lastPlayer first keeps the wait below from being met by the player of an
		// earlier song.
		Host.lastPlayer = null;
		MIDILyricsPlaybackActivity midi = Host.playSong(main, NAME, MIDILyricsPlaybackActivity.class);
		Host.waitFor(() -> Host.lastPlayer != null && Host.lastPlayer.isPlaying(), 5000);
		return midi;
	}

	/** Taps the action-bar button with this title. */
	static void tap(Activity a, String title) {
		// Collects every shown view whose content description equals the title.
		List<View> found = new ArrayList<View>();
		find(a.getWindow().getDecorView(), title, found);
		// Exactly one match is required, so a hidden or duplicated button fails the test instead
		// of being clicked by chance.
		assertEquals(title, 1, found.size());
		found.get(0).performClick();
		Host.idle();
	}

	static void find(View v, String title, List<View> found) {
		// isShown also checks the ancestors, so nothing inside a hidden group matches.
		// String.valueOf turns a missing description into "null", which never equals a real title.
		if (v.isShown() && title.equals(String.valueOf(v.getContentDescription()))) found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), title, found);
	}

	/**
	 * Matches by id without checking visibility, so it also finds views on pager pages that are
	 * built but off screen. It returns the list it was given.
	 */
	static List<View> views(View v, int id, List<View> found) {
		if (v.getId() == id) found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, found);
		return found;
	}

	/** Waits for the device's player to play another file than the given one, and returns it. */
	static File swappedFrom(String playing) {
		// Waits up to 10 s for both conditions: a different file is open and its player is
		// playing.
		Host.waitFor(() -> !playing.equals(Host.lastOpened) && Host.lastPlayer.isPlaying(), 10000);
		return new File(Host.lastOpened);
	}

	/** The file's note events as "tick channel note on|off", in track order. */
	static List<String> notes(File f) throws Exception {
		List<String> notes = new ArrayList<String>();
		for (Track t : MidiSystem.getSequence(f).getTracks())
			for (int i = 0; i < t.size(); i++) {
				MidiMessage m = t.get(i).getMessage();
				// The mask keeps the top three bits of the command. NOTE_OFF (0x80) and NOTE_ON
				// (0x90) both give 0x80, while, e.g., 0xA0 stays 0xA0 and is skipped.
				if (m instanceof ShortMessage && (((ShortMessage) m).getCommand() & 0xE0) == 0x80) {
					ShortMessage s = (ShortMessage) m;
					// A NOTE_ON with velocity 0 counts as off, so it lists as "off" like a real
					// NOTE_OFF.
					boolean on = s.getCommand() == ShortMessage.NOTE_ON && s.getData2() > 0;
					// An entry reads, e.g., "960 0 60 off" for tick 960, channel 0, note 60.
					notes.add(t.get(i).getTick() + " " + s.getChannel() + " " + s.getData1() + (on ? " on" : " off"));
				}
			}
		return notes;
	}

	@Test
	public void mutingAChannelAndMovingTheToneRegenerateThePlayingSongAndSaveForTheFile() throws Exception {
		MainMenuActivity main = Host.start();
		MIDILyricsPlaybackActivity midi = play(main);
		assertEquals(song.getAbsolutePath(), Host.lastOpened);
		midi.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();
		// The music is muted before any regeneration, so the check after the swap shows that the
		// mute carries over to the new player.
		tap(midi, midi.getString(R.string.playbackActionModePanel_ToggleMusicBtn)); // music muted
		assertEquals(0f, shadowOf(Host.lastPlayer).getLeftVolume(), 0f);

		MIDIOptionsActivity options = options(midi);
		ViewPager pager = (ViewPager) options.findViewById(R.id.mainMenuViewPager);
		// The song uses two channels, so two switches are expected.
		List<View> switches = views(pager, R.id.midi_options_channels_panel_channel_switch_box_field, new ArrayList<View>());
		assertEquals(2, switches.size());
		// The position is taken before the swap, so the check after it shows the new file resumes
		// rather than restarting.
		int at = Host.lastPlayer.getCurrentPosition();
		switches.get(1).performClick(); // CH 2 off
		File muted = swappedFrom(song.getAbsolutePath());
		assertTrue(Host.lastPlayer.getCurrentPosition() >= at);
		assertEquals("the music stays muted", 0f, shadowOf(Host.lastPlayer).getLeftVolume(), 0f);

		pager.setCurrentItem(1);
		Host.idle();
		SeekBar bar = (SeekBar) options.findViewById(R.id.midi_options_tone_panel_tone_bar);
		View apply = options.findViewById(R.id.midi_options_tone_panel_apply_btn);
		// Progress 12 is no shift. Progress 14 is expected to move note 60 to 62 and to be saved
		// as tone 2.
		bar.setProgress(12 + 2);
		apply.performClick();
		// Both controls must stay disabled until the swap below, then be enabled again.
		assertFalse("no new key while the song is made", bar.isEnabled() || apply.isEnabled());
		File regenerated = swappedFrom(muted.getPath());
		assertTrue(bar.isEnabled() && apply.isEnabled());

		List<String> expected = new ArrayList<String>();
		// The expected notes are the original's channel-0 events with note 60 raised, e.g. "960 0
		// 60 off" becomes "960 0 62 off". Channel-1 events are dropped because that channel is
		// off.
		for (String n : notes(song))
			if (n.split(" ")[1].equals("0")) expected.add(n.replace(" 0 60 ", " 0 62 "));
		assertEquals(expected, notes(regenerated));

		save(options);
		SharedPreferences prefs = MIDIOptionsActivity.getMIDIOptionsFile(options);
		// ~(1 << 1) is -3: every bit set except bit 1, so only CH 2 is off.
		assertEquals(~(1 << 1), prefs.getInt("midi_pref_channels_" + NAME, -1));
		assertEquals(2, prefs.getInt("midi_pref_tone_" + NAME, 0));
		Host.leave(options);
		Host.leave(midi);

		// A later load of the song plays it as saved.
		midi = play(main);
		// A fresh load must open a generated file, not the original path.
		assertNotEquals(song.getAbsolutePath(), Host.lastOpened);
		assertEquals(expected, notes(new File(Host.lastOpened)));
		Host.leave(midi);
	}

	@Test
	public void lyricsTabListsTheCharsetsOfTheLyricBytesAndTheChosenOneRedecodesTheLyrics() throws Exception {
		String[] lyrics = {"/Ça ", "va ", "très ", "bien", "/à ", "bientôt"}; // ISO-8859-1 bytes
		Songs.kar(new File(song.getParentFile(), "Chanson.kar"), "Chanson", lyrics);
		MainMenuActivity main = Host.start();
		MIDILyricsPlaybackActivity midi = Host.playSong(main, "Chanson.kar", MIDILyricsPlaybackActivity.class);
		// The first sung line decodes correctly before any charset is chosen.
		assertEquals("Ça va très bien", Host.lyricRows(midi).get(1));

		MIDIOptionsActivity options = options(midi);
		((ViewPager) options.findViewById(R.id.mainMenuViewPager)).setCurrentItem(2);
		// Tab 2 is the Lyrics tab.
		Host.idle();
		// The expected list runs ICU's detector over the same bytes, concatenated in order.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String l : lyrics) bytes.write(l.getBytes(StandardCharsets.ISO_8859_1));
		List<String> charsets = new ArrayList<String>();
		for (CharsetMatch m : new CharsetDetector().setText(bytes.toByteArray()).detectAll())
			charsets.add(m.getName().replaceAll("_(rtl|ltr)$", ""));
		Spinner chooser = (Spinner) options.findViewById(R.id.midi_options_lyrics_panel_encoding_chooser);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < chooser.getCount(); i++) listed.add(chooser.getItemAtPosition(i).toString());
		assertEquals(charsets, listed);
		chooser.setSelection(listed.indexOf("ISO-8859-2"));
		Host.idle();
		// Byte 0xE8 is è in ISO-8859-1 but č in ISO-8859-2, and 0xE0 goes from à to ŕ. Ç and ô
		// keep the same byte in both. The two sung lines are joined with "\n".
		assertEquals("Ça va trčs bien\nŕ bientôt", ((TextView) options.findViewById(R.id.midi_options_lyrics_panel_lyrics_container)).getText().toString());
		save(options);
		Host.leave(options);
		Host.returnTo(midi);
		// Back in the player, the lyrics are re-decoded with the saved charset.
		assertEquals("Ça va trčs bien", Host.lyricRows(midi).get(1));
		assertEquals("ISO-8859-2", MIDIOptionsActivity.getMIDIOptionsFile(midi).getString("midi_pref_charset_Chanson.kar", null));
		Host.leave(midi);
		midi = Host.playSong(main, "Chanson.kar", MIDILyricsPlaybackActivity.class); // a later load
		assertEquals("Ça va trčs bien", Host.lyricRows(midi).get(1));
		Host.leave(midi);
	}

	@Test
	public void chosenCharsetOutlivesTheOtherTabsCanBeChosenBackAndStaysWithItsSong() throws Exception {
		Songs.kar(new File(song.getParentFile(), "Chanson.kar"), "Chanson", "/Ça ", "va ", "très ", "bien"); // ISO-8859-1 bytes
		// The charset is saved before the player starts, as if it had been chosen in an earlier
		// session.
		SharedPreferences prefs = MIDIOptionsActivity.getMIDIOptionsFile(Host.context());
		prefs.edit().putString("midi_pref_charset_Chanson.kar", "ISO-8859-2").commit(); // chosen and saved before
		MainMenuActivity main = Host.start();
		MIDILyricsPlaybackActivity midi = Host.playSong(main, "Chanson.kar", MIDILyricsPlaybackActivity.class);
		MIDIOptionsActivity options = options(midi);
		((ViewPager) options.findViewById(R.id.mainMenuViewPager)).setCurrentItem(1); // the Key tab builds the Lyrics page beside it
		Host.idle();
		// Saving without visiting the Lyrics tab must keep the stored charset, not overwrite it
		// with a default.
		save(options);
		assertEquals("ISO-8859-2", prefs.getString("midi_pref_charset_Chanson.kar", null));
		Host.leave(options);
		Host.returnTo(midi);

		// The player must follow a change of charset both ways.
		chooseCharset(midi, "ISO-8859-1");
		assertEquals("Ça va très bien", Host.lyricRows(midi).get(1));
		chooseCharset(midi, "ISO-8859-2");
		assertEquals("Ça va trčs bien", Host.lyricRows(midi).get(1));
		Host.leave(midi);

		midi = Host.playSong(main, NAME, MIDILyricsPlaybackActivity.class);
		// Another song is saved without touching its Lyrics tab. It must get the parser's default,
		// not Chanson's ISO-8859-2.
		save(options = options(midi)); // from the Channels tab alone
		assertEquals(MIDIOptionsActivity.midiInfo.getKarParser().getDefaultCharset(), MIDIOptionsActivity.getMIDICharsetName(prefs, NAME));
		Host.leave(options);
		Host.leave(midi);
	}

	static MIDIOptionsActivity options(MIDILyricsPlaybackActivity midi) {
		// The button starts the options activity, and Host.startNext returns that started
		// instance.
		midi.findViewById(R.id.MIDIOptionsShowBtn).performClick();
		return Host.startNext(midi, MIDIOptionsActivity.class);
	}

	/** Chooses the charset on the Lyrics tab of the MIDI options and goes back to the player. */
	static void chooseCharset(MIDILyricsPlaybackActivity midi, String name) {
		MIDIOptionsActivity options = options(midi);
		((ViewPager) options.findViewById(R.id.mainMenuViewPager)).setCurrentItem(2);
		Host.idle();
		Spinner chooser = (Spinner) options.findViewById(R.id.midi_options_lyrics_panel_encoding_chooser);
		for (int i = 0; i < chooser.getCount(); i++)
			if (name.equals(chooser.getItemAtPosition(i))) chooser.setSelection(i);
		Host.idle();
		Host.leave(options);
		Host.returnTo(midi);
	}

	static void save(MIDIOptionsActivity options) {
		tap(options, options.getString(R.string.MIDIOptions_SaveSettingsBtn));
		// Saving asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void failedRegenerationGoesBackToTheOriginalSong() throws Exception {
		MainMenuActivity main = Host.start();
		MIDILyricsPlaybackActivity midi = play(main);
		MIDIOptionsActivity options = options(midi);
		List<View> switches = views(options.findViewById(R.id.mainMenuViewPager), R.id.midi_options_channels_panel_channel_switch_box_field, new ArrayList<View>());
		switches.get(1).performClick();
		File temp = swappedFrom(song.getAbsolutePath());
		// These are the two names beside the first generated file.
		File[] temps = {new File(temp.getParentFile(), "tempMida.mid"), new File(temp.getParentFile(), "tempMidb.mid")};
		try {
			for (File f : temps) { // the temp files can no longer be written
				// Any existing file is removed first so mkdir can succeed. A directory under that
				// name blocks writing the file there.
				f.delete();
				assertTrue(f.mkdir());
			}
			// Turning channel 1 off again asks for another regeneration, which must fail with the
			// error toast and fall back to the original song.
			switches.get(0).performClick();
			Host.waitFor(() -> options.getString(R.string.MIDIOptions_MIDIFileCreation_ErrorMsg).equals(ShadowToast.getTextOfLatestToast()), 10000);
			swappedFrom(temp.getPath());
			assertEquals(song.getAbsolutePath(), Host.lastOpened);
		} finally {
			// delete() removes the empty directories, so later tests can write these files again.
			for (File f : temps) f.delete();
		}
		Host.leave(options);
		Host.leave(midi);
	}
}
