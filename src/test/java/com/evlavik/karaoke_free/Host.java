package com.evlavik.karaoke_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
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

	/** Clears the app's static state that outlives an activity, as a fresh process would. */
	public static void reset() {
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
		lastPlayer = null;
		lastOpened = null;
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

	/** Sets the archive folder as the user would in the options, with nothing else changed. */
	public static void setArchiveFolder(File archive) {
		context().getSharedPreferences("MainMenuActivity", Context.MODE_PRIVATE).edit()
				.putString("pref_ArchiveFolderName", archive.getAbsolutePath()).commit();
	}

	/** Taps the launcher icon and waits, as the user does, for the main menu. */
	public static MainMenuActivity start() {
		installMediaPlayer();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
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

	/** Writes a picture of the activity's window to target/&lt;name&gt;.png. */
	public static File png(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		idle();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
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

	/** Taps the named song on the archive page and waits for the play panel to show its details. */
	public static PlayPanelActivity openSong(Activity main, String name) {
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

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
