/*
 * Drives the main menu activity under Robolectric through its first-start presentation dialog, its
 * options-menu items, the back key and the help page. Each test starts from a reset host whose
 * archive folder holds one three-second mp3, so the archive list has a group to expand and
 * collapse. The helpers read the view pager's current page and send a back key followed by an idle
 * pass, so that page changes and dialogs have run before the assertions read them.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** J2 main menu (pages, links, back key, exit, first-start presentation) and J28 help page. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		// The single song gives group 0 of the archive list, which the back-key tests expand and
		// expect to see collapsed.
		Songs.mp3(new File(archive, "Morning.mp3"), 3);
		Host.setArchiveFolder(archive);
	}

	/**
	 * Yes on the presentation dialog must move the pager to page 2 with the MIDI search section
	 * expanded and its text field focused.
	 */
	@Test
	public void firstStartOffersTheWebSearchWithItsMidiSectionOpen() throws Exception {
		MainMenuActivity main = Host.start();

		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.presentationDialog_Desc), shadowOf(welcome).getMessage());
		// The flag is already false while the dialog is still open, before any button has been
		// pressed.
		assertFalse(main.getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).getBoolean("pref_FirstStart", true));
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The frames let the page change and the section's expansion finish; a content height of
		// zero would mean the section is still collapsed.
		Host.frames(main, 1200);

		assertEquals(2, pager(main).getCurrentItem());
		assertTrue(main.findViewById(R.id.searchPanel_MIDISearch_CatLayout).findViewById(R.id.preference_category_expander_content).getHeight() > 0);
		assertTrue(main.findViewById(R.id.searchPanel_MIDISearch_TextField).hasFocus());
	}

	/**
	 * Answering No leaves the welcome dialog as the latest one, which the later checks use to
	 * prove that no exit question was raised.
	 */
	@Test
	public void menuAndBackKeySwitchPagesOpenLinksAndAskBeforeExit() throws Exception {
		MainMenuActivity main = Host.start();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Items 0x04 down to 0x01 each select page id - 1, e.g. 0x04 shows page 3 and 0x01 page 0,
		// so counting down makes each later step land on a different page.
		for (int id = 0x04; id >= 0x01; id--) {
			shadowOf(main).clickMenuItem(id);
			assertEquals(id - 1, pager(main).getCurrentItem());
		}
		String[] links = {"http://www.facebook.com/ExampleKaraokePage", "https://plus.google.com/u/0/000000000000000000000/posts", "http://www.developer.example"};
		// Items 0x05, 0x06 and 0x07 each start an ACTION_VIEW intent for the matching entry of
		// links, in that order.
		for (int i = 0; i < links.length; i++) {
			shadowOf(main).clickMenuItem(0x05 + i);
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(links[i], view.getDataString());
		}

		// Back on the help page returns to page 0 instead of asking to exit.
		shadowOf(main).clickMenuItem(0x04);
		back(main);
		assertEquals(0, pager(main).getCurrentItem());
		Host.frames(main, 600);
		ExpandableListView archive = (ExpandableListView) main.findViewById(R.id.musicArchiveList);
		// With a group expanded, back only collapses it and shows no dialog.
		archive.expandGroup(0);
		back(main);
		assertFalse(archive.isGroupExpanded(0));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == welcome);

		// Only a back on page 0 with no group open raises the exit confirmation; No keeps the
		// activity running, and item 0x08 raises the question again, where Yes finishes it.
		back(main);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(welcome, exit);
		assertEquals(main.getString(R.string.mainMenu_ExitConfirmAlert), shadowOf(exit).getTitle());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(0x08);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());
	}

	/**
	 * After a recreate, such as the one a language change causes, back must still close the
	 * archive groups before anything else; the welcome was answered first, so no dialog is in the
	 * way.
	 */
	@Test
	public void backOnARecreatedMenuClosesTheArchiveGroupsFirst() throws Exception {
		OptionsTest.startPastWelcome();
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().recreate().get(); // e.g. the language was changed
		Host.frames(main, 600);
		ExpandableListView archive = (ExpandableListView) main.findViewById(R.id.musicArchiveList);
		archive.expandGroup(0);
		back(main);
		assertFalse(archive.isGroupExpanded(0));
	}

	/**
	 * Menu item 0x04 opens the help page, whose label must equal the HTML resource rendered to
	 * plain text.
	 */
	@Test
	public void helpPageShowsItsTextAndBothLinks() throws Exception {
		MainMenuActivity main = OptionsTest.startPastWelcome();
		shadowOf(main).clickMenuItem(0x04);
		Host.frames(main, 600);

		TextView content = (TextView) main.findViewById(R.id.helpPanel_ContentLbl);
		String expected = Html.fromHtml(main.getString(R.string.helpPanel_Content)).toString();
		// The length check keeps a missing or nearly empty help text from passing the equality
		// below.
		assertTrue(expected.length() > 100);
		assertEquals(expected, content.getText().toString());
		assertLink(main, R.id.helpPanel_FacebookLink, R.string.helpPanel_FacebookLinkLbl, "http://www.facebook.com/ExamplePage");
		assertLink(main, R.id.helpPanel_GooglePlusLink, R.string.helpPanel_GooglePlusLinkLbl, "https://plus.google.com/u/0/000000000000000000000/posts");
		Host.png(main, "help");
	}

	/**
	 * The view must show the label resource and carry exactly one URLSpan, and clicking that span
	 * must start an ACTION_VIEW intent for url.
	 */
	private static void assertLink(MainMenuActivity main, int viewId, int labelId, String url) {
		TextView link = (TextView) main.findViewById(viewId);
		assertEquals(main.getString(labelId), link.getText().toString());
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(1, spans.length);
		// Calling the span's onClick directly starts the intent without a touch event.
		spans[0].onClick(link);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	private static ViewPager pager(MainMenuActivity main) {
		return (ViewPager) main.findViewById(R.id.mainMenuViewPager);
	}

	/**
	 * Calls onKeyDown on the activity itself, not through view dispatch, then idles so that posted
	 * work such as dialogs has run.
	 */
	private static void back(MainMenuActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}
}
