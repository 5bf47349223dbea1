/*
 * Drives the lyric playback toolbar of an LRC song and a KAR song through its action mode. Each
 * test writes its songs into the archive folder, starts the main menu and a playback activity
 * through Host, and opens the action mode. It then clicks toolbar items, looked up by id in the
 * window's decor view, and checks toasts, row colours, player volume, the item icon and row
 * visibility.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J20: the playback toolbar's mute, hide lyrics and lyrics offset. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackToolBarTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void toolbarMutesHidesAndShiftsTheLyrics() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Tool.mp3"), 4);
		// The lines are timed at 1 s and 3 s, and both fall inside the 4-s mp3.
		Songs.lrc(new File(archive, "Tool.lrc"), "[ti:Tool]", "[00:01.00]One", "[00:03.00]Two");
		MainMenuActivity main = Host.start(archive, 0, 1);
		LRCLyricsPlaybackActivity lrc = Host.playSong(main, "Tool.mp3", LRCLyricsPlaybackActivity.class);
		ViewGroup rows = (ViewGroup) lrc.findViewById(R.id.mainLyricsLL);
		View bar = lrc.getWindow().getDecorView();
		// Children 1 and 2 are taken as the rows for "One" and "Two"; a row counts as reached once
		// its colour is no longer white.
		TextView one = (TextView) rows.getChildAt(1), two = (TextView) rows.getChildAt(2);
		// The toolbar items are looked up only after the action mode is started and the looper
		// idles.
		lrc.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();

		// One tap of item 7 gives an offset of -500 ms, so the 1-s row "One" is reached with the
		// player at 1500 ms or later.
		bar.findViewById(7).performClick();
		Host.idle();
		assertEquals("Offset: -500", ShadowToast.getTextOfLatestToast());
		Host.seekTo(lrc, 0); // back to the start: the lyrics' time is now before the first row
		Host.waitFor(() -> one.getCurrentTextColor() != LRCPlaybackTest.WHITE, 5000);
		assertTrue(Host.lastPlayer.getCurrentPosition() >= 1500);
		// Each tap of item 6 adds 500 ms: -500 + 5 × 500 = +2000, so the 3-s row "Two" is reached
		// before the player gets to 3000 ms.
		for (int i = 0; i < 5; i++) bar.findViewById(6).performClick();
		Host.idle();
		assertEquals("Offset: +2000", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> two.getCurrentTextColor() != LRCPlaybackTest.WHITE, 5000);
		assertTrue(Host.lastPlayer.getCurrentPosition() < 3000);

		// Item 3 toggles the music: the first tap sets left volume 0 and the checked icon, and the
		// second sets volume 1 and the plain icon.
		ActionMenuItemView music = (ActionMenuItemView) bar.findViewById(3);
		music.performClick();
		assertEquals(0f, shadowOf(Host.lastPlayer).getLeftVolume(), 0);
		assertEquals(R.drawable.action_bar_music_icon_checked, shadowOf(music.getItemData().getIcon()).getCreatedFromResId());
		music.performClick();
		assertEquals(1f, shadowOf(Host.lastPlayer).getLeftVolume(), 0);
		assertEquals(R.drawable.action_bar_music_icon, shadowOf(music.getItemData().getIcon()).getCreatedFromResId());

		// Item 4 makes the lyric rows INVISIBLE and shows them again on the next tap.
		bar.findViewById(4).performClick();
		assertEquals(View.INVISIBLE, rows.getVisibility());
		bar.findViewById(4).performClick();
		assertEquals(View.VISIBLE, rows.getVisibility());
		Host.leave(lrc);
	}

	@Test
	public void karLyricsTakeTheOffsetFromTheirStart() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.kar(new File(archive, "Tune.kar"), "Tune", "/One ", "two ", "three ", "four");
		MainMenuActivity main = Host.start(archive, 0, 1);
		MIDILyricsPlaybackActivity kar = Host.playSong(main, "Tune.kar", MIDILyricsPlaybackActivity.class);
		TextView first = (TextView) ((ViewGroup) kar.findViewById(R.id.mainLyricsLL)).getChildAt(1);
		assertEquals("One two three four", first.getText().toString().trim());
		kar.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();

		// The same -500 ms offset on a KAR song: the first word's span in row 1 changes colour
		// with the player at 1000 ms or later.
		kar.getWindow().getDecorView().findViewById(7).performClick();
		Host.seekTo(kar, 0);
		Host.waitFor(() -> LRCPlaybackTest.words(first).length > 0 && LRCPlaybackTest.words(first)[0].getForegroundColor() != LRCPlaybackTest.WHITE, 5000);
		assertTrue(Host.lastPlayer.getCurrentPosition() >= 1000);
		Host.leave(kar);
	}
}
