/*
 * Calls KaraokeWebGetter.searchForLRC on lyrics files written under a "lyrics" folder passed to
 * Host.startLyricsArchive, and checks the three kinds of answer: results with URLs and labelled
 * infos, not found, and a communication error that carries the server's message.
 */
package com.evlavik.karaoke_free.karaoke_web_getter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evlavik.karaoke_free.Host;
import com.evlavik.karaoke_free.Songs;
import com.evlavik.karaoke_free.karaoke_web_getter.KaraokeWebGetter.KaraokeWebGetterResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

/** The lyrics archive's answers, read into results: several entries, NOT FOUND, and ERROR with its message. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeWebGetterTest {

	/**
	 * Labels put in front of each tag in the result infos, in the order title, artist, album,
	 * language.
	 */
	private static final String[] NAMES = { "Title", "Artist", "Album", "Language" };
	private File lyrics;

	@Before
	public void setUp() {
		Host.reset();
		lyrics = new File(Environment.getExternalStorageDirectory(), "lyrics");
		Host.startLyricsArchive(lyrics);
	}

	@Test
	public void answerBecomesEntriesNotFoundOrTheServersError() throws Exception {
		Songs.lrc(new File(lyrics, "abba/queen.lrc"), "[ti:Dancing Queen]", "[ar:ABBA]", "[al:Arrival]", "[la:English]", "[00:01.00]You can dance");
		Songs.lrc(new File(lyrics, "queen/bohemian.lrc"), "[ti:Bohemian Rhapsody]", "[ar:Queen]", "[00:01.00]Is this the real life");
		Songs.lrc(new File(lyrics, "queen/other.lrc"), "[ti:Another One]", "[ar:Queen]");

		// The first argument is matched against the title and the second against the artist,
		// ignoring case: "queen" as artist finds both Queen songs, while "Queen" as title below
		// finds only Dancing Queen.
		KaraokeWebGetterResult found = KaraokeWebGetter.searchForLRC("", "queen", NAMES);
		assertEquals(KaraokeWebGetterResult.RESULT_OK, found.resultStatus);
		assertArrayEquals(new URL[] { new URL("http://www.lyrics-archive.example/KaraokeSingMe/queen/bohemian.lrc"),
				new URL("http://www.lyrics-archive.example/KaraokeSingMe/queen/other.lrc") }, found.resultFiles);
		// Each info ends with a newline after its last line, and tags a file lacks, such as the
		// album here, are left out.
		assertArrayEquals(new String[] { "Title: Bohemian Rhapsody\nArtist: Queen\n", "Title: Another One\nArtist: Queen\n" }, found.resultInfos);
		found = KaraokeWebGetter.searchForLRC("Queen", "", NAMES);
		assertArrayEquals(new String[] { "Title: Dancing Queen\nArtist: ABBA\nAlbum: Arrival\nLanguage: English\n" }, found.resultInfos);

		KaraokeWebGetterResult notFound = KaraokeWebGetter.searchForLRC("Waterloo", "ABBA", NAMES);
		assertEquals(KaraokeWebGetterResult.RESULT_NOT_FOUND, notFound.resultStatus);

		// A folder named zz.lrc cannot be read, so the same query that just gave not found now
		// gives an error instead of skipping the entry.
		assertTrue(new File(lyrics, "zz.lrc").mkdir());
		KaraokeWebGetterResult error = KaraokeWebGetter.searchForLRC("Waterloo", "ABBA", NAMES);
		assertEquals(KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR, error.resultStatus);
		assertTrue(error.resultStatus != notFound.resultStatus);
		assertArrayEquals(new String[] { "The lyrics archive cannot read zz.lrc" }, error.resultInfos);
	}
}
