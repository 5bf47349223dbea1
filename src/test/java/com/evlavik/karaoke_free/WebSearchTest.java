/*
 * Drives the main menu's web search page through Robolectric. Each test resets Host, points the
 * archive at an "Archive" folder under external storage, then reaches the page through
 * webSearchPage. The MIDI search is checked by the browser intent it starts. The LRC search is
 * checked by lyrics files written under Host.lyricsArchive, the results dialog they produce, the
 * copy saved in the archive's DownloadedLRC folder and the play panel opened on it. Results arrive
 * after the click, so the tests poll with Host.waitFor.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J25, J26: the web search page searches for MIDI songs in the browser and for LRC lyrics on the lyrics archive. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {

	private File archive;

	@Before
	public void setUp() {
		Host.reset();
		archive = new File(Environment.getExternalStorageDirectory(), "Archive");
		Host.setArchiveFolder(archive);
	}

	/** Starts the app and goes to the web search page through the menu. */
	private MainMenuActivity webSearchPage() {
		MainMenuActivity main = Host.start();
		// The alert dialog shown at start is dismissed before the menu item is clicked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(main).clickMenuItem(0x03);
		Host.idle();
		return main;
	}

	private static void type(MainMenuActivity main, int field, String text) {
		((EditText) main.findViewById(field)).setText(text);
	}

	private static AlertDialog waitForDialog(String message) {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void midiSearchOpensTheBrowserOnTheEncodedText() {
		MainMenuActivity main = webSearchPage();
		main.findViewById(R.id.searchPanel_MIDISearch_Btn).performClick();
		// With the field empty, the click only raises the no-value toast and starts nothing.
		assertEquals(main.getString(R.string.searchPanel_NoValueInsertedMsg), ShadowToast.getTextOfLatestToast());

		type(main, R.id.searchPanel_MIDISearch_TextField, " Let It Be / live ");
		main.findViewById(R.id.searchPanel_MIDISearch_Btn).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The text is trimmed and form-encoded: spaces become "+" and "/" becomes "%2F", which
		// gives "Let+It+Be+%2F+live" in the query.
		assertEquals("http://www.vanbasco.com/it/search.html?q=Let+It+Be+%2F+live&resultsperpage=50&lyrics=on", browser.getDataString());
	}

	@Test
	public void lrcSearchListsTheMatchesAndThePickIsDownloadedAndPlayed() throws Exception {
		// Two files match the title and artist, an English one with an album tag and an Italian
		// one without it; the third file, by another artist, must not appear.
		Songs.lrc(new File(Host.lyricsArchive(), "mr big/with you.lrc"), "[ti:To Be With You]", "[ar:Mr. Big]",
				"[al:Lean into It]", "[la:English]", "[00:01.00]Hold on little girl");
		File italian = Songs.lrc(new File(Host.lyricsArchive(), "mr big/with you (it).lrc"), "[ti:To Be With You]",
				"[ar:Mr. Big]", "[la:Italiano]", "[00:01.00]Aspetta ragazza", "[00:03.00]Dimmi chi");
		Songs.lrc(new File(Host.lyricsArchive(), "queen.lrc"), "[ti:Dancing Queen]", "[ar:ABBA]", "[00:01.00]You can dance");
		MainMenuActivity main = webSearchPage();

		type(main, R.id.searchPanel_LRCSearch_Title_TextField, "to be with you");
		type(main, R.id.searchPanel_LRCSearch_Artist_TextField, "Mr. Big");
		main.findViewById(R.id.searchPanel_LRCSearch_Btn).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.searchPanel_LRCSearch_SearchDialog_ResultsFoundTitle), shadowOf(results).getTitle());
		ListAdapter rows = results.getListView().getAdapter();
		// The typed title is lower case, yet both "To Be With You" files match, so matching
		// ignores case.
		assertEquals(2, rows.getCount());
		// Each row joins the labelled tags, skipping any the file lacks (the Italian file has no
		// Album line), with the file's URL, whose spaces are written as %20; the Italian file
		// comes first here.
		assertEquals("Title: To Be With You\nArtist: Mr. Big\nLanguage: Italiano"
				+ " http://www.lyrics-archive.example/KaraokeSingMe/mr%20big/with%20you%20(it).lrc", Host.text(rows.getView(0, null, null)));
		assertEquals("Title: To Be With You\nArtist: Mr. Big\nAlbum: Lean into It\nLanguage: English"
				+ " http://www.lyrics-archive.example/KaraokeSingMe/mr%20big/with%20you.lrc", Host.text(rows.getView(1, null, null)));

		shadowOf(results).clickOnItem(0);
		// The saved name is built from the typed artist and title, "Mr. Big" and "to be with you",
		// not from the file's own tags.
		File downloaded = new File(archive, "DownloadedLRC/Mr. Big - to be with you.lrc");
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		assertEquals(new String(Files.readAllBytes(italian.toPath())), new String(Files.readAllBytes(downloaded.toPath())));
		PlayPanelActivity panel = Host.startNext(main, PlayPanelActivity.class);
		assertEquals(downloaded, PlayPanelActivity.selectedFile);
		// The play panel reads the downloaded file's [la:] tag, so its metadata label shows
		// Italiano.
		Host.waitFor(() -> Host.text(panel.findViewById(R.id.metaDataLbl)).contains("Italiano"), 10000);
	}

	@Test
	public void aPickInAnyScriptIsDownloadedAndTheScreenTurningMeanwhileCrashesNothing() throws Exception {
		File lrc = Songs.lrc(new File(Host.lyricsArchive(), "Кино/Группа крови.lrc"), "[ti:Группа крови]", "[ar:Кино]", "[00:01.00]Тёплое место");
		MainMenuActivity main = webSearchPage();
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception that escapes a thread during the test is collected here; the old handler
		// is put back in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			type(main, R.id.searchPanel_LRCSearch_Artist_TextField, "Кино");
			type(main, R.id.searchPanel_LRCSearch_Title_TextField, "Группа крови");
			main.findViewById(R.id.searchPanel_LRCSearch_Btn).performClick();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
			// Recreating the activity while the results dialog is open stands for a screen
			// rotation during the pick.
			main.recreate(); // the screen turns as the pick is made
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitForDialog(main.getString(R.string.searchPanel_LRCSearch_SearchDialog_FileDownloadSuccess));
			// The pause and the idle give any late work after the success dialog a chance to run,
			// and to crash, before crashes is checked.
			Thread.sleep(300);
			Host.idle();
			assertEquals(new String(Files.readAllBytes(lrc.toPath())),
					new String(Files.readAllBytes(new File(archive, "DownloadedLRC/Кино - Группа крови.lrc").toPath())));
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void lrcSearchTellsWhenNothingIsGivenOrFoundOrTheServerFails() throws Exception {
		MainMenuActivity main = webSearchPage();
		main.findViewById(R.id.searchPanel_LRCSearch_Btn).performClick();
		assertEquals(main.getString(R.string.searchPanel_NoValueInsertedMsg), ShadowToast.getTextOfLatestToast());

		String notFound = main.getString(R.string.searchPanel_LRCSearch_SearchDialog_NotFoundMsg);
		type(main, R.id.searchPanel_LRCSearch_Artist_TextField, "Nobody");
		main.findViewById(R.id.searchPanel_LRCSearch_Btn).performClick();
		// An artist with no file in the lyrics archive gives the not-found dialog.
		AlertDialog message = waitForDialog(notFound);

		// A folder named like a lyrics file: the server fails to read it and says so.
		assertTrue(new File(Host.lyricsArchive(), "broken.lrc").mkdirs());
		main.findViewById(R.id.searchPanel_LRCSearch_Btn).performClick();
		// A folder named broken.lrc makes the archive answer with an error; the dialog shows the
		// not-found text followed by the server's message, and "!=" checks that it is a new dialog
		// rather than the earlier one.
		assertTrue(waitForDialog(notFound + "The lyrics archive cannot read broken.lrc") != message);
		// A failed search starts no activity.
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);
	}
}
