/*
 * Checks the rate prompt end to end under Robolectric: a first start shows only the presentation
 * dialog, then AppRater's counters are seeded so the next start crosses both thresholds, and
 * tapping Rate must start a view intent on the store link. The seeded values use AppRater's
 * preferences file name and key strings directly, so renaming them there breaks this test.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** J3: the rate prompt never meets the first start, and asks once enough launches and days passed. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void promptWaitsForLaunchesAndDaysThenRateOpensTheStore() throws Exception {
		Host.setArchiveFolder(new File(Environment.getExternalStorageDirectory(), "Archive"));
		MainMenuActivity first = Host.start();
		// After the first start the newest dialog must be the presentation one, since the launch
		// count is then only 1.
		AlertDialog presentation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.presentationDialog_Desc), shadowOf(presentation).getMessage());
		presentation.dismiss();

		// Five more launches, and the first one four days ago.
		Host.context().getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		// The stored count 6 becomes 7 on this launch, reaching LAUNCHES_UNTIL_PROMPT, and four
		// days passes the three-day wait, so app_launched shows the rate dialog.
		MainMenuActivity seventh = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
		// Makes sure the dialog read back is a new one, not the dismissed presentation dialog.
		assertNotEquals(presentation, rater);
		assertEquals(seventh.getString(R.string.appRater_Desc), shadowOf(rater).getMessage());

		rater.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent store = shadowOf(seventh).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The link is built from the activity's package name, so it names the application id under
		// test.
		assertEquals("market://details?id=com.evlavik.karaoke_free", store.getDataString());
	}
}
