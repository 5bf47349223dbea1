/*
 * Covers the main menu's song archive list and the browsers it opens, mostly on one fixture built
 * by startOnSongs: files in nested folders, paired and lone lyrics, a zip, and one tagged mp3
 * outside the archive. The tests check the grouped rows (archive, playlists, cloud services,
 * artists, albums, genres), and what a folder, zip, artist, album or genre row opens. They also
 * cover live search in the list and in a browser, the long-click tools for deleting, sending,
 * adding to a playlist and pairing files, the import of shared files, the file filter and the
 * rescan on a new start. Rows are compared as trimmed text built by each adapter, and the helpers
 * find and click rows by that text.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.actionbarsherlock.widget.SearchView;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsManager;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveBrowser;
import com.evlavik.karaoke_free.song_archive_browser.FolderEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The song archive page (J4-J10): lists, browsers, search, file tools and import. */
@RunWith(RobolectricTestRunner.class)
public class SongArchiveTest {

	/**
	 * This is the external storage root: the archive is its Songs folder, and Download sits beside
	 * it, outside the archive.
	 */
	private final File ext = Environment.getExternalStorageDirectory();
	private final File archive = new File(ext, "Songs");

	@Before
	public void setUp() {
		Host.reset();
	}

	/** Subfolders, a zip, pairs and lone files with tags in the archive; one tagged mp3 outside it. */
	private MainMenuActivity startOnSongs() throws Exception {
		// Love Song.mp3 with its same-named cdg shows as one MP3+G row, and Lone.lrc, which has no
		// audio, is listed by itself.
		Songs.mp3(new File(archive, "Pop/Love Song.mp3"), 5, "Love Song", "Singer A", "Album X", "Pop");
		Songs.cdg(new File(archive, "Pop/Love Song.cdg"), 5);
		Songs.lrc(new File(archive, "Pop/Lone.lrc"), "[00:01.00]la");
		Songs.mp3(new File(archive, "Pop/Solo.mp3"), 5, "Solo", "Singer D", "Album V", "Pop");
		Songs.kar(new File(archive, "Pop/Italian/Volare.kar"), "Volare", "vo", "la", "re");
		// Night Song pairs with its lrc as MP3+LRC, and Orphan.cdg, which has no mp3, is listed
		// alone.
		Songs.mp3(new File(archive, "Night Song.mp3"), 5, "Night Song", "Singer B", "Album Y", "Rock");
		Songs.lrc(new File(archive, "Night Song.lrc"), "[00:01.00]night");
		Songs.mp3(new File(archive, "Alone.mp3"), 5, "Alone", "Singer A", "Album Z", "Pop");
		Songs.cdg(new File(archive, "Orphan.cdg"), 5);
		// The zip's entries are first written to the cache folder, so the loose copies never sit
		// in the archive.
		File parts = new File(Host.context().getCacheDir(), "zip");
		Songs.mp3(new File(parts, "Love Me.mp3"), 5);
		Songs.cdg(new File(parts, "Love Me.cdg"), 5);
		Songs.kar(new File(parts, "Tune.kar"), "Tune", "a");
		Songs.lrc(new File(parts, "Words.lrc"), "[00:01.00]w");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(archive, "Hits.zip")))) {
			// The zip browser lists these entries in this order, with Love Me.cdg folded into the
			// MP3+G row.
			for (String n : new String[] { "Words.lrc", "Love Me.mp3", "Tune.kar", "Love Me.cdg" }) {
				z.putNextEntry(new ZipEntry(n));
				z.write(Files.readAllBytes(new File(parts, n).toPath()));
			}
		}
		// This file lies outside the archive, yet its tags still feed the Singer C, Album W and
		// Jazz rows, and search finds it, while no archive row shows it.
		Songs.mp3(new File(ext, "Download/Outside.mp3"), 5, "Outside Tune", "Singer C", "Album W", "Jazz");
		Host.setArchiveFolder(archive);
		return Host.start();
	}

	@Test
	public void j4_archiveListShowsEveryGroupAndBackCollapsesThem() throws Exception {
		PlaylistsManager.addPlaylist(PlaylistsManager.getPlaylistsFile(Host.context()), "Party");
		MainMenuActivity main = startOnSongs();

		// The archive group lists the subfolder first and then the files by name. Orphan.cdg is
		// kept because nothing pairs with it, and the Love Song files stay inside Pop.
		assertEquals(Arrays.asList("Karaoke archive", "  Pop SUBFOLDER", "  Alone.mp3 MP3", "  Hits.zip ZIP Archive",
				"  Night Song.mp3 MP3+LRC", "  Orphan.cdg CDG Lyrics", "Playlists", "  Edit playlists…", "  Party PLAYLIST",
				"Cloud services", "  Edit cloud services…", "Artists", "  Singer A", "  Singer B", "  Singer C", "  Singer D",
				"Albums", "  Singer A - Album X", "  Singer A - Album Z", "  Singer B - Album Y", "  Singer C - Album W",
				"  Singer D - Album V", "Genres", "  Jazz", "  Pop", "  Rock"), Host.archiveRows(main));

		ExpandableListView list = list(main);
		// Groups 0-5 are the six headed groups, and all are expanded so Back has something to
		// collapse.
		for (int g = 0; g < 6; g++) list.expandGroup(g);
		Host.png(main, "archive-list");
		// The latest dialog is kept, so an exit question shown after Back would fail assertSame.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		for (int g = 0; g < 6; g++) assertFalse(list.isGroupExpanded(g));
		assertSame("no exit question while groups were open", before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void j5_aFolderOpensABrowserANestedFolderAnotherAndASongThePlayPanel() throws Exception {
		MainMenuActivity main = startOnSongs();

		// The subtitle is the path from the archive root: Pop here, then Pop/Italian for the
		// nested folder.
		click(main, "Pop SUBFOLDER", false);
		SongArchiveBrowser pop = Host.startNext(main, SongArchiveBrowser.class);
		assertEquals("Pop", pop.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("Italian SUBFOLDER", "Lone.lrc LRC Lyrics", "Love Song.mp3 MP3+G", "Solo.mp3 MP3"), rows(pop));

		click(pop, "Italian SUBFOLDER", false);
		SongArchiveBrowser italian = Host.startNext(pop, SongArchiveBrowser.class);
		assertEquals("Pop/Italian", italian.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("Volare.kar MIDI"), rows(italian));

		// The song is clicked in the Pop browser, and PlayPanelActivity.selectedFile must hold the
		// file from the archive.
		click(pop, "Love Song.mp3 MP3+G", false);
		Host.startNext(pop, PlayPanelActivity.class);
		assertEquals(new File(archive, "Pop/Love Song.mp3"), PlayPanelActivity.selectedFile);
	}

	@Test
	public void j6_aZipListsItsSongsAndPlaysTheExtractedMp3WithItsCdg() throws Exception {
		MainMenuActivity main = startOnSongs();

		// Clicking the zip's mp3 extracts it into Utils.AppTempDir, and selectedFile is set only
		// after that, so the test waits for it before it takes the panel.
		click(main, "Hits.zip ZIP Archive", false);
		SongArchiveBrowser zip = Host.startNext(main, SongArchiveBrowser.class);
		assertEquals(Arrays.asList("Words.lrc LRC Lyrics", "Love Me.mp3 MP3+G", "Tune.kar MIDI"), rows(zip));

		click(zip, "Love Me.mp3 MP3+G", false);
		Host.waitFor(() -> PlayPanelActivity.selectedFile != null, 5000);
		Host.startNext(zip, PlayPanelActivity.class);
		assertEquals(new File(Utils.AppTempDir, "Love Me.mp3"), PlayPanelActivity.selectedFile);
		// The cdg extracted beside the mp3 must be found as its partner and hold data.
		File partner = SongArchiveFragment.getAssociatedFile(PlayPanelActivity.selectedFile);
		assertEquals(new File(Utils.AppTempDir, "Love Me.cdg"), partner);
		assertTrue(partner.length() > 0);
	}

	@Test
	public void j7_anArtistAlbumOrGenreListsItsTracks() throws Exception {
		MainMenuActivity main = startOnSongs();

		click(main, "Singer A", false);
		SongArchiveBrowser artist = Host.startNext(main, SongArchiveBrowser.class);
		// An artist lists each album as a heading followed by that album's tracks.
		assertEquals(Arrays.asList("Album X", "Love Song.mp3 MP3+G", "Album Z", "Alone.mp3 MP3"), rows(artist));

		click(main, "Singer B - Album Y", false);
		assertEquals(Arrays.asList("Night Song.mp3 MP3+LRC"), rows(Host.startNext(main, SongArchiveBrowser.class)));

		click(main, "Pop", false);
		SongArchiveBrowser genre = Host.startNext(main, SongArchiveBrowser.class);
		// The genre lists its albums in this order, each followed by its track, and the Alone row
		// then opens the panel on the archive file.
		assertEquals(Arrays.asList("Singer D - Album V", "Solo.mp3 MP3", "Singer A - Album X", "Love Song.mp3 MP3+G",
				"Singer A - Album Z", "Alone.mp3 MP3"), rows(genre));
		click(genre, "Alone.mp3 MP3", false);
		Host.startNext(genre, PlayPanelActivity.class);
		assertEquals(new File(archive, "Alone.mp3"), PlayPanelActivity.selectedFile);
	}

	@Test
	public void j8_typingFiltersEveryGroupClearingRestoresAndTheBrowserSearchFilters() throws Exception {
		MainMenuActivity main = startOnSongs();
		// A snapshot of the unfiltered rows, used to check that clearing the query restores them
		// exactly.
		List<String> all = Host.archiveRows(main);

		search(main, "pop");
		List<String> found = rowsWhen(main, r -> r.size() > 0 && r.get(0).equals("Search results"));
		// For "pop", matching songs go into a leading Search results group, the archive keeps the
		// Pop folder, and the genre group keeps Pop. Artists and Albums keep only their headers,
		// while the playlist and cloud groups keep their edit rows.
		assertEquals(Arrays.asList("Search results", "  Love Song.mp3 MP3+G", "  Solo.mp3 MP3", "Karaoke archive", "  Pop SUBFOLDER",
				"Playlists", "  Edit playlists…", "Cloud services", "  Edit cloud services…", "Artists", "Albums", "Genres", "  Pop"), found);

		search(main, "");
		rowsWhen(main, r -> r.equals(all));

		click(main, "Hits.zip ZIP Archive", false);
		SongArchiveBrowser zip = Host.startNext(main, SongArchiveBrowser.class);
		// The first ActionMenuItemView in the zip browser is its search item, and tapping it
		// brings up the SearchView that takes the query.
		View searchItem = find(zip.getWindow().getDecorView(), "ActionMenuItemView");
		searchItem.performClick();
		Host.idle();
		((SearchView) find(zip.getWindow().getDecorView(), "SearchView")).setQuery("Love", false);
		// The test waits for the count to leave the unfiltered 3 before it reads the single match.
		Host.waitFor(() -> zip.getListView().getAdapter().getCount() != 3, 5000);
		assertEquals(Arrays.asList("Love Me.mp3 MP3+G"), rows(zip));
	}

	@Test
	public void searchNarrowsAQueryThatGrowsAndStartsAfreshAfterClearing() throws Exception {
		MainMenuActivity main = startOnSongs();

		search(main, "song");
		rowsWhen(main, r -> r.contains("  Night Song.mp3 MP3+LRC") && r.contains("  Love Song.mp3 MP3+G"));
		// Growing the query from "song" to "night song" must drop Love Song; the first five rows
		// show Night Song twice in the results and once under the archive.
		search(main, "night song");
		List<String> narrowed = rowsWhen(main, r -> !r.contains("  Love Song.mp3 MP3+G"));
		assertEquals(Arrays.asList("Search results", "  Night Song.mp3 MP3+LRC", "  Night Song.mp3 MP3+LRC", "Karaoke archive",
				"  Night Song.mp3 MP3+LRC"), narrowed.subList(0, 5));

		search(main, "");
		rowsWhen(main, r -> r.get(0).equals("Karaoke archive"));
		// After clearing, "outside" must be searched afresh: the mp3 outside the archive shows up
		// even though no earlier result held it.
		search(main, "outside");
		List<String> fresh = rowsWhen(main, r -> r.get(0).equals("Search results"));
		assertEquals(Arrays.asList("Search results", "  Outside.mp3 MP3", "Karaoke archive"), fresh.subList(0, 3));
	}

	@Test
	public void aBrowserSearchFollowsADeletionAndATurnedBrowserKeepsItsFolderAfterANestedOne() throws Exception {
		MainMenuActivity main = startOnSongs();
		click(main, "Pop SUBFOLDER", false);
		// The browser is built through an ActivityController from the intent the click started, so
		// it can be recreated later.
		ActivityController<SongArchiveBrowser> pop = Robolectric.buildActivity(SongArchiveBrowser.class, shadowOf(main).getNextStartedActivity()).setup();

		pop.get().onQueryTextChange("so");
		// "so" matches Love Song and Solo. Long-click item 0 followed by Yes deletes Solo, and the
		// filtered list must drop it without a new query.
		Host.waitFor(() -> rows(pop.get()).equals(Arrays.asList("Love Song.mp3 MP3+G", "Solo.mp3 MP3")), 5000);
		click(pop.get(), "Solo.mp3 MP3", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Arrays.asList("Love Song.mp3 MP3+G"), rows(pop.get()));

		pop.get().onQueryTextChange("");
		// Clearing the query lists the folder's three remaining rows, since Solo is gone.
		Host.waitFor(() -> rows(pop.get()).size() == 3, 5000);
		click(pop.get(), "Italian SUBFOLDER", false);
		Host.leave(Host.startNext(pop.get(), SongArchiveBrowser.class));
		// After a nested Italian browser is opened and left, the recreated Pop browser must still
		// show Pop and its own rows.
		pop.recreate();
		assertEquals("Pop", pop.get().getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("Italian SUBFOLDER", "Lone.lrc LRC Lyrics", "Love Song.mp3 MP3+G"), rows(pop.get()));
	}

	@Test
	public void withoutTheIndexAFolderListsItsSongsAndAMissingOneNothing() throws Exception {
		MainMenuActivity main = startOnSongs();
		for (String folder : new String[] { "Pop", "Gone" }) {
			// The provider is built directly on a folder, with null for its other arguments. Pop
			// lists its four rows, and the Gone folder, which does not exist, gives an empty list.
			SongArchiveBrowser.startBrowsing(new FolderEntriesProvider(main, null, new File(archive, folder), archive, null), main, folder);
			SongArchiveBrowser browser = Host.startNext(main, SongArchiveBrowser.class);
			assertEquals(folder.equals("Pop") ? Arrays.asList("Italian SUBFOLDER", "Lone.lrc LRC Lyrics", "Love Song.mp3 MP3+G", "Solo.mp3 MP3")
					: Arrays.asList(), rows(browser));
		}
	}

	@Test
	public void j9_deleteSendAndAddToPlaylist() throws Exception {
		PlaylistsManager.addPlaylist(PlaylistsManager.getPlaylistsFile(Host.context()), "Party");
		MainMenuActivity main = startOnSongs();

		click(main, "Night Song.mp3 MP3+LRC", true);
		// Long-click item 1 sends: the started Intent is a chooser that wraps ACTION_SEND_MULTIPLE
		// with the mp3 and its lrc, in that order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(new File(archive, "Night Song.mp3")), Uri.fromFile(new File(archive, "Night Song.lrc"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		click(main, "Alone.mp3 MP3", true);
		// Item 2 opens the list of playlists, and picking Party stores the song's absolute path as
		// the first track of playlist 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog playlists = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Party PLAYLIST", Host.text(playlists.getListView().getAdapter().getView(0, null, null)));
		shadowOf(playlists).clickOnItem(0);
		assertEquals(new File(archive, "Alone.mp3").getAbsolutePath(),
				PlaylistsManager.getAllPlaylistTracks(PlaylistsManager.getPlaylistsFile(Host.context()), 0).get(0).dataFile.getAbsolutePath());

		click(main, "Night Song.mp3 MP3+LRC", true);
		// Item 0 with Yes deletes the mp3 and its lrc from disk, from the database (matched by the
		// Night Song.% pattern) and from the rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(new File(archive, "Night Song.mp3").exists() || new File(archive, "Night Song.lrc").exists());
		assertEquals(null, SongArchiveDatabase.getFileFromFilename(SongArchiveFragment.getReadableSongArchiveDatabase(), "Night Song.%", archive));
		assertFalse(Host.archiveRows(main).contains("  Night Song.mp3 MP3+LRC"));
	}

	@Test
	public void j9_findingThePartnerRenamesThePickToPairThem() throws Exception {
		MainMenuActivity main = startOnSongs();

		click(main, "Alone.mp3 MP3", true);
		// Item 3 offers the lone lyric files, and picking Orphan.cdg renames it to Alone.cdg,
		// which turns the row into MP3+G.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AlertDialog lyrics = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Orphan.cdg CDG Lyrics", Host.text(lyrics.getListView().getAdapter().getView(0, null, null)));
		shadowOf(lyrics).clickOnItem(0);
		Host.idle();
		assertTrue(new File(archive, "Alone.cdg").exists());
		assertTrue(Host.archiveRows(main).contains("  Alone.mp3 MP3+G"));

		click(main, "Pop SUBFOLDER", false);
		SongArchiveBrowser pop = Host.startNext(main, SongArchiveBrowser.class);
		click(pop, "Lone.lrc LRC Lyrics", true);
		// From a lyric file, item 3 offers audio. Only one file is offered here, and picking it
		// renames Solo.mp3 to Lone.mp3, so the row becomes Lone.mp3 MP3+LRC.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AlertDialog audio = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, audio.getListView().getAdapter().getCount());
		shadowOf(audio).clickOnItem(0);
		assertEquals(Arrays.asList("Italian SUBFOLDER", "Lone.mp3 MP3+LRC", "Love Song.mp3 MP3+G"), rows(pop));
		assertFalse(new File(archive, "Pop/Solo.mp3").exists());
	}

	@Test
	public void j10_sharedFilesAndTheToolsImportAreCopiedReportedAndListed() throws Exception {
		File far = Songs.kar(new File(ext, "Download/Far.kar"), "Far", "x");
		File notes = Songs.lrc(new File(ext, "Download/notes.txt"), "x");
		File near = Songs.kar(new File(ext, "Download/Near.kar"), "Near", "x");
		archive.mkdirs();
		Host.setArchiveFolder(archive);
		MainMenuActivity main = Host.start();

		// Far.kar is shared twice with a txt between them, and the report has one line per URI, in
		// order: imported, not supported, already in the archive.
		ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.fromFile(far), Uri.fromFile(notes), Uri.fromFile(far)));
		ImportMediaFileActivity importing = Robolectric.buildActivity(ImportMediaFileActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)).setup().get();
		assertEquals(Arrays.asList("Far.kar: imported.", "notes.txt: not a supported file type.", "Far.kar: already in the archive.",
				"Import complete."), report(importing, "Far.kar"));
		Host.returnTo(main);
		assertTrue(Host.archiveRows(main).contains("  Far.kar MIDI"));

		// A song opened from outside with ACTION_VIEW: the panel's first action item, answered
		// with Yes, starts the import of that file.
		PlayPanelActivity panel = Robolectric.buildActivity(PlayPanelActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(near))).setup().get();
		Host.idle();
		find(panel.getWindow().getDecorView(), "ActionMenuItemView").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Arrays.asList("Near.kar: imported.", "Import complete."), report(Host.startNext(panel, ImportMediaFileActivity.class), "Near.kar"));
		Host.returnTo(main);
		assertTrue(Host.archiveRows(main).contains("  Near.kar MIDI"));
	}

	@Test
	public void theFileFilterHidesALyricBesideItsMp3AndListsALoneOne() throws Exception {
		// An lrc or cdg with a same-named mp3 is rejected and one without is accepted, while a
		// .txt file is rejected whatever it holds.
		File pair = Songs.lrc(new File(archive, "Pair.lrc"), "x");
		Songs.mp3(new File(archive, "Pair.mp3"), 1);
		assertFalse(SongArchiveFragment.gloabalFileFilterAccept(pair));
		assertFalse(SongArchiveFragment.gloabalFileFilterAccept(Songs.cdg(new File(archive, "Pair.cdg"), 1)));
		assertTrue(SongArchiveFragment.gloabalFileFilterAccept(Songs.lrc(new File(archive, "Lone.lrc"), "x")));
		assertTrue(SongArchiveFragment.gloabalFileFilterAccept(Songs.cdg(new File(archive, "Lone.cdg"), 1)));
		assertFalse(SongArchiveFragment.gloabalFileFilterAccept(Songs.lrc(new File(archive, "notes.txt"), "x")));
	}

	@Test
	public void theNextStartAddsNewFilesAndDropsRemovedOnes() throws Exception {
		// The first start sees Old, Sub/Kept and Sub/Gone. New.mp3 and New.lrc are then added and
		// Gone.kar deleted before the second start.
		Songs.mp3(new File(archive, "Old.mp3"), 1);
		Songs.kar(new File(archive, "Sub/Kept.kar"), "Kept", "x");
		File gone = Songs.kar(new File(archive, "Sub/Gone.kar"), "Gone", "x");
		Host.setArchiveFolder(archive);
		Host.start();
		Songs.mp3(new File(archive, "New.mp3"), 1);
		Songs.lrc(new File(archive, "New.lrc"), "x");
		assertTrue(gone.delete());

		Host.reset();
		MainMenuActivity main = Host.start();

		// Rows 1-3 are the archive group's children: the folder first, then the files by name,
		// with New paired to its lrc.
		assertEquals(Arrays.asList("  Sub SUBFOLDER", "  New.mp3 MP3+LRC", "  Old.mp3 MP3"), Host.archiveRows(main).subList(1, 4));
		click(main, "Sub SUBFOLDER", false);
		assertEquals(Arrays.asList("Kept.kar MIDI"), rows(Host.startNext(main, SongArchiveBrowser.class)));
	}

	// ---- what the user does and reads

	private static ExpandableListView list(Activity main) {
		return (ExpandableListView) main.findViewById(R.id.musicArchiveList);
	}

	/** Clicks (or long-clicks) the archive list's row that reads so, as the list would pass it on. */
	private static void click(MainMenuActivity main, String row, boolean longClick) {
		ExpandableListView list = list(main);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Every group's children are built through the adapter, so rows in collapsed groups are
		// found as well.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (Host.text(a.getChildView(g, c, false, null, list)).trim().equals(row)) {
					// The group is expanded and the looper idled so the child has a flat position,
					// which counts group headers and expanded children above it.
					list.expandGroup(g);
					Host.idle();
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
					else list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
					Host.idle();
					return;
				}
		// The failure lists every row, to show what was there instead.
		throw new AssertionError("No row " + row + " in " + Host.archiveRows(main));
	}

	private static void click(SongArchiveBrowser browser, String row, boolean longClick) {
		ListView list = browser.getListView();
		// A browser row's index is used as both its position and its id.
		int i = rows(browser).indexOf(row);
		if (i < 0) throw new AssertionError("No row " + row + " in " + rows(browser));
		if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		else list.performItemClick(null, i, i);
		Host.idle();
	}

	private static List<String> rows(SongArchiveBrowser browser) {
		ListAdapter a = browser.getListView().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) rows.add(Host.text(a.getView(i, null, browser.getListView())).trim());
		return rows;
	}

	private static void search(MainMenuActivity main, String text) {
		((EditText) main.findViewById(R.id.localSearchET)).setText(text);
	}

	/** Waits for the search (1 s after typing) to show rows that fit, and returns them. */
	private static List<String> rowsWhen(MainMenuActivity main, Predicate<List<String>> fits) {
		// A one-slot array, so the lambda can keep the last rows it read for the failure message.
		List<String>[] last = new List[1];
		try {
			Host.waitFor(() -> {
				try {
					return fits.test(last[0] = Host.archiveRows(main));
				} catch (RuntimeException e) {
					return false; // the search thread is swapping the lists
				}
			}, 6000);
		} catch (AssertionError e) {
			// The timeout error is replaced with one that shows the rows last seen.
			throw new AssertionError("Rows never fit: " + last[0]);
		}
		return Host.archiveRows(main);
	}

	/** The import screen's report lines, once it is done and the file is in the DB. */
	private static List<String> report(ImportMediaFileActivity importing, String name) {
		// Both conditions must hold, so the archive list read afterwards already has the file.
		Host.waitFor(() -> importing.findViewById(R.id.importPanel_OkBtn).getVisibility() == View.VISIBLE
				&& SongArchiveDatabase.getFileFromFilename(SongArchiveFragment.getReadableSongArchiveDatabase(), name, SongArchiveFragment.archiveFolder) != null, 5000);
		List<String> lines = new ArrayList<>(Arrays.asList(((TextView) importing.findViewById(R.id.importPanel_StatusLbl)).getText().toString().split("\n")));
		// The first status line is dropped, and the rest are the per-file lines and the closing
		// Import complete.
		return lines.subList(1, lines.size());
	}

	private static View find(View v, String classSuffix) {
		// The search is depth first, parents before children, and returns the first view whose
		// class name ends with the suffix, or null.
		if (v.getClass().getName().endsWith(classSuffix)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), classSuffix);
				if (found != null) return found;
			}
		return null;
	}
}
