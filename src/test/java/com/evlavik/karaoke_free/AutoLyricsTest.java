/*
 * Drives the automatic lyrics path: an mp3 with no .lrc beside it, one .lrc placed in the lyrics
 * archive folder, then the song's play panel is opened, the single search result picked, the
 * downloaded file awaited under DownloadedLRC, and playback started to check that the lyrics show
 * and scroll. Each wait polls a condition for up to 10000 ms.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J27: opening an mp3 without lyrics searches the lyrics archive; the pick is downloaded, stored and played. */
@RunWith(RobolectricTestRunner.class)
public class AutoLyricsTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void mp3WithoutLyricsGetsThemFromTheArchiveAndPlaysThem() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Archive");
		Songs.mp3(new File(archive, "Sample Artist - Rainy Night.mp3"), 6, "Rainy Night", "Sample Artist", "Weather", "Pop");
		Songs.lrc(new File(Host.lyricsArchive(), "rainy.lrc"), "[ti:Rainy Night]", "[ar:Sample Artist]",
				"[00:00.50]Rain on the window", "[00:02.00]Night on the town");
		Host.setArchiveFolder(archive);
		Host.context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit().putInt("pref_PlayDelay", 0).commit();
		MainMenuActivity main = Host.start();
		// With the start dialog gone, the later wait tells the search results apart by their list
		// view.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		List<String> rows = Host.archiveRows(main);
		// The song is the second archive row, indented and tagged MP3.
		assertEquals("  Sample Artist - Rainy Night.mp3 MP3", rows.get(1));
		Host.clickArchiveRow(main, 0, 0);
		PlayPanelActivity panel = Host.startNext(main, PlayPanelActivity.class);
		// A dialog without a list view, such as a plain message, does not satisfy this wait.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly one result, matching the single .lrc put in the lyrics archive.
		assertEquals(1, results.getListView().getAdapter().getCount());
		shadowOf(results).clickOnItem(0);

		// Expected path: a DownloadedLRC folder inside the archive, with the mp3's base name.
		File lrc = new File(archive, "DownloadedLRC/Sample Artist - Rainy Night.lrc");
		// Both must hold: the panel's include1 view tagged TRUE and the archive fragment's static
		// refresh flag raised.
		Host.waitFor(() -> Boolean.TRUE.equals(panel.findViewById(R.id.include1).getTag()) && SongArchiveFragment.notifyFileListChangedOnResume, 10000);
		// Asks the song archive database rather than the disk, so the downloaded file must also be
		// recorded there.
		assertTrue(Arrays.asList(SongArchiveDatabase.getFilesInFolder(SongArchiveFragment.songArchiveDB, lrc.getParentFile(), archive, false, null)).contains(lrc));

		panel.findViewById(R.id.playBtn).performClick();
		LRCLyricsPlaybackActivity playback = Host.startNext(panel, LRCLyricsPlaybackActivity.class);
		View lyrics = playback.findViewById(R.id.mainLyricsLL);
		// (?s) lets .* cross line breaks, and the order checks that the first line comes before
		// the second.
		assertTrue(Host.text(lyrics), Host.text(lyrics).matches("(?s).*Rain on the window.*Night on the town.*"));
		// Each poll draws a frame; a scroll above 0 shows the lyrics moved on during playback.
		Host.waitFor(() -> scrollAfterDrawing(playback, lyrics) > 0, 10000);
	}

	/** Draws the screen as a device does (a smooth scroll moves on at each frame) and tells how far the lyrics are scrolled. */
	private static int scrollAfterDrawing(Activity a, View lyrics) {
		// Wrapped so this method throws no checked exception; a failed render fails the wait
		// instead.
		try {
			Host.png(a, "auto-lyrics-playback");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The scroll is read from the parent, which holds the lyrics view and scrolls it.
		return ((View) lyrics.getParent()).getScrollY();
	}
}
