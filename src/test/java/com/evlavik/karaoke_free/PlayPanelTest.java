/*
 * Checks the play panel activity when it is opened from the archive list, by an outside
 * ACTION_VIEW intent resolved through the manifest, or after the device is turned. The tests cover
 * the metadata label, which of the music and lyrics choices can be toggled, the playback activity
 * Play starts, the previous and next song buttons, and the failures for a missing or unreadable
 * file. loaded waits for the metadata label to fill before anything is read from the panel, and
 * turned passes a landscape configuration to onConfigurationChanged.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J15: the play panel, opened from the archive list or by another app. */
@RunWith(RobolectricTestRunner.class)
public class PlayPanelTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	/**
	 * Beta sits between Alpha and Gamma, so both neighbour buttons show and the playlist holds all
	 * three songs; Beta.lrc supplies the title and artist lines.
	 */
	@Test
	public void songFromTheListShowsItsInfoAndPlayStartsTheRightPlayer() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Alpha.mp3"), 2);
		Songs.mp3(new File(archive, "Beta.mp3"), 2);
		Songs.lrc(new File(archive, "Beta.lrc"), "[ti:Beta Song]", "[ar:The Band]", "[00:01.00]La");
		Songs.mp3(new File(archive, "Gamma.mp3"), 2);
		MainMenuActivity main = Host.start(archive, 0, 1);

		PlayPanelActivity panel = Host.openSong(main, "Beta.mp3");

		assertEquals("Beta.mp3", panel.getSupportActionBar().getTitle());
		assertTrue(text(panel, R.id.metaDataLbl).contains("Title: Beta Song\nArtist: The Band\n"));
		View music = panel.findViewById(R.id.include2), lyrics = panel.findViewById(R.id.include1);
		assertTrue(music.isClickable() && lyrics.isClickable());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.playPanel_GoToPrevSongBtn).getVisibility());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.playPanel_GoToNextSongBtn).getVisibility());
		assertEquals(3, ((ListView) panel.findViewById(R.id.currentPlaylistListView)).getAdapter().getCount());

		// Each click turns a choice off; with both off, Play only raises the alert and starts
		// nothing, and with lyrics back on but music still off it starts the LRC activity with
		// audio inactive.
		music.performClick();
		lyrics.performClick();
		panel.findViewById(R.id.playBtn).performClick();
		assertEquals(panel.getString(R.string.alert_MusicAndLyricsDisabled_Title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(null, shadowOf(panel).getNextStartedActivity());

		lyrics.performClick();
		panel.findViewById(R.id.playBtn).performClick();
		assertEquals(LRCLyricsPlaybackActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LRCLyricsPlaybackActivity.audioActive);

		// Next finishes this panel and opens one for Gamma, the last song, so its next button is
		// gone, and with no Gamma.lrc lyrics cannot be chosen.
		panel.findViewById(R.id.playPanel_GoToNextSongBtn).performClick();
		assertTrue(panel.isFinishing());
		PlayPanelActivity next = loaded(Host.startNext(panel, PlayPanelActivity.class));
		assertEquals("Gamma.mp3", next.getSupportActionBar().getTitle());
		assertEquals(View.GONE, next.findViewById(R.id.playPanel_GoToNextSongBtn).getVisibility());
		assertFalse(next.findViewById(R.id.include1).isClickable());
	}

	/**
	 * The resolved activity name is set on the intent before the panel is built with it, so the
	 * panel gets the same intent the manifest filter matched.
	 */
	@Test
	public void anotherAppOpensAFileThroughTheManifestsFilter() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		archive.mkdirs();
		Host.setArchiveFolder(archive);
		Host.setPlaybackOptions(0, false, 1);
		File shared = Songs.mp3(new File(Environment.getExternalStorageDirectory(), "Download/Shared.mp3"), 2);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "audio/mpeg");

		ResolveInfo handler = Host.context().getPackageManager().resolveActivity(view, 0);
		assertEquals(PlayPanelActivity.class.getName(), handler.activityInfo.name);
		view.setClassName(Host.context(), handler.activityInfo.name);
		PlayPanelActivity panel = loaded(Robolectric.buildActivity(PlayPanelActivity.class, view).setup().get());

		assertEquals("Shared.mp3", panel.getSupportActionBar().getTitle());
		assertTrue(text(panel, R.id.metaDataLbl).startsWith("Title: Shared"));
		// A file outside the archive with no lyrics opens with music only, so Play starts the
		// no-lyrics activity.
		assertTrue(panel.findViewById(R.id.include2).isClickable());
		assertFalse(panel.findViewById(R.id.include1).isClickable());
		panel.findViewById(R.id.playBtn).performClick();
		assertEquals(NoLyricsPlaybackActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void karaokeFileShowsTheComposerOfItsHeader() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.kar(new File(archive, "Tune.kar"), "Tune", "@TThe Band", "@TJane Roe", "/la");
		PlayPanelActivity panel = Host.openSong(Host.start(archive, 0, 1), "Tune.kar");
		assertTrue(text(panel, R.id.metaDataLbl).contains("Composer: Jane Roe\n"));
	}

	/**
	 * A URI for a file that does not exist finishes the panel with the loading error toast, and a
	 * plain create with selectedFile cleared finishes as well.
	 */
	@Test
	public void anotherAppOpensAFileThatNoLongerExists() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Gone.mp3")), "audio/mpeg");
		view.setClassName(Host.context(), PlayPanelActivity.class.getName());
		PlayPanelActivity panel = Robolectric.buildActivity(PlayPanelActivity.class, view).create().get(); // a finished onCreate is followed by onDestroy alone
		Host.idle();
		assertTrue(panel.isFinishing());
		assertEquals(panel.getString(R.string.playPanelActivity_ErrorLoading), ShadowToast.getTextOfLatestToast());
		PlayPanelActivity.selectedFile = null; // started with no song chosen
		assertTrue(Robolectric.buildActivity(PlayPanelActivity.class).create().get().isFinishing());
	}

	/**
	 * After a turn, a lone lrc still starts the LRC activity with audio inactive, and an
	 * unreadable .kar shows the loading error in the metadata label with Play disabled.
	 */
	@Test
	public void aTurnedPanelOffersOnlyWhatTheLoadedFileHas() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.lrc(new File(archive, "Words.lrc"), "[ti:Words]", "[00:01.00]La");
		// Plain text bytes make the .kar file unreadable as a song.
		Files.write(new File(archive, "Broken.kar").toPath(), "not a song".getBytes());
		MainMenuActivity main = Host.start(archive, 0, 1);

		PlayPanelActivity panel = turned(Host.openSong(main, "Words.lrc"));
		panel.findViewById(R.id.playBtn).performClick();
		assertEquals(LRCLyricsPlaybackActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LRCLyricsPlaybackActivity.audioActive);
		Host.leave(panel);

		// The song info button is then called with nothing loaded, and the test fails if it
		// throws.
		panel = turned(Host.openSong(main, "Broken.kar"));
		assertEquals(panel.getString(R.string.playPanelActivity_ErrorLoading), text(panel, R.id.metaDataLbl));
		assertFalse(panel.findViewById(R.id.playBtn).isEnabled());
		panel.showFileInfosBtn_Clicked(null); // the Song info button
	}

	/** The device is turned: the panel lays itself out again (it handles the change itself). */
	static PlayPanelActivity turned(PlayPanelActivity panel) {
		// Only the orientation differs from the current configuration.
		Configuration c = new Configuration(panel.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		panel.onConfigurationChanged(c);
		Host.idle();
		return panel;
	}

	/** Waits for the panel to show what it loaded. */
	static PlayPanelActivity loaded(PlayPanelActivity panel) {
		Host.waitFor(() -> text(panel, R.id.metaDataLbl).length() > 0, 10000);
		return panel;
	}

	/**
	 * Reads a TextView's text by view id; NoLyricsPlaybackTest uses it too.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
