/*
 * Tests LRC lyric playback under Robolectric. Two tests drive the app through Host, playing
 * generated files from an archive and checking lyric row colours as playback advances, pauses,
 * seeks and shifts by an offset. One test checks that leaving an LRC-only song during its start
 * delay starts nothing else. Two tests parse LRC text with LRCTimedLyrics and compare it against
 * the flat listing that events() builds.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavik.karaoke_free.lyrics.lrc.LRCTimedLyrics;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents;
import com.evlavik.karaoke_free.lyrics_scrollers.DynamicForegroundColorSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J17: LRC lyrics scrolled and coloured in time, with an mp3 or alone. */
@RunWith(RobolectricTestRunner.class)
public class LRCPlaybackTest {

	/** The options' default lyrics colours: white, sung red. */
	static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000;

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void rowsColourWordByWordInTimeAndASeekRecolours() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Duo.mp3"), 20); // long enough that no stall of the host reaches its end before the pause
		Songs.lrc(new File(archive, "Duo.lrc"), "[ti:Duo]", "[00:00.50]Sun <00:01.00>shine", "[00:02.00]Rain");
		MainMenuActivity main = Host.start(archive, 0, 1);
		LRCLyricsPlaybackActivity lrc = Host.playSong(main, "Duo.mp3", LRCLyricsPlaybackActivity.class);
		LinearLayout rows = (LinearLayout) lrc.findViewById(R.id.mainLyricsLL);

		assertEquals(4, rows.getChildCount());
		TextView sunshine = (TextView) rows.getChildAt(1), rain = (TextView) rows.getChildAt(2);
		assertEquals("Sun shine", sunshine.getText().toString().trim());
		assertEquals("Rain", rain.getText().toString().trim());
		// Rain starts at 2000 ms, so once it leaves white, both words of the first row (500 and
		// 1000 ms) must be fully sung.
		Host.waitFor(() -> rain.getCurrentTextColor() != WHITE, 5000);
		assertEquals(RED, sunshine.getCurrentTextColor());
		TextView end = (TextView) rows.getChildAt(3); // the conclusion row, at 3000 ms
		Host.waitFor(() -> end.getCurrentTextColor() != WHITE, 5000);

		shadowOf(lrc).clickMenuItem(0); // Play/Pause
		Host.idle();
		assertFalse(Host.lastPlayer.isPlaying());
		// At 1200 ms the first span is fully coloured, while the second is part-way between the
		// plain and sung colours.
		Host.seekTo(lrc, 1200); // "Sun " sung, "shine" being sung
		assertEquals(RED, words(sunshine)[0].getForegroundColor());
		assertNotEquals(RED, words(sunshine)[1].getForegroundColor());
		assertNotEquals(WHITE, words(sunshine)[1].getForegroundColor());
		assertEquals(WHITE, rain.getCurrentTextColor());
		// Position 0 comes before the first line at 500 ms, so every row returns to white.
		Host.seekTo(lrc, 0);
		assertEquals(WHITE, sunshine.getCurrentTextColor());
		assertEquals(WHITE, rain.getCurrentTextColor());
		lrc.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();
		// Each click adds 500 ms to the offset, so five clicks give 2500.
		for (int i = 0; i < 5; i++) lrc.getWindow().getDecorView().findViewById(6).performClick(); // Offset +2500
		Host.seekTo(lrc, 0); // the lyrics at 2500 ms
		// With the offset, position 0 shows the lyrics at 2500 ms: Sunshine (500 ms) is fully sung
		// and Rain (2000 ms) has begun.
		assertEquals(RED, sunshine.getCurrentTextColor());
		assertNotEquals(WHITE, rain.getCurrentTextColor());
		Host.leave(lrc);
	}

	@Test
	public void lrcAloneLeftDuringItsStartDelayDoesNotSkipToTheNextSong() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.lrc(new File(archive, "First.lrc"), "[ti:First]", "[00:00.10]Short");
		Songs.lrc(new File(archive, "Second.lrc"), "[ti:Second]", "[00:00.10]Next");
		// The play delay is 3 s and the autoplay mode is 2; Second.lrc gives the player a next
		// song it could move on to.
		MainMenuActivity main = Host.start(archive, 3, 2);
		PlayPanelActivity panel = Host.openSong(main, "First.lrc");
		panel.findViewById(R.id.playBtn).performClick();
		LRCLyricsPlaybackActivity lrc = Host.startNext(panel, LRCLyricsPlaybackActivity.class);

		shadowOf(lrc).clickMenuItem(android.R.id.home);
		Host.leave(lrc);
		long end = System.currentTimeMillis() + 3000 + 2100 + 500; // delay, the LRC's timeline, a margin
		// The condition depends only on the wall clock, so this acts as a wait that keeps the
		// looper and app threads running; 10000 ms is more than the 5600 ms needed.
		Host.waitFor(() -> System.currentTimeMillis() > end, 10000);
		Host.returnTo(panel);

		assertFalse(panel.isFinishing());
		// No next song was started from the panel, even after the delay and the LRC's timeline had
		// passed.
		assertNull(shadowOf(panel).getNextStartedActivity());
	}

	@Test
	public void timeTagsRepeatedForALineAndWordTagsWithinOne() throws Exception {
		File f = Songs.lrc(new File(Environment.getExternalStorageDirectory(), "rules.lrc"),
				"[ti:Rules]", "[ar:Someone]", "[la:en]",
				"[00:10.00][00:40.00]Chorus", "[01:02.50]Hel<01:03.00>lo <01:03.50>you", "[00:05]Plain",
				"[2.25]Short", "[00:30.123]Millis", "[00:55.00]F:Her line", "[01:10.00]<01:10.00>Set <01:10.50>it");
		LRCTimedLyrics lyrics = new LRCTimedLyrics(f);

		// Events are sorted by time. A doubled tag yields Chorus twice, and [00:05] and [2.25]
		// read as 5000 and 2250. "F:" sets the female flag and is removed from the text. A word
		// tag equal to its line's time adds no second event at 70000.
		assertEquals("2250 /Short\n5000 /Plain\n10000 /Chorus\n30123 /Millis\n40000 /Chorus\n55000 /Her line (her)\n"
				+ "62500 /Hel\n63000 lo\n63500 you\n70000 /Set\n70500 it\n", events(lyrics));
		// With no end tag, the last event falls 1000 ms after the final word at 70500.
		assertEquals(71500, lyrics.getLyricsSet().last().getStarting());
		assertEquals("Rules", lyrics.getSongTitle());
		assertEquals("Someone", lyrics.getSongArtist());
		assertEquals("en", lyrics.getLanguage());
	}

	@Test
	public void tenthsAWordTagEndingALineAnUnknownTagAndAnEndTag() throws Exception {
		LRCTimedLyrics lyrics = new LRCTimedLyrics(Songs.lrc(new File(Environment.getExternalStorageDirectory(), "more.lrc"),
				"[ti:More]", "[Chorus]", "[00:01.5]Tenths", "[00:03.00]Word <00:03.50>end<00:05.00>",
				"[00:05.00]Next <00:05.50>one", "[00:09.00]"));

		// The unknown [Chorus] tag gives no event, and [00:01.5] reads as 1500. The trailing
		// <00:05.00> on a line adds no text event.
		assertEquals("1500 /Tenths\n3000 /Word\n3500 end\n5000 /Next\n5500 one\n", events(lyrics));
		assertEquals(9000, lyrics.getLyricsSet().last().getStarting()); // the conclusion at the end tag
	}

	/**
	 * Lists only text events as "time text", with " /" marking a line start and " (her)" marking
	 * the female flag.
	 */
	static String events(LRCTimedLyrics lyrics) {
		StringBuilder events = new StringBuilder();
		for (LyricEvents.LyricEvent e : lyrics.getLyricsSet())
			if (e.getLyricEventType() == LyricEvents.LET_TEXT)
				events.append(e.getStarting()).append(e.getOptionFlag() == LyricEvents.LTEO_NEW_LINE ? " /" : " ")
						.append(e.getText().trim()).append(e.getGenderFlag() == LyricEvents.LTEG_FEMALE ? " (her)" : "").append('\n');
		return events.toString();
	}

	static DynamicForegroundColorSpan[] words(TextView row) {
		CharSequence t = row.getText();
		// A row whose text is not Spanned gives an empty array.
		return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), DynamicForegroundColorSpan.class) : new DynamicForegroundColorSpan[0];
	}
}
