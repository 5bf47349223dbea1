/*
 * Checks autoplay in the play panel: with the autoplay switch on, the end of the first song's LRC
 * playback must close that panel, open a new panel for the next song and start its plain-audio
 * playback without a Play tap. The last steps confirm the new playback holds Two.mp3 and that the
 * player is actually playing.
 */
package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Autoplay: a song played from a list, with the panel's autoplay switch on, moves on to the next. */
@RunWith(RobolectricTestRunner.class)
public class AutoplayTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void finishedSongOpensTheNextInThePlayPanelAndPlaysIt() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "One.mp3"), 2);
		// Only One has an .lrc, so it plays in LRC playback and Two, without lyrics, in
		// NoLyricsPlaybackActivity.
		Songs.lrc(new File(archive, "One.lrc"), "[ti:One]", "[00:01.00]One");
		Songs.mp3(new File(archive, "Two.mp3"), 2);
		MainMenuActivity main = Host.start(archive, 0, 1);
		PlayPanelActivity panel = Host.openSong(main, "One.mp3");
		// The switch is turned on before Play, so this playback is already in autoplay.
		panel.findViewById(R.id.currentPlaylistAutoplaySwitchBtn).performClick();
		panel.findViewById(R.id.playBtn).performClick();
		LRCLyricsPlaybackActivity one = Host.startNext(panel, LRCLyricsPlaybackActivity.class);

		// The first playback must finish by itself; nothing here closes it.
		Host.waitFor(() -> one.isFinishing(), 10000);
		Host.leave(one);
		Host.returnTo(panel);
		// On return the old panel closes rather than staying under the next one.
		assertTrue(panel.isFinishing());
		PlayPanelActivity next = Host.startNext(panel, PlayPanelActivity.class);
		assertEquals("Two.mp3", next.getSupportActionBar().getTitle());
		// No Play click on the new panel: this wait passes only when it starts playback on its
		// own.
		Host.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null, 10000);
		NoLyricsPlaybackActivity two = Host.startNext(next, NoLyricsPlaybackActivity.class);

		assertEquals("Two.mp3", NoLyricsPlaybackActivity.fileInfo.getFileName());
		Host.waitFor(() -> Host.lastPlayer.isPlaying(), 5000);
		Host.leave(two);
	}
}
