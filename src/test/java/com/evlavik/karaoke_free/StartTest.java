/*
 * Runs the app's start in Robolectric: one test seeds an archive folder with an mp3 and a .kar
 * made by Songs and checks that the main menu lists both, the other points external storage at a
 * plain file so the archive folder cannot be made beneath it and checks the splash screen's alert
 * and exit.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** J1: the launcher scans the archive folder, then opens the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void launcherScansTheArchiveThenShowsItInTheMainMenu() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "My Songs");
		Songs.mp3(new File(archive, "Morning.mp3"), 3);
		Songs.kar(new File(archive, "Evening.kar"), "Evening", "la");
		Host.setArchiveFolder(archive);

		MainMenuActivity main = Host.start();

		// The main menu's pager holds four pages.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.mainMenuViewPager)).getAdapter().getCount());
		List<String> rows = Host.archiveRows(main);
		// indexOf gives -1 for a missing row, so "> 0" needs both song rows present and neither of
		// them first; the whole list goes into the failure message.
		assertTrue(rows.toString(), rows.indexOf("  Evening.kar MIDI") > 0 && rows.indexOf("  Morning.mp3 MP3") > 0);
	}

	@Test
	public void archiveFolderThatCannotBeMadeShowsMediaNotMounted() throws Exception {
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "plain-file");
		assertTrue(notAFolder.createNewFile());
		// A folder cannot be created under a path whose parent is a plain file, which is what
		// raises the alert.
		ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alert_MediaNotMounted_Desc), shadowOf(alert).getMessage());
		// Pressing the neutral button ends the splash screen, and the song archive's database
		// opener is never set, so it stays null.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(splash.isFinishing());
		assertNull(SongArchiveFragment.songArchiveDBOpener);
	}
}
