/*
 * Exercises the options page of the main menu and the archive folder picker: each preference
 * widget is set through its view, read back from the MainMenuActivity shared preferences, and then
 * observed where playback uses it. It also checks the start-up upgrade that turns the old single
 * lyrics colour into the from and to colours, the rollback of a seek bar value that its listener
 * refuses, and a folder pick that rescans the archive. startPastWelcome and openOptions are static
 * so that other test classes can reach the main menu and this page the same way.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlavik.karaoke_free.listener.FontChooserPreferenceListener;
import com.evlavik.karaoke_free.listener.OnPreferenceValueChangedListener;
import com.evlavik.karaoke_free.listener.SeekBarPreferenceListener;
import com.evlavik.karaoke_free.listener.folder_selection.FolderSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J22 options and J24 archive folder (page 1), and the preferences upgrade they read. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void eachOptionIsStoredAndTakesEffectWhereItIsRead() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Sunny.mp3"), 6);
		Songs.lrc(new File(archive, "Sunny.lrc"), "[00:00.50]The sun is up", "[00:02.00]And so am I");
		Songs.mp3(new File(archive, "Morning.mp3"), 5);
		Host.setArchiveFolder(archive);
		MainMenuActivity main = startPastWelcome();
		openOptions(main);
		LinearLayout categories = (LinearLayout) main.findViewById(R.id.preferencesList);
		// Clicking every category title expands them all, so that every preference row exists, and
		// the frames let the expansion finish before rows are looked up by tag.
		for (int i = 0; i < categories.getChildCount(); i++)
			categories.getChildAt(i).findViewById(R.id.preference_category_title).performClick();
		Host.frames(main, 700);

		// One click on each switch box leaves pref_AutoWebSearchEnabled and pref_ProtectiveShade
		// stored as false.
		row(main, "pref_AutoWebSearchEnabled").findViewById(R.id.switch_box_preference_box).performClick();
		((SeekBar) row(main, "pref_PlayDelay").findViewById(R.id.seek_bar_preference_bar)).setProgress(3);
		((Spinner) main.findViewById(R.id.font_chooser_preference_spinner_field_from)).setSelection(6);
		((Spinner) main.findViewById(R.id.font_chooser_preference_spinner_field_to)).setSelection(4);
		((SeekBar) main.findViewById(R.id.font_chooser_preference_seekbar_font_size)).setProgress(16);
		row(main, "pref_ProtectiveShade").findViewById(R.id.switch_box_preference_box).performClick();
		((Spinner) row(main, "pref_AutoplayMode").findViewById(R.id.dropdown_preference_spinner_field)).setSelection(2);
		Host.idle();
		Host.png(main, "options");

		SharedPreferences sp = prefs();
		assertFalse(sp.getBoolean("pref_AutoWebSearchEnabled", true));
		assertEquals(3, sp.getInt("pref_PlayDelay", -1));
		assertEquals(6, sp.getInt("pref_LyricsColor_FontColorFrom", -1));
		assertEquals(4, sp.getInt("pref_LyricsColor_FontColorTo", -1));
		// The font size bar is offset by 10: progress 16 stores 6, shown as "+6" in the label.
		assertEquals(6, sp.getInt("pref_LyricsColor_FontSize", -1));
		assertFalse(sp.getBoolean("pref_ProtectiveShade", true));
		assertEquals(2, sp.getInt("pref_AutoplayMode", -1));
		assertEquals(main.getString(R.string.preferencesScreen_LyricsFontChooser_TextSizeLabel) + " +6", ((TextView) main.findViewById(R.id.font_chooser_preference_textview_font_size)).getText().toString());

		// Played from the archive list: autoplay (archive level 2 <= mode 2), yellow rows still to
		// sing, 6 px larger, no shade, the music after 3 s, the sung row blue.
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		final long[] created = new long[1];
		// Records each new MediaPlayer and its creation time, so the last one can be found and the
		// 3 s play delay measured from its creation.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { players.add(player); created[0] = System.currentTimeMillis(); });
		Activity lrc = Host.playSong(main, "Sunny.mp3", LRCLyricsPlaybackActivity.class);
		assertTrue(PlayPanelActivity.autoplayNextTrack);
		LinearLayout rows = (LinearLayout) lrc.findViewById(R.id.mainLyricsLL);
		TextView first = (TextView) rows.getChildAt(0);
		// The first row must be 6 px larger than a newly inflated scrollable_lyrics_tv row.
		float size = ((TextView) lrc.getLayoutInflater().inflate(R.layout.scrollable_lyrics_tv, null)).getTextSize();
		assertEquals(0xffffff00, first.getCurrentTextColor());
		assertEquals(size + 6, first.getTextSize(), 0.01);
		assertNull(first.getBackground());
		MediaPlayer player = players.get(players.size() - 1);
		Host.waitFor(player::isPlaying, 15000);
		// Playback may begin no sooner than the 3 s stored in pref_PlayDelay after the player was
		// created.
		assertTrue(System.currentTimeMillis() - created[0] >= 3000);
		Host.waitFor(() -> first.getCurrentTextColor() == 0xff0000ff, 10000);
		Host.png(lrc, "options-lrc");

		// A lone mp3 opens without the lyrics web search.
		Host.playSong(main, "Morning.mp3", NoLyricsPlaybackActivity.class);
		// Half a second and an idle pass give a lyrics search time to show its progress dialog,
		// and none of the shown dialogs may be that search still on screen.
		Thread.sleep(500);
		Host.idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing() && d instanceof ProgressDialog
					&& main.getString(R.string.searchPanel_LRCSearch_SearchDialog_SearchingMsg).equals(shadowOf((ProgressDialog) d).getMessage()));
	}

	/**
	 * The old value 4 becomes from 2 and to 3, both old keys go away and pref_CurrentVersion
	 * becomes 1; the from colour is the highlighted red and the to colour the unhighlighted green,
	 * as the spinners show.
	 */
	@Test
	public void oldSingleLyricsColourBecomesTheFromAndToColours() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		// The folder exists but is empty, so the start needs no song files.
		archive.mkdirs();
		Host.setArchiveFolder(archive);
		prefs().edit().putInt("pref_LyricsColor", 4).putBoolean("pref_UseOnlyArchiveFolder", true).commit();

		MainMenuActivity main = startPastWelcome();

		SharedPreferences sp = prefs();
		assertEquals(2, sp.getInt("pref_LyricsColor_FontColorFrom", -1));
		assertEquals(3, sp.getInt("pref_LyricsColor_FontColorTo", -1));
		assertFalse(sp.contains("pref_LyricsColor"));
		assertFalse(sp.contains("pref_UseOnlyArchiveFolder"));
		assertEquals(1, sp.getInt("pref_CurrentVersion", 0));
		assertEquals(0xffff0000, OptionsFragment.lyricsHighlightedColor);
		assertEquals(0xff00ff00, OptionsFragment.lyricsUnHighlightedColor);
		openOptions(main);
		assertEquals("Red", ((Spinner) main.findViewById(R.id.font_chooser_preference_spinner_field_from)).getSelectedItem());
		assertEquals("Green", ((Spinner) main.findViewById(R.id.font_chooser_preference_spinner_field_to)).getSelectedItem());
	}

	/**
	 * Both listeners ask upToFive before storing: 4 is accepted and 9 refused, so the bar returns
	 * to 4, and the font bar stores progress minus 10, so 13 stores 3 while 18, meaning 8, is
	 * refused and the bar returns to 13.
	 */
	@Test
	public void aRefusedBarValueGoesBackToTheLastAcceptedOne() {
		OnPreferenceValueChangedListener upToFive = new OnPreferenceValueChangedListener() {
			@Override public boolean onPreferenceValueBeingChanged(SharedPreferences sp, String key, Object value) { return (Integer) value <= 5; }
			@Override public void onPreferenceValueChanged(SharedPreferences sp, String key, Object value) {}
		};
		SharedPreferences sp = prefs();
		SeekBar delay = new SeekBar(Host.context()), size = new SeekBar(Host.context());
		delay.setOnSeekBarChangeListener(new SeekBarPreferenceListener(sp, "delay", 0, 1, new TextView(Host.context()), upToFive));
		size.setMax(20);
		// This listener stores under the key with "_FontSize" appended, the key read back below.
		size.setOnSeekBarChangeListener(new FontChooserPreferenceListener(sp, "font", 0, 0, 0, new TextView(Host.context()), "Size", upToFive));
		delay.setProgress(4);
		delay.setProgress(9);
		size.setProgress(10 + 3);
		size.setProgress(10 + 8);
		assertEquals(4, delay.getProgress());
		assertEquals(4, sp.getInt("delay", -1));
		assertEquals(13, size.getProgress());
		assertEquals(3, sp.getInt("font_FontSize", -1));
	}

	/**
	 * In "New Songs" the folder Sub comes before Fresh.kar and only Sub is enabled; the browser's
	 * Back goes up to the parent and Home to the external storage root, each shown as the action
	 * bar title.
	 */
	@Test
	public void pickedArchiveFolderIsRescannedAndListedAlsoAfterVisitingHelp() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		Songs.mp3(new File(ext, "Old Songs/Old.mp3"), 3);
		Songs.kar(new File(ext, "New Songs/Fresh.kar"), "Fresh", "la");
		new File(ext, "New Songs/Sub").mkdirs();
		Songs.mp3(new File(ext, "Newer Songs/Latest.mp3"), 3);
		Host.setArchiveFolder(new File(ext, "Old Songs"));
		MainMenuActivity main = startPastWelcome();

		openOptions(main);
		main.findViewById(R.id.select_folder_preference_select_btn).performClick();
		FolderSelectionActivity browser = Host.startNext(main, FolderSelectionActivity.class);
		BackgroundTest.tapRow(browser, "New Songs");
		ListView list = (ListView) browser.findViewById(R.id.preferences_file_browser_panel_folders_list);
		assertEquals("Sub", ((File) list.getAdapter().getItem(0)).getName());
		assertEquals("Fresh.kar", ((File) list.getAdapter().getItem(1)).getName());
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
		BackgroundTest.tapRow(browser, "Sub");
		Host.tapMenuItem(browser, main.getString(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_BackBtn));
		assertEquals(new File(ext, "New Songs").getAbsolutePath(), browser.getSupportActionBar().getTitle().toString());
		Host.tapMenuItem(browser, main.getString(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_HomeBtn));
		assertEquals(ext.getAbsolutePath(), browser.getSupportActionBar().getTitle().toString());
		BackgroundTest.tapRow(browser, "New Songs");
		// The chosen folder goes back to the main menu, which rescans it; the text field then
		// shows the folder's name, not its full path.
		selectFolderAndAwaitRescan(main, browser);
		assertEquals("New Songs", folderField(main));
		assertTrue(archiveHas(main, "Fresh.kar"));

		// The options page is rebuilt after the help page; the next pick still lands on it.
		shadowOf(main).clickMenuItem(0x04);
		Host.frames(main, 600);
		openOptions(main);
		main.findViewById(R.id.select_folder_preference_select_btn).performClick();
		browser = Host.startNext(main, FolderSelectionActivity.class);
		// The second browser opens in the folder picked before, so one Back reaches the root,
		// where "Newer Songs" lies.
		assertEquals(new File(ext, "New Songs").getAbsolutePath(), browser.getSupportActionBar().getTitle().toString());
		Host.tapMenuItem(browser, main.getString(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_BackBtn));
		BackgroundTest.tapRow(browser, "Newer Songs");
		selectFolderAndAwaitRescan(main, browser);
		assertEquals("Newer Songs", folderField(main));
		assertTrue(archiveHas(main, "Latest.mp3"));
		// The rescan replaces the list: the song of the previous folder is gone.
		assertFalse(archiveHas(main, "Fresh.kar"));
	}

	private static SharedPreferences prefs() {
		return Host.context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE);
	}

	/** Taps the launcher and answers No to the first start's presentation. */
	static MainMenuActivity startPastWelcome() {
		MainMenuActivity main = Host.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return main;
	}

	/**
	 * Menu item 0x02 shows page 1, and the frames let the page change settle.
	 */
	static void openOptions(MainMenuActivity main) {
		shadowOf(main).clickMenuItem(0x02);
		Host.frames(main, 600);
	}

	/**
	 * Preference rows carry their preference key as view tag, which is how they are found here.
	 */
	private static View row(Activity main, String key) {
		return main.findViewById(R.id.preferencesList).findViewWithTag(key);
	}

	private static String folderField(Activity main) {
		return ((EditText) main.findViewById(R.id.select_folder_preference_text_field)).getText().toString();
	}

	/**
	 * Taps Select, hands the browser's result to the main menu, checks that the loading progress
	 * dialog appears, and waits up to 15 s for the rescan to close it.
	 */
	private static void selectFolderAndAwaitRescan(MainMenuActivity main, FolderSelectionActivity browser) {
		Host.tapMenuItem(browser, main.getString(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_SelectBtn));
		Host.returnResult(main, browser);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(Host.context().getString(R.string.songArchiveBrowser_LoadingMsg), shadowOf(progress).getTitle());
		Host.waitFor(() -> !progress.isShowing(), 15000);
	}

	/**
	 * Shows the archive page and looks for a row made of two spaces followed by the song name.
	 */
	private static boolean archiveHas(MainMenuActivity main, String name) {
		shadowOf(main).clickMenuItem(0x01);
		Host.frames(main, 600);
		for (String r : Host.archiveRows(main))
			if (r.startsWith("  " + name)) return true;
		return false;
	}
}
