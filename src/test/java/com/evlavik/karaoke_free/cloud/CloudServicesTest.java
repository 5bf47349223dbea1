/*
 * Enables a cloud service in the editor and plays a song from it. An mp3 and a .lrc of the same
 * name are put in a "CloudDrive" folder under external storage. Once the service is enabled, its
 * entry appears in the archive's cloud group, and picking the song hands the play panel a copy in
 * the app's temp folder, with the lyrics copied beside it.
 */
package com.evlavik.karaoke_free.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.evlavik.karaoke_free.Host;
import com.evlavik.karaoke_free.MainMenuActivity;
import com.evlavik.karaoke_free.PlayPanelActivity;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Songs;
import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J14: a cloud service enabled in the editor shows in the cloud group; its songs play. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void enabledServiceListsItsSongsAndPlaysACopy() throws Exception {
		File cloud = new File(Environment.getExternalStorageDirectory(), "CloudDrive");
		Songs.mp3(new File(cloud, "Cloudy.mp3"), 2);
		Songs.lrc(new File(cloud, "Cloudy.lrc"), "[00:01.00]Rain");
		Host.setArchiveFolder(new File(Environment.getExternalStorageDirectory(), "Archive"));
		MainMenuActivity main = Host.start();
		// Before any service is enabled, archive row 4 is the "Edit cloud services…" entry.
		assertEquals("[  Edit cloud services…]", Host.archiveRows(main).subList(4, 5).toString());

		Host.clickArchiveRow(main, 2, 0);
		CloudServicesEditorActivity editor = Host.startNext(main, CloudServicesEditorActivity.class);
		ListView services = (ListView) editor.findViewById(R.id.cloud_services_editor_panel_services_list);
		// Clicking the first service in the list enables it; after the editor finishes and the
		// test returns to main, the service shows as row 5.
		services.performItemClick(null, 0, 0);
		editor.finish();
		Host.returnTo(main);
		assertEquals("  Local folder cloud Cloud Service", Host.archiveRows(main).get(5));

		Host.clickArchiveRow(main, 2, 1);
		SongArchiveBrowser browser = Host.startNext(main, SongArchiveBrowser.class);
		ListView songs = browser.getListView();
		// The folder holds two files but the list has one row, so the .lrc is not listed as a song
		// of its own.
		assertEquals(1, songs.getAdapter().getCount());
		songs.performItemClick(null, 0, 0);
		Host.startNext(browser, PlayPanelActivity.class);
		// The play panel gets the temp copy, not the file in CloudDrive.
		assertEquals(Utils.getTempFileFromAppDir("Cloudy.mp3"), PlayPanelActivity.selectedFile);
		assertTrue(Utils.getTempFileFromAppDir("Cloudy.lrc").exists());
	}
}
