/*
 * Tests the playback background three ways: each background mode chosen in the options screen is
 * shown behind its playback screen; a folder slideshow closed and started again at once leaves
 * just one animator thread; and BackgroundDescriptor writes, reads back and refuses values in the
 * main menu's preferences file. Every picture is a small solid-colour PNG, so a background is
 * recognised by its centre pixel.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlavik.karaoke_free.listener.background_chooser.BackgroundBaseThemeChooserActivity;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundFactory;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundDescriptor;
import com.evlavik.karaoke_free.listener.folder_selection.FolderSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** J23: the playback background chosen in the options, and the descriptor that stores it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void eachBackgroundModeChosenInTheOptionsShowsBehindPlayback() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File archive = new File(ext, "Songs");
		Songs.mp3(new File(archive, "Sunny.mp3"), 5);
		Songs.lrc(new File(archive, "Sunny.lrc"), "[00:00.50]The sun is up", "[00:02.00]And so am I");
		Songs.kar(new File(archive, "Evening.kar"), "Evening", "la", "li");
		Songs.mp3(new File(archive, "Morning.mp3"), 5);
		File green = picture(new File(ext, "Pictures/green.png"), 0xff00ff00);
		picture(new File(ext, "Slides/red.png"), 0xffff0000);
		picture(new File(ext, "Slides/blue.png"), 0xff0000ff);
		Host.setArchiveFolder(archive);
		prefs().edit().putBoolean("pref_AutoWebSearchEnabled", false).commit();
		MainMenuActivity main = OptionsTest.startPastWelcome();

		// Built-in theme: the select button opens the theme list; "Brown" shows behind LRC playback.
		OptionsTest.openOptions(main);
		main.findViewById(R.id.background_chooser_preference_select_btn).performClick();
		BackgroundBaseThemeChooserActivity themes = Host.startNext(main, BackgroundBaseThemeChooserActivity.class);
		((ListView) themes.findViewById(R.id.preferences_file_browser_panel_folders_list)).performItemClick(null, 3, 3);
		Host.returnResult(main, themes);
		assertEquals("Brown", chosen(main));
		Activity lrc = Host.playSong(main, "Sunny.mp3", LRCLyricsPlaybackActivity.class);
		// Constant states are compared because getDrawable returns a new Drawable each call while
		// sharing one state.
		assertSame(main.getResources().getDrawable(R.drawable.playback_bkg_4).getConstantState(), background(lrc).getConstantState());

		// One picture: the gallery answers the picker; the picture shows behind MIDI playback.
		OptionsTest.openOptions(main);
		spinner(main).setSelection(BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE);
		Host.idle();
		String none = chosen(main); // a picker app whose provider finds no such picture
		// peekNextStartedActivity leaves the gallery intent queued, so the real pick below can
		// answer it as well.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files.app/images/1")));
		Host.idle();
		// A failed pick must leave the description as it was.
		assertEquals(none, chosen(main));
		Host.pickImage(main, green);
		assertEquals("green.png", chosen(main));
		Activity midi = Host.playSong(main, "Evening.kar", MIDILyricsPlaybackActivity.class);
		Host.waitFor(() -> centreColour(background(midi)) == 0xff00ff00, 5000);

		// A folder of pictures: picked in the folder browser; its slideshow shows behind plain audio.
		OptionsTest.openOptions(main);
		spinner(main).setSelection(BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES);
		Host.idle();
		FolderSelectionActivity folders = Host.startNext(main, FolderSelectionActivity.class);
		tapRow(folders, "Slides");
		Host.tapMenuItem(folders, main.getString(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_SelectBtn));
		Host.returnResult(main, folders);
		assertEquals("Slides", chosen(main));
		Activity audio = Host.playSong(main, "Morning.mp3", NoLyricsPlaybackActivity.class);
		// Either colour passes, because the slideshow may show either picture first.
		Host.waitFor(() -> centreColour(background(audio)) == 0xffff0000 || centreColour(background(audio)) == 0xff0000ff, 5000);
		Host.png(audio, "background-slideshow");
	}

	@Test
	public void aFolderShownAgainRightAfterClosingRunsOneSlideshow() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		picture(new File(ext, "Slides/red.png"), 0xffff0000);
		BackgroundDescriptor slides = new BackgroundDescriptor();
		// The folder holds red.png and blue.png, so it is accepted as a folder of pictures.
		assertTrue(slides.setAsExternalFolderOfImages(picture(new File(ext, "Slides/blue.png"), 0xff0000ff).getParentFile()));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(screen);
		screen.setContentView(view);
		// before holds animator threads already alive, so threads left from other tests are not
		// counted; running is filled in by the loop.
		Set<Thread> before = animators(new HashSet<Thread>()), running;
		BackgroundFactory.setBackgroundByDescriptor(slides, view, 300, 10);
		Thread.sleep(100);
		// Closing and at once starting again is the case under test: the first animator may not
		// have ended when the second starts.
		BackgroundFactory.ensureBackgroundJobClosing(view); // the screen closes its slideshow...
		BackgroundFactory.setBackgroundByDescriptor(slides, view, 300, 10); // ...and starts it again
		// Polls every 50 ms for up to 3 s and stops as soon as at most one new animator is alive.
		for (long end = System.currentTimeMillis() + 3000; (running = animators(before)).size() > 1 && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		// The second slideshow is closed before the threads are joined, so the join can end.
		BackgroundFactory.ensureBackgroundJobClosing(view);
		for (Thread t : Thread.getAllStackTraces().keySet()) // none outlives the test and its sandbox
			if (t.getName().equals("BackgroundDrawableAnimator") || t.getName().startsWith("DrawableLoader")) t.join(3000);
		// Checks the count from the last poll, before the final close: exactly one new animator
		// was running.
		assertEquals(1, running.size());
	}

	/** The slideshow threads running now, but those given. */
	private static Set<Thread> animators(Set<Thread> but) {
		// Only live threads named BackgroundDrawableAnimator are kept, minus those in but.
		Set<Thread> found = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("BackgroundDrawableAnimator") && !but.contains(t)) found.add(t);
		return found;
	}

	@Test
	public void descriptorReadsBackWhatItWroteAndRefusesWhatCannotBeShown() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File picture = picture(new File(ext, "Pictures/sky.png"), 0xff0000ff);
		File folder = picture.getParentFile();
		SharedPreferences sp = prefs();
		BackgroundDescriptor d = new BackgroundDescriptor();

		// 7 must be a valid index, since base_themes_resources_id.length itself is refused below.
		assertTrue(d.setAsBaseTheme(7));
		assertTrue(d.writeToSharedPreferences(sp, "bkg"));
		// Each write replaces the previous one under the same bkg prefix, and a fresh descriptor
		// reads it back.
		assertStored(sp, BackgroundDescriptor.BACKGROUND_BASE_THEME, 7, null);
		assertTrue(d.setAsExternalImage(picture));
		assertTrue(d.writeToSharedPreferences(sp, "bkg"));
		assertStored(sp, BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE, 0, picture);
		assertTrue(d.setAsExternalFolderOfImages(folder));
		assertTrue(d.writeToSharedPreferences(sp, "bkg"));
		assertStored(sp, BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES, 0, folder);

		File notes = new File(ext, "Notes/notes.txt");
		notes.getParentFile().mkdirs();
		assertTrue(notes.createNewFile());
		File empty = new File(ext, "Empty");
		assertTrue(empty.mkdirs());
		// Five refusals: a missing file, a text file, an empty folder, a folder with no pictures,
		// and an index one past the last theme.
		assertFalse(d.setAsExternalImage(new File(folder, "gone.png")));
		assertFalse(d.setAsExternalImage(notes));
		assertFalse(d.setAsExternalFolderOfImages(empty));
		assertFalse(d.setAsExternalFolderOfImages(notes.getParentFile()));
		assertFalse(d.setAsBaseTheme(BackgroundDescriptor.base_themes_resources_id.length));
		// After the refusals the descriptor still holds the folder from the last accepted set, so
		// a refused set changes nothing.
		assertEquals(BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES, d.getBackgroundType());
		assertEquals(folder, d.getBackgroundDir());

		// A stored picture that is gone is not read back: the descriptor keeps what it had.
		assertTrue(d.setAsExternalImage(picture));
		d.writeToSharedPreferences(sp, "bkg");
		assertTrue(picture.delete());
		BackgroundDescriptor theme = new BackgroundDescriptor();
		theme.setAsBaseTheme(2);
		// The failed read must change neither type nor theme id.
		assertFalse(theme.readFromSharedPreferences(sp, "bkg"));
		assertEquals(BackgroundDescriptor.BACKGROUND_BASE_THEME, theme.getBackgroundType());
		assertEquals(2, theme.getBackgroundThemeId());
	}

	private static void assertStored(SharedPreferences sp, byte type, int themeId, File dir) {
		// Read into a fresh descriptor so nothing is carried over from the writer.
		BackgroundDescriptor r = new BackgroundDescriptor();
		assertTrue(r.readFromSharedPreferences(sp, "bkg"));
		assertEquals(type, r.getBackgroundType());
		// A base theme is checked by its id only, a picture or folder by its directory only.
		if (dir == null) assertEquals(themeId, r.getBackgroundThemeId());
		else assertEquals(dir.getAbsoluteFile(), r.getBackgroundDir().getAbsoluteFile());
	}

	private static SharedPreferences prefs() {
		// The main menu's preferences file, the same one used for pref_AutoWebSearchEnabled above.
		return Host.context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE);
	}

	private static Spinner spinner(Activity main) {
		return (Spinner) main.findViewById(R.id.background_chooser_preference_spinner);
	}

	private static String chosen(Activity main) {
		return ((TextView) main.findViewById(R.id.background_chooser_preference_choosed_description)).getText().toString();
	}

	private static Drawable background(Activity playback) {
		return playback.findViewById(R.id.playback_root_view).getBackground();
	}

	private static int centreColour(Drawable d) {
		// Non-bitmap drawables give 0, which no test colour equals since all have full alpha.
		if (!(d instanceof BitmapDrawable)) return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// For a 48x32 picture this is pixel (24,16); a solid picture keeps its colour there even
		// when scaled.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static void tapRow(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.preferences_file_browser_panel_folders_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				// The row's position is passed as both position and id, with no view.
				list.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		// Fails when no row has that name, rather than going on with the wrong folder.
		throw new AssertionError("No row " + name);
	}

	static File picture(File f, int colour) throws Exception {
		f.getParentFile().mkdirs();
		// One opaque colour over all 48x32 pixels, e.g. 0xff00ff00 for green.
		Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the decoded pixels equal the colour exactly; the quality value
			// does not apply to PNG.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
