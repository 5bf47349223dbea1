/*
 * Exercises playlists end to end under Robolectric: the manager screen that adds and deletes them,
 * the element editor that reorders, removes, renames, saves and clears tracks, playback of a
 * playlist track after track, and PlaylistsManager's id rules applied directly to its
 * SharedPreferences. The start helper writes three mp3s and two preferences before the main menu
 * opens. Tests that need playlists beforehand write them through addPlaylist and addTracks first.
 * The helpers at the end act for the user: they tap rows, buttons and dialog answers, read rows
 * back as trimmed text, and call Host.idle after each action so queued work is done before the
 * next check.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evlavik.karaoke_free.playlists_mngr.EditPlaylistElementsActivity;
import com.evlavik.karaoke_free.playlists_mngr.EditPlaylistsActivity;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsManager;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveBrowser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists (J11-J13): manage them, edit one, play one with autoplay; and the manager's id rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	/**
	 * Songs are written here, and the same File serves as the archive folder and as the base of
	 * track paths.
	 */
	private final File archive = new File(Environment.getExternalStorageDirectory(), "Songs");

	@Before
	public void setUp() {
		Host.reset();
	}

	/** Three 2-s mp3s in the archive; playback starts at once and no lyrics are searched on the web. */
	private MainMenuActivity start() throws Exception {
		// Each mp3 is 2 s long, so in j13 a playlist track ends quickly on its own.
		for (String n : new String[] { "A", "B", "C" }) Songs.mp3(new File(archive, n + ".mp3"), 2);
		Host.setArchiveFolder(archive);
		Host.context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit()
				.putInt("pref_PlayDelay", 0).putBoolean("pref_AutoWebSearchEnabled", false).commit();
		return Host.start();
	}

	private static SharedPreferences playlists() {
		return PlaylistsManager.getPlaylistsFile(Host.context());
	}

	private void addTracks(int playlistId, String... names) {
		// Paths are absolute files in the archive; playlistId is the manager's id, not a row
		// position.
		for (String n : names) PlaylistsManager.addTrackToPlaylist(playlists(), playlistId, n, new File(archive, n).getAbsolutePath());
	}

	@Test
	public void j11_addDeleteAllAndOpenTheRightPlaylistAfterAGap() throws Exception {
		MainMenuActivity main = start();
		EditPlaylistsActivity manager = openManager(main);
		assertEquals(View.VISIBLE, manager.findViewById(R.id.edit_playlists_panel_zero_playlists_message).getVisibility());

		// answer(null) keeps each proposed name and returns it, so the three proposals must read
		// Playlist 1, 2 and 3 in that order.
		for (int n = 1; n <= 3; n++) {
			Host.tapMenuItem(manager, "New playlist");
			assertEquals("Playlist " + n, answer(null));
		}
		assertEquals(Arrays.asList("Playlist 1 PLAYLIST", "Playlist 2 PLAYLIST", "Playlist 3 PLAYLIST"), rows(managerList(manager)));

		// Row 1 holds the playlist with id 1, whose title is Playlist 2.
		EditPlaylistElementsActivity second = openPlaylist(manager, 1);
		assertEquals("Playlist 2", second.getSupportActionBar().getTitle());
		addTracks(1, "A.mp3");
		Bundle state = new Bundle();
		// State is saved, then both statics are cleared, so the rebuilt editor passes only if it
		// takes its playlist from the intent and the saved Bundle instead of from playlistId.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(second, state);
		EditPlaylistElementsActivity.playlistId = 0; // the process was ended in the background, the system brings the editor back
		SongArchiveFragment.archiveFolder = null;
		assertEquals("Playlist 2", Robolectric.buildActivity(EditPlaylistElementsActivity.class, second.getIntent()).setup(state).get().getSupportActionBar().getTitle());
		Host.tapMenuItem(second, "Delete");
		// Yes finishes the editor, and the manager then lists ids 0 and 2 only.
		confirm(true);
		assertTrue(second.isFinishing());
		Host.returnTo(manager);
		assertEquals(Arrays.asList("Playlist 1 PLAYLIST", "Playlist 3 PLAYLIST"), rows(managerList(manager)));
		// After the gap, row 1 maps to id 2, so its editor must open Playlist 3.
		assertEquals("Playlist 3", openPlaylist(manager, 1).getSupportActionBar().getTitle());

		Host.returnTo(manager);
		// The manager's Delete removes every playlist, which leaves the list GONE and the empty
		// message VISIBLE.
		Host.tapMenuItem(manager, "Delete");
		confirm(true);
		assertEquals(View.GONE, managerList(manager).getVisibility());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.edit_playlists_panel_zero_playlists_message).getVisibility());
		Host.leave(manager);
		Host.returnTo(main);
		// Archive rows 0-3 are the header and A, B and C, so rows 4-6 show the playlists group
		// with only its edit row, followed by Cloud services.
		assertEquals("Playlists", Host.archiveRows(main).get(4));
		assertEquals("  Edit playlists…", Host.archiveRows(main).get(5));
		assertEquals("Cloud services", Host.archiveRows(main).get(6));
	}

	@Test
	public void j12_reorderRemoveRenameSaveAndAskToSaveOnLeaving() throws Exception {
		PlaylistsManager.addPlaylist(playlists(), "Party");
		addTracks(0, "A.mp3", "B.mp3", "C.mp3");
		MainMenuActivity main = start();
		EditPlaylistsActivity manager = openManager(main);
		EditPlaylistElementsActivity editor = openPlaylist(manager, 0);
		ListView list = (ListView) editor.findViewById(R.id.edit_playlist_elements_panel_elements_list);

		// Reorder trace: A,B,C; moving row 0 down gives B,A,C; moving row 2 up gives B,C,A.
		tap(list, 0, R.id.listItemMoveDownBtn);
		tap(list, 2, R.id.listItemMoveUpBtn);
		assertEquals(Arrays.asList("B.mp3 MP3", "C.mp3 MP3", "A.mp3 MP3"), rows(list));
		Host.png(editor, "playlist-editor");
		// With Yes, row 1 (C.mp3) is removed, which leaves B,A.
		tap(list, 1, R.id.listItemDeleteBtn);
		confirm(true);
		assertEquals(Arrays.asList("B.mp3 MP3", "A.mp3 MP3"), rows(list));
		Host.tapMenuItem(editor, "Rename");
		answer("Club");
		assertEquals("Club", editor.getSupportActionBar().getTitle());
		Host.tapMenuItem(editor, "Save");
		assertEquals("Playlist saved.", ShadowToast.getTextOfLatestToast());
		// Save writes the order to the preferences, and stored reads it back from there.
		assertEquals(Arrays.asList("B.mp3", "A.mp3"), stored(0));

		// Clear empties only the editor's list. Back then asks whether to save, and No leaves the
		// stored B,A as it was.
		Host.tapMenuItem(editor, "Clear");
		confirm(true);
		assertEquals(0, list.getAdapter().getCount());
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertEquals(editor.getString(R.string.editPlaylistElementsPanel_ExitingSave_ConfrimDialog),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm(false);
		assertTrue(editor.isFinishing());
		assertEquals(Arrays.asList("B.mp3", "A.mp3"), stored(0));

		Host.returnTo(manager);
		Host.leave(manager);
		Host.returnTo(main);
		// Rows 4 and 5 are the group header and its edit row, so row 6 is the renamed playlist.
		assertEquals("  Club PLAYLIST", Host.archiveRows(main).get(6));
	}

	@Test
	public void j12_unsavedEditsOutliveTurningTheDevice() throws Exception {
		PlaylistsManager.addPlaylist(playlists(), "Party");
		addTracks(0, "A.mp3", "B.mp3");
		// The editor is built by itself here, so the statics that the manager route would set are
		// set by hand.
		EditPlaylistElementsActivity.playlistId = 0;
		SongArchiveFragment.archiveFolder = archive;
		ActivityController<EditPlaylistElementsActivity> editor = Robolectric.buildActivity(EditPlaylistElementsActivity.class).setup();
		// Moving row 0 down gives B,A without a save, and the list must keep that order through
		// the landscape configuration change.
		tap((ListView) editor.get().findViewById(R.id.edit_playlist_elements_panel_elements_list), 0, R.id.listItemMoveDownBtn);
		Configuration turned = new Configuration(editor.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		editor.configurationChange(turned);
		assertEquals(Arrays.asList("B.mp3 MP3", "A.mp3 MP3"), rows((ListView) editor.get().findViewById(R.id.edit_playlist_elements_panel_elements_list)));
	}

	@Test
	public void j13_aPlaylistPlaysItsTracksInItsOrderOneAfterTheOther() throws Exception {
		PlaylistsManager.addPlaylist(playlists(), "Road");
		addTracks(0, "C.mp3", "A.mp3");
		MainMenuActivity main = start();

		// Group 1 child 1 is the first playlist, because child 0 is the edit row that openManager
		// taps.
		Host.clickArchiveRow(main, 1, 1);
		SongArchiveBrowser road = Host.startNext(main, SongArchiveBrowser.class);
		assertEquals("Road (2)", road.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("C.mp3 MP3", "A.mp3 MP3"), rows(road.getListView()));
		road.getListView().performItemClick(null, 0, 0);
		Host.idle();
		PlayPanelActivity first = Host.startNext(road, PlayPanelActivity.class);
		// Both tracks are in the playing list, and C.mp3, first in playlist order, is the one
		// opened.
		assertEquals(2, PlayPanelActivity.playingListAdapter.getCount());
		Host.waitFor(() -> first.findViewById(R.id.playBtn).isEnabled() && !first.loadingDialog.isShowing(), 10000);
		first.findViewById(R.id.playBtn).performClick();
		NoLyricsPlaybackActivity playing = Host.startNext(first, NoLyricsPlaybackActivity.class);
		assertTrue(Host.lastOpened, Host.lastOpened.endsWith("/C.mp3"));

		// The 2-s track ends and its playback activity finishes by itself; returning to the panel
		// then starts the next panel.
		Host.waitFor(playing::isFinishing, 10000);
		Host.leave(playing);
		Host.returnTo(first);
		PlayPanelActivity second = Host.startNext(first, PlayPanelActivity.class);
		// There is no tap here: the second panel must start playback of A.mp3 by itself.
		Host.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null, 10000);
		Host.startNext(second, NoLyricsPlaybackActivity.class);
		assertEquals(new File(archive, "A.mp3"), PlayPanelActivity.selectedFile);
		assertTrue(Host.lastOpened, Host.lastOpened.endsWith("/A.mp3"));
	}

	@Test
	public void aTrackAddedWhileThePlaylistIsSearchedShowsInTheResults() throws Exception {
		PlaylistsManager.addPlaylist(playlists(), "Road");
		addTracks(0, "C.mp3", "A.mp3");
		MainMenuActivity main = start();
		Host.clickArchiveRow(main, 1, 1);
		SongArchiveBrowser road = Host.startNext(main, SongArchiveBrowser.class);

		// The filter "c" leaves only C.mp3. On the long-click menu, item 2 opens the playlist
		// picker and its item 0 adds the track to Road, and the filtered results must then show
		// the new entry as well.
		road.onQueryTextChange("c");
		Host.waitFor(() -> rows(road.getListView()).equals(Arrays.asList("C.mp3 MP3")), 5000);
		road.getListView().getOnItemLongClickListener().onItemLongClick(road.getListView(), null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		assertEquals(Arrays.asList("C.mp3 MP3", "C.mp3 MP3"), rows(road.getListView()));
	}

	@Test
	public void aNewPlaylistFillsTheFirstGapAndSavingRenumbersTheTracks() {
		SharedPreferences sp = playlists();
		// Worked ids: P0-P3 get 0-3. Deleting 1 and 2 leaves gaps that New and Newer fill in
		// order, and Newest, with no gap left, takes 4.
		for (String n : new String[] { "P0", "P1", "P2", "P3" }) PlaylistsManager.addPlaylist(sp, n);
		PlaylistsManager.deletePlaylist(sp, 1);
		PlaylistsManager.deletePlaylist(sp, 2);
		PlaylistsManager.addPlaylist(sp, "New");
		PlaylistsManager.addPlaylist(sp, "Newer");
		PlaylistsManager.addPlaylist(sp, "Newest");
		List<String> names = new ArrayList<>();
		for (SongArchiveFragment.Playlist p : PlaylistsManager.getAllPlaylists(sp)) names.add(p.Id + " " + p.Name);
		assertEquals(Arrays.asList("0 P0", "1 New", "2 Newer", "3 P3", "4 Newest"), names);

		// The tracks get ids 0-2 (A, B, C). Dropping A and saving C, B renumbers them 0 and 1,
		// sets the count key to 2 and removes the key for index 2, which is no longer used.
		addTracks(3, "A.mp3", "B.mp3", "C.mp3");
		List<SongArchiveFragment.TrackInfo> tracks = PlaylistsManager.getAllPlaylistTracks(sp, 3);
		tracks.remove(0);
		PlaylistsManager.savePlaylist(sp, 3, new ArrayList<>(Arrays.asList(tracks.get(1), tracks.get(0))));
		List<String> saved = new ArrayList<>();
		for (SongArchiveFragment.TrackInfo t : PlaylistsManager.getAllPlaylistTracks(sp, 3)) saved.add(t.Id + " " + t.dataFile.getName());
		assertEquals(Arrays.asList("0 C.mp3", "1 B.mp3"), saved);
		assertEquals(2, sp.getInt(PlaylistsManager.SP_KEY_PLAYLIST_TRACKS_NUM + 3, -1));
		assertTrue(!sp.contains(PlaylistsManager.SP_KEY_PLAYLIST_TRACK_URL + "3_2"));
	}

	// ---- what the user does and reads

	/** Taps the playlists group's edit row. */
	private static EditPlaylistsActivity openManager(MainMenuActivity main) {
		Host.clickArchiveRow(main, 1, 0);
		return Host.startNext(main, EditPlaylistsActivity.class);
	}

	private static ListView managerList(EditPlaylistsActivity manager) {
		return (ListView) manager.findViewById(R.id.edit_playlists_panel_playlists_list);
	}

	private static EditPlaylistElementsActivity openPlaylist(EditPlaylistsActivity manager, int row) {
		ListView list = managerList(manager);
		// The click passes the row's own view and adapter id, as a tap would, not a bare position.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		return Host.startNext(manager, EditPlaylistElementsActivity.class);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row is built through the adapter, so rows off screen count too, and its text is
		// trimmed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(Host.text(list.getAdapter().getView(i, null, list)).trim());
		return rows;
	}

	/** Taps a button on a shown row of the list. */
	private static void tap(ListView list, int row, int button) {
		// Idling first lets the list lay out its children, since getChildAt reaches only rows that
		// are shown.
		Host.idle();
		list.getChildAt(row).findViewById(button).performClick();
		Host.idle();
	}

	/** Answers the latest question: Yes or No. */
	private static void confirm(boolean yes) {
		// This takes the most recently shown dialog, so it must follow right after the action that
		// opens the question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
	}

	/** Types the text (or keeps the proposed one when null) into the latest input dialog and taps OK; returns the proposed text. */
	private static String answer(String text) {
		// The dialog's view is the input; the proposed text is read before it is replaced.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		String proposed = input.getText().toString();
		if (text != null) input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		return proposed;
	}

	private static List<String> stored(int playlistId) {
		List<String> names = new ArrayList<>();
		// Tracks are read from the preferences, not from an open editor, so unsaved edits never
		// appear here.
		for (SongArchiveFragment.TrackInfo t : PlaylistsManager.getAllPlaylistTracks(playlists(), playlistId)) names.add(t.dataFile.getName());
		return names;
	}

}
