package com.evlavik.karaoke_free;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The app's start, as README runs it: mvn -q test -Dtest=AppStart [-Darchive=/a/folder] [-Dlyrics=/a/folder].
 * Points the archive folder at the given folder (default: one made here with a few songs), starts
 * the lyrics archive's stand-in over the given folder of .lrc files (default: one made here), taps
 * the launcher, waits for the main menu, prints its pages and the archive list, and writes
 * target/start-splash.png and target/start-main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		String given = System.getProperty("archive");
		File archive = given != null && given.length() > 0 ? new File(given) : sampleArchive(new File("target/sample-archive"));
		Host.reset();
		Host.setArchiveFolder(archive.getAbsoluteFile());
		String lyrics = System.getProperty("lyrics");
		File lyricsFolder = lyrics != null && lyrics.length() > 0 ? new File(lyrics) : sampleLyrics(new File("target/sample-lyrics"));
		MainMenuActivity main = Host.start(lyricsFolder.getAbsoluteFile(), "start-splash");

		ViewPager pager = (ViewPager) main.findViewById(R.id.mainMenuViewPager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i));
		System.out.println("Archive folder: " + SongArchiveFragment.archiveFolder);
		System.out.println("Lyrics archive (stand-in) serves: " + lyricsFolder.getAbsolutePath());
		for (String row : Host.archiveRows(main)) System.out.println(row);
		System.out.println("Main menu: " + Host.png(main, "start-main-menu"));
	}

	static File sampleArchive(File dir) throws Exception {
		dir.mkdirs();
		Songs.mp3(new File(dir, "Sample Artist - Sunny Day.mp3"), 20, "Sunny Day", "Sample Artist", "Sample Album", "Pop");
		Songs.lrc(new File(dir, "Sample Artist - Sunny Day.lrc"), "[ti:Sunny Day]", "[ar:Sample Artist]",
				"[00:01.00]The sun is up", "[00:04.00]And so am I", "[00:08.00]La la la");
		Songs.mp3(new File(dir, "Night Song.mp3"), 20, "Night Song", "Other Artist", "Night Album", "Rock");
		Songs.cdg(new File(dir, "Night Song.cdg"), 20);
		Songs.mp3(new File(dir, "Instrumental.mp3"), 15);
		Songs.mp3(new File(dir, "Sample Artist - Rainy Night.mp3"), 20, "Rainy Night", "Sample Artist", "Sample Album", "Pop");
		Songs.kar(new File(dir, "Little Tune.kar"), "Little Tune", "/Twin", "kle ", "twin", "kle", "/lit", "tle ", "star");
		return dir;
	}

	/** Lyrics for the lyrics archive's stand-in: one matches the sample archive's mp3 that has none. */
	static File sampleLyrics(File dir) throws Exception {
		Songs.lrc(new File(dir, "sample artist/rainy night.lrc"), "[ti:Rainy Night]", "[ar:Sample Artist]", "[al:Sample Album]",
				"[la:English]", "[00:01.00]Rain on the window", "[00:04.00]Night on the town", "[00:08.00]Home again");
		Songs.lrc(new File(dir, "sample artist/sunny day (live).lrc"), "[ti:Sunny Day]", "[ar:Sample Artist]", "[al:Live]",
				"[00:01.00]The sun is up tonight", "[00:04.00]And so are you");
		Songs.lrc(new File(dir, "other artist/night song.lrc"), "[ti:Night Song]", "[ar:Other Artist]", "[00:02.00]Stars come out");
		return dir;
	}
}
