/*
 * Plays a generated three-second mp3 with no lyrics file through the play panel into the no-lyrics
 * playback activity, then checks the elapsed and total time labels, the seek bar range, the hidden
 * action mode button and a seek near the end.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J19: an mp3 without lyrics plays with its time labels and seek bar. */
@RunWith(RobolectricTestRunner.class)
public class NoLyricsPlaybackTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void mp3AlonePlaysWithTimesAndSeekBar() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Solo.mp3"), 3);
		MainMenuActivity main = Host.start(archive, 0, 1);
		PlayPanelActivity panel = Host.openSong(main, "Solo.mp3");
		// With no lyrics file next to the mp3, the lyrics choice on the panel cannot be clicked.
		assertFalse(panel.findViewById(R.id.include1).isClickable());
		panel.findViewById(R.id.playBtn).performClick();
		NoLyricsPlaybackActivity solo = Host.startNext(panel, NoLyricsPlaybackActivity.class);
		SeekBar bar = (SeekBar) solo.findViewById(R.id.playbackPanel_TrackBar);

		Host.waitFor(() -> "00:01".equals(PlayPanelTest.text(solo, R.id.playbackPanel_ElapsedTimeTV)), 10000);
		// The bar's maximum is the decoded duration in ms, 2997 for this file, which the total
		// label shows as 00:02 by dropping the part below a second.
		assertEquals(2997, bar.getMax());
		assertEquals("00:02", PlayPanelTest.text(solo, R.id.playbackPanel_TotalTimeTV));
		assertTrue(Host.lastPlayer.isPlaying());
		assertEquals(View.INVISIBLE, solo.findViewById(R.id.startActionModeBtn).getVisibility());

		// After seeking to 2500 ms the player stands at least that far in, so the elapsed label
		// has to reach 00:02.
		Host.seekTo(solo, 2500);
		assertTrue(Host.lastPlayer.getCurrentPosition() >= 2500);
		Host.waitFor(() -> "00:02".equals(PlayPanelTest.text(solo, R.id.playbackPanel_ElapsedTimeTV)), 10000);
		Host.leave(solo);
	}
}
