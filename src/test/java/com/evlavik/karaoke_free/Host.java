package com.evlavik.karaoke_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.evlavik.karaoke_free.karaoke_web_getter.KaraokeWebGetterDialog;
import com.evlavik.karaoke_free.karaoke_web_getter.LyricsArchiveServer;
import com.evlavik.karaoke_free.midioptions.LyricsEditPanel;
import com.evlavik.karaoke_free.midioptions.MIDIOptionsActivity;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveBrowser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: what the device gives the app (a media player that
 * knows each file's duration), and the steps a user takes at the launcher.
 */
public class Host {

	/**
	 * Clears the app's static state that outlives an activity, as a fresh process would: the
	 * activities an earlier test left open are destroyed first, so that their players stop.
	 */
	public static void reset() {
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(controllers.values()))
			if (!c.get().isDestroyed()) {
				try { c.pause().stop().destroy(); } catch (RuntimeException e) { c.get().finish(); }
			}
		controllers.clear();
		SongArchiveFragment.archiveFolder = null;
		SongArchiveFragment.songArchiveDB = null;
		SongArchiveFragment.songArchiveDBOpener = null;
		SongArchiveFragment.mySingleton = null;
		SongArchiveFragment.notifyFileListChangedOnResume = false;
		SongArchiveFragment.notifyPlaylistListChangedOnResume = false;
		SongArchiveFragment.notifyCloudServicesChangedOnResume = false;
		SongArchiveFragment.notifyBrowserNeedRefresh = false;
		PlayPanelActivity.selectedFile = null;
		PlayPanelActivity.currentlySelectedFileIndex = 0;
		PlayPanelActivity.playingListAdapter = null;
		PlayPanelActivity.autoplayNextTrack = false;
		PlayPanelActivity.autoplayNextTrackRequested = 0;
		KaraokeWebGetterDialog.singletonInstance = null;
		SongArchiveBrowser.input_currentProvider = null;
		SongArchiveBrowser.input_title = null;
		Gallery.pictures.clear();
		MIDIOptionsActivity.midiInfo = null;
		MIDIOptionsActivity.playingMediaPlayer = null;
		MIDIOptionsActivity.requestShowLyricsFirst = false;
		LyricsEditPanel.detectedCharset = null;
		LyricsEditPanel.startCharsetName = LyricsEditPanel.choosedCharsetName = "US-ASCII";
		lastPlayer = null;
		lastOpened = null;
		// The host's native picture decoder sets itself up on first use, and two app threads doing
		// that at once abort the JVM; a device has it ready before any app thread, so it is used here.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "host.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) { throw new UncheckedIOException(e); }
		BitmapFactory.decodeFile(png.getPath());
		png.delete();
	}

	/** The device's media player made last (the app makes one for each file it plays), and its file. */
	public static volatile MediaPlayer lastPlayer;
	public static volatile String lastOpened;

	/** The device's media player: each opened file plays for the duration its content gives. */
	public static void installMediaPlayer() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			player.setVolume(1f, 1f); // full volume on creation, as on a device
			lastPlayer = player;
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String path = pathOf(fd);
			lastOpened = path;
			try {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
						new ShadowMediaPlayer.MediaInfo(Songs.durationMs(new File(path)), 0));
			} catch (Exception e) {
				ShadowMediaPlayer.addException(DataSource.toDataSource(path), new java.io.IOException(e));
			}
			return path;
		});
	}

	private static String pathOf(FileDescriptor fd) {
		try {
			Field f = FileDescriptor.class.getDeclaredField("fd");
			f.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device's media store: indexes the audio files of these folders, with their tags, as its scanner would. */
	public static MediaStoreStandIn installMediaStore(File... folders) {
		MediaStoreStandIn store = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
		for (File f : folders) store.index(f);
		return store;
	}

	/** Sets the archive folder as the user would in the options, with nothing else changed. */
	public static void setArchiveFolder(File archive) {
		context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit()
				.putString("pref_ArchiveFolderName", archive.getAbsolutePath()).commit();
	}

	/**
	 * The lyrics archive on the web: its stand-in serves the .lrc files of the folder, and the JVM's
	 * HTTP proxy sends the app's requests for http://www.lyrics-archive.example/ to it.
	 */
	public static void startLyricsArchive(File folder) {
		try {
			System.setProperty("http.proxyPort", "" + LyricsArchiveServer.serve(folder));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	/** The folder the lyrics archive serves after start(): &lt;external storage&gt;/LyricsArchive. */
	public static File lyricsArchive() {
		return new File(Environment.getExternalStorageDirectory(), "LyricsArchive");
	}

	/** Taps the launcher icon and waits, as the user does, for the main menu. */
	public static MainMenuActivity start() {
		return start(lyricsArchive(), null);
	}

	/**
	 * The same, with the lyrics archive serving the given folder, and a picture of the splash
	 * written to target/&lt;splashPicture&gt;.png when a name is given.
	 */
	public static MainMenuActivity start(File lyricsFolder, String splashPicture) {
		installMediaPlayer();
		startLyricsArchive(lyricsFolder);
		installMediaStore(Environment.getExternalStorageDirectory(), new File(context()
				.getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).getString("pref_ArchiveFolderName", "")));
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		if (splashPicture != null) System.out.println("Splash: " + png(splash.get(), splashPicture));
		waitFor(() -> splash.get().isFinishing(), 20000);
		return startNext(splash.get(), MainMenuActivity.class);
	}

	/** Builds the activity that the given one started last, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("Expected " + cls.getSimpleName() + " to start, got " + next);
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

	/** The user leaves an activity started through startNext for good (BACK): it is destroyed. */
	public static void leave(Activity a) {
		controllers.get(a).pause().stop().destroy();
		idle();
	}

	/** The user comes back to an activity started through startNext, e.g. after BACK on the one above it. */
	public static void returnTo(Activity a) {
		controllers.get(a).pause().resume();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Lets the app's threads and the main looper run, on the clock, until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		idle();
	}

	/**
	 * The display: draws the activity's window a frame every 16 ms of the clock for the given time,
	 * as a screen does (with the frame's time, as ViewRootImpl.draw sets it); scrolling pagers and
	 * view animations advance only when drawn.
	 */
	public static void frames(Activity a, long ms) {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			v.draw(new Canvas(b));
		}
		idle();
	}

	/** Writes a picture of the activity's window to target/&lt;name&gt;.png. */
	public static File png(Activity a, String name) {
		View v = a.getWindow().getDecorView();
		idle();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return f;
	}

	/** Sets the playback options as the user would on the options page, before the start. */
	public static void setPlaybackOptions(int playDelaySeconds, boolean autoWebSearch, int autoplayMode) {
		context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit()
				.putInt("pref_PlayDelay", playDelaySeconds).putBoolean("pref_AutoWebSearchEnabled", autoWebSearch)
				.putInt("pref_AutoplayMode", autoplayMode).commit();
	}

	/** Starts the app on the given archive folder, the playback options set first (auto web search off). */
	public static MainMenuActivity start(File archive, int playDelaySeconds, int autoplayMode) {
		setArchiveFolder(archive);
		setPlaybackOptions(playDelaySeconds, false, autoplayMode);
		return start();
	}

	/** Drags a playback screen's seek bar (in its action bar) to the given position and lets go. */
	public static void seekTo(Activity playback, int ms) {
		SeekBar bar = (SeekBar) playback.findViewById(R.id.playbackPanel_TrackBar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		l.onStopTrackingTouch(bar);
		idle();
	}

	/** The archive page's list as the user reads it: each group, then its rows indented. */
	public static List<String> archiveRows(Activity main) {
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.musicArchiveList)).getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			rows.add(text(a.getGroupView(g, true, null, null)).trim());
			for (int c = 0; c < a.getChildrenCount(g); c++)
				rows.add("  " + text(a.getChildView(g, c, false, null, null)).trim());
		}
		return rows;
	}

	/** Taps a row of the archive page's list, as the user does after opening its group. */
	public static void clickArchiveRow(Activity main, int group, int child) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.musicArchiveList);
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, list.getExpandableListAdapter().getChildId(group, child));
		idle();
	}

	/** Goes to the archive page, taps the named song and waits for the play panel to show its details. */
	public static PlayPanelActivity openSong(Activity main, String name) {
		shadowOf(main).clickMenuItem(0x01);
		idle();
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.musicArchiveList)).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (text(a.getChildView(g, c, false, null, null)).startsWith(name + " ")) {
					clickArchiveRow(main, g, c);
					PlayPanelActivity panel = startNext(main, PlayPanelActivity.class);
					waitFor(() -> ((TextView) panel.findViewById(R.id.metaDataLbl)).length() > 0, 20000);
					return panel;
				}
		throw new AssertionError(name + " is not in the archive list");
	}

	/** Opens the named song from the archive page, presses Play and returns the playback screen. */
	public static <T extends Activity> T playSong(Activity main, String name, Class<T> screen) {
		PlayPanelActivity panel = openSong(main, name);
		panel.findViewById(R.id.playBtn).performClick();
		return startNext(panel, screen);
	}

	/** The lyric rows of a playback screen, as the user reads them. */
	public static List<String> lyricRows(Activity player) {
		ViewGroup rows = (ViewGroup) player.findViewById(R.id.mainLyricsLL);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) texts.add(text(rows.getChildAt(i)).trim());
		return texts;
	}

	/** The texts of a row's TextViews, joined by spaces. */
	public static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " " : "").append(t);
			}
		return sb.toString();
	}

	/** The user taps the options-menu item with this title, in the menu ActionBarSherlock built. */
	public static void tapMenuItem(Activity a, String title) {
		Object sherlock = ReflectionHelpers.callInstanceMethod(a, "getSherlock");
		Menu menu = ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap();
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				ReflectionHelpers.callInstanceMethod(menu.getItem(i), "invoke");
				idle();
				return;
			}
		throw new AssertionError("No menu item " + title);
	}

	/** The system hands the result of a finished activity back to the one that started it for a result. */
	public static void returnResult(Activity caller, Activity finished) {
		if (!finished.isFinishing()) throw new AssertionError(finished + " has not finished");
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/**
	 * A gallery app answering the image picker (ACTION_GET_CONTENT image/*) the caller started last:
	 * it returns a content Uri whose _data column is the given picture file.
	 */
	public static void pickImage(Activity caller, File picture) {
		Intent asked = shadowOf(caller).getNextStartedActivity();
		Intent pick = asked == null ? null : Intent.ACTION_CHOOSER.equals(asked.getAction()) ? (Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT) : asked;
		if (pick == null || !Intent.ACTION_GET_CONTENT.equals(pick.getAction()) || !"image/*".equals(pick.getType()))
			throw new AssertionError("Expected an image picker, got " + asked);
		Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
		Gallery.pictures.add(picture);
		Uri uri = Uri.parse("content://" + Gallery.AUTHORITY + "/images/" + (Gallery.pictures.size() - 1));
		shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** The gallery's provider: each picked picture by its index, with its path in the _data column. */
	public static class Gallery extends ContentProvider {
		static final String AUTHORITY = "host.gallery";
		static final List<File> pictures = new ArrayList<File>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File f = pictures.get(Integer.parseInt(uri.getLastPathSegment()));
			String[] cols = projection != null ? projection : new String[] {"_id", "_data", "_display_name"};
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = "_data".equals(cols[i]) ? f.getAbsolutePath() : "_display_name".equals(cols[i]) ? f.getName() : uri.getLastPathSegment();
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(row);
			return c;
		}

		@Override public String getType(Uri uri) { return java.net.URLConnection.guessContentTypeFromName(pictures.get(Integer.parseInt(uri.getLastPathSegment())).getName()); }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
