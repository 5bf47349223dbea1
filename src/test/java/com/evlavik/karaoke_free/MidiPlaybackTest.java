/*
 * Plays generated MIDI files through the play panel into the MIDI lyrics playback activity and
 * checks the lyric rows, the timing of each syllable's colour, a seek combined with a lyrics
 * offset, and files whose lyric events are missing or only line breaks. setUp stores a zero play
 * delay so the music starts at once, and position polls the seek bar in the action bar's custom
 * view as the playback clock in milliseconds. Each test leaves the playback activity through
 * Host.leave at its end.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlavik.karaoke_free.lyrics_scrollers.DynamicForegroundColorSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** J18: a .kar plays with its lyrics in time; a .mid without lyrics plays its music only. */
@RunWith(RobolectricTestRunner.class)
public class MidiPlaybackTest {

	static final int UNSUNG = 0xFFFFFFFF, SUNG = 0xFFFF0000; // the default lyrics colours, white to red

	File archive;

	@Before
	public void setUp() {
		Host.reset();
		archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Host.setArchiveFolder(archive);
		// With pref_PlayDelay at 0 the syllable start times in the tests count from the moment
		// playback begins.
		Host.context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit()
				.putInt("pref_PlayDelay", 0).commit();
	}

	/**
	 * The seek bar progress is compared with syllable times in milliseconds throughout the tests.
	 */
	static int position(MIDILyricsPlaybackActivity midi) {
		return ((SeekBar) midi.getSupportActionBar().getCustomView().findViewById(R.id.playbackPanel_TrackBar)).getProgress();
	}

	/**
	 * Each poll checks all four syllables of the first sung row against their start times while
	 * the player runs up to 2400 ms.
	 */
	@Test
	public void karaokeFileShowsItsLyricRowsAndSingsEachSyllableWhenThePlayerReachesIt() throws Exception {
		// One syllable a beat at 120 bpm: "Twin" at 500 ms, "kle " 1000, "twin" 1500, "kle" 2000, "lit" 2500...
		Songs.kar(new File(archive, "Little Tune.kar"), "Little Tune", "/Twin", "kle ", "twin", "kle", "/lit", "tle ", "star");
		MainMenuActivity main = Host.start();
		PlayPanelActivity panel = Host.openSong(main, "Little Tune.kar");
		assertTrue(((TextView) panel.findViewById(R.id.metaDataLbl)).getText().toString().contains("Title: Little Tune"));
		panel.findViewById(R.id.playBtn).performClick();
		MIDILyricsPlaybackActivity midi = Host.startNext(panel, MIDILyricsPlaybackActivity.class);

		// A lyric event starting with '/' opens a new row and loses the slash, so "/Twin" "kle "
		// "twin" "kle" join to "Twinkle twinkle" and "/lit" "tle " "star" to "little star",
		// between the introduction and conclusion rows.
		assertEquals(Arrays.asList(midi.getString(R.string.MIDILyricsPlaybackActivity_IntroductionLyricString),
				"Twinkle twinkle", "little star", midi.getString(R.string.MIDILyricsPlaybackActivity_ConclusionLyricString)), Host.lyricRows(midi));
		// Index 1 is the first sung row, after the introduction row at index 0.
		TextView row = (TextView) ((LinearLayout) midi.findViewById(R.id.mainLyricsLL)).getChildAt(1);
		long[] starts = {500, 1000, 1500, 2000};
		boolean seenHalfSung = false;
		// A syllable not yet started must be white and one started more than 300 ms ago must be
		// red; inside that 300 ms either colour is allowed while it changes.
		while (position(midi) < 2400) {
			int before = position(midi);
			Host.waitFor(() -> position(midi) != before, 2000);
			int at = position(midi);
			// Polls at or before the first syllable's start, or before the row holds spanned text,
			// are skipped.
			if (at <= starts[0] || !(row.getText() instanceof Spanned)) continue;
			DynamicForegroundColorSpan[] spans = ((Spanned) row.getText()).getSpans(0, row.length(), DynamicForegroundColorSpan.class);
			int sung = 0;
			for (int i = 0; i < 4; i++) {
				int colour = spans[i].getForegroundColor();
				if (at < starts[i]) assertEquals("syllable " + i + " at " + at + " ms", UNSUNG, colour);
				else if (at > starts[i] + 300) assertEquals("syllable " + i + " at " + at + " ms", SUNG, colour);
				if (colour == SUNG) sung++;
			}
			// Proves that the row colours syllable by syllable, e.g. a poll at 1900 ms finds
			// syllables 0 to 2 red and syllable 3, starting at 2000 ms, still white.
			seenHalfSung |= sung > 0 && sung < 4;
		}
		assertTrue(seenHalfSung);
		// Once every syllable is sung, the row's own text colour turns red, and by then the player
		// has reached at least 2500 ms, where "lit" starts.
		Host.waitFor(() -> row.getCurrentTextColor() == SUNG, 2000);
		assertTrue(position(midi) >= 2500);
		Host.leave(midi);
	}

	/**
	 * With the lyrics ahead of the music, syllable 1 ("kle ", 1000 ms) is already sung and
	 * syllable 3 ("kle", 2000 ms) is not, although the music stands at 0.
	 */
	@Test
	public void aSeekColoursTheSyllablesForTheLyricsOffset() throws Exception {
		Songs.kar(new File(archive, "Long Tune.kar"), "Long Tune", "/Twin", "kle ", "twin", "kle", "/lit", "tle ", "star", "/how ", "I ", "won", "der");
		MIDILyricsPlaybackActivity midi = Host.playSong(Host.start(), "Long Tune.kar", MIDILyricsPlaybackActivity.class);
		// The pause is toggled only after the player is really playing.
		Host.waitFor(() -> Host.lastPlayer != null && Host.lastPlayer.isPlaying(), 5000);
		shadowOf(midi).clickMenuItem(0); // Play/Pause
		// The action mode button brings up the offset controls, and the idle lets them appear
		// before the decor view is searched for the button.
		midi.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();
		for (int i = 0; i < 3; i++) midi.getWindow().getDecorView().findViewById(6).performClick(); // Offset +1500
		Host.seekTo(midi, 0); // the lyrics at 1500 ms

		DynamicForegroundColorSpan[] syllables = LRCPlaybackTest.words((TextView) ((LinearLayout) midi.findViewById(R.id.mainLyricsLL)).getChildAt(1));
		assertEquals(4, syllables.length);
		assertEquals(SUNG, syllables[1].getForegroundColor());
		assertEquals(UNSUNG, syllables[3].getForegroundColor());
		Host.leave(midi);
	}

	/**
	 * A trailing CR ends "Twinkle" and the lone CR LF ends "little", neither leaving text in a
	 * row.
	 */
	@Test
	public void lineBreaksEndingAWordOrAloneAndTheConclusionRowInItsTurn() throws Exception {
		// "kle" ends with a CR, a CR LF comes alone; the CRs after "star" (3000 ms) let the music run past the conclusion (4000 ms)
		Songs.kar(new File(archive, "Breaks.kar"), "Breaks", "/Twin", "kle\r", "lit", "tle", "\r\n", "star", "\r", "\r", "\r");
		MIDILyricsPlaybackActivity midi = Host.playSong(Host.start(), "Breaks.kar", MIDILyricsPlaybackActivity.class);

		String conclusion = midi.getString(R.string.MIDILyricsPlaybackActivity_ConclusionLyricString);
		assertEquals(Arrays.asList(midi.getString(R.string.MIDILyricsPlaybackActivity_IntroductionLyricString),
				"Twinkle", "little", "star", conclusion), Host.lyricRows(midi));
		TextView last = (TextView) ((LinearLayout) midi.findViewById(R.id.mainLyricsLL)).getChildAt(4);
		// The conclusion row, index 4, leaves white once its turn comes, within the 8 s wait.
		Host.waitFor(() -> last.getCurrentTextColor() != UNSUNG, 8000);
		Host.leave(midi);
	}

	/**
	 * Both a .mid with no lyric events and a .kar whose lyric events are only line breaks open
	 * without the lyrics layout but with the MIDI options button, and their music still moves the
	 * seek bar.
	 */
	@Test
	public void midiFileWithoutLyricsPlaysItsMusicOnly() throws Exception {
		File tune = Songs.kar(new File(archive, "Tune.mid"), "Tune");
		File blank = Songs.kar(new File(archive, "Blank.kar"), "Blank", "\r", "\n"); // lyric events that are only line breaks
		MainMenuActivity main = Host.start();
		for (File song : new File[] {tune, blank}) {
			MIDILyricsPlaybackActivity midi = Host.playSong(main, song.getName(), MIDILyricsPlaybackActivity.class);

			assertNull(midi.findViewById(R.id.mainLyricsLL));
			assertEquals(View.VISIBLE, midi.findViewById(R.id.MIDIOptionsShowBtn).getVisibility());
			Host.waitFor(() -> position(midi) > 0, 5000);
			// lastOpened must be the song's own absolute path, so each file in turn was the one
			// opened.
			assertEquals(song.getAbsolutePath(), Host.lastOpened);
			Host.leave(midi);
		}
	}
}
