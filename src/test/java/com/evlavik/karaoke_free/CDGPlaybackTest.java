package com.evlavik.karaoke_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.evlavik.karaoke_free.lyrics.cdg.CDGFile;
import com.evlavik.karaoke_free.lyrics.cdg.CDGPacket;
import com.evlavik.karaoke_free.lyrics.cdg.CDGProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/** J16: CD+G graphics in time with the song, a CD+G alone, and the free version's 50 s cap. */
@RunWith(RobolectricTestRunner.class)
public class CDGPlaybackTest {

	static final int BLACK = 0xFF000000, RED = 0xFFFF0000, GREEN = 0xFF00FF00;

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void packetsDrawTilesAndScrollAsTheirTimesComeUp() throws Exception {
		// Packets start every 10/3 ms: the preset at 0 ms, colour table 3, tile 6, XOR tile 10, scroll 13.
		File f = Songs.cdg(new File(Environment.getExternalStorageDirectory(), "t.cdg"), 1,
				Songs.cdgPacket(0x01, 0),
				Songs.cdgPacket(0x1e, 0, 0, 0x3C, 0x00, 0x03, 0x30), // colour 1 red, colour 2 green
				tile(0x06, 1, 0x3F),  // tile row 1, column 1 (x 6-11, y 12-23) in colour 1
				tile(0x26, 3, 0x30),  // XOR 3 on its two left columns: red 1 becomes green 2
				Songs.cdgPacket(0x18, 0, 0x13, 0), // Scroll Copy 3 px right
				Songs.cdgPacket(0x01, 1), // 16 ms: the screen cleared to colour 1
				Songs.cdgPacket(0x1e, 0, 0, 0x03, 0x30)); // 20 ms: colour 1 green
		CDGAndroidBitmap screen = new CDGAndroidBitmap();
		CDGProcessor processor = new CDGProcessor(new CDGFile(f, false), screen);
		Bitmap b = screen.getBitmap();

		frame(processor, screen, 5);
		assertEquals(BLACK, b.getPixel(6, 12));
		frame(processor, screen, 8);
		assertEquals(RED, b.getPixel(6, 12));
		assertEquals(RED, b.getPixel(11, 23));
		assertEquals(BLACK, b.getPixel(12, 23));
		assertEquals(BLACK, b.getPixel(11, 24));
		frame(processor, screen, 11);
		assertEquals(GREEN, b.getPixel(7, 23));
		assertEquals(RED, b.getPixel(8, 12));
		frame(processor, screen, 14);
		assertEquals(BLACK, b.getPixel(8, 12));
		assertEquals(GREEN, b.getPixel(9, 12));
		assertEquals(GREEN, b.getPixel(10, 23));
		assertEquals(RED, b.getPixel(14, 23));
		assertEquals(BLACK, b.getPixel(15, 12));
		frame(processor, screen, 17);
		assertEquals(RED, b.getPixel(150, 100));
		frame(processor, screen, 21); // the screen takes the new colour at once
		assertEquals(GREEN, b.getPixel(150, 100));
	}

	@Test
	public void packetsReadInPiecesStayWhole() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(Songs.cdgPacket(0x01, 0));
		file.write(tile(0x06, 1, 0x3F));
		InputStream in = new ByteArrayInputStream(file.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 10)); // as a pipe or a socket may give them
			}
		};
		assertEquals(CDGPacket.CDG_MEMORY_PRESET, CDGPacket.parsePacket(in, 0).getType());
		assertEquals(CDGPacket.CDG_TILE_BLOCK_NORMAL, CDGPacket.parsePacket(in, 24).getType());
	}

	@Test
	public void aRecreatedSurfaceKeepsItsPictureOffsetAndHiddenLyrics() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Back.mp3"), 10);
		Songs.cdg(new File(archive, "Back.cdg"), 10);
		MainMenuActivity main = Host.start(archive, 0, 1);
		CDGLyricsPlaybackActivity cdg = Host.playSong(main, "Back.mp3", CDGLyricsPlaybackActivity.class);
		CDGLyricsPlaybackSurface surface = (CDGLyricsPlaybackSurface) cdg.findViewById(R.id.mainLyricsSurface);
		surface.surfaceCreated(surface.getHolder());
		Host.waitFor(() -> picture(surface).getPixel(6, 12) == RED, 5000);
		cdg.findViewById(R.id.startActionModeBtn).performClick();
		Host.idle();
		View bar = cdg.getWindow().getDecorView();
		bar.findViewById(6).performClick();

		Host.returnTo(cdg); // the player pauses; the system drops the surface and makes a new one
		surface.surfaceDestroyed(surface.getHolder());
		surface.surfaceCreated(surface.getHolder());
		Host.waitFor(() -> picture(surface).getPixel(6, 12) == RED, 5000);
		bar.findViewById(6).performClick();
		assertEquals("Offset: +1000", ShadowToast.getTextOfLatestToast());

		bar.findViewById(4).performClick();
		surface.surfaceDestroyed(surface.getHolder());
		surface.surfaceCreated(surface.getHolder());
		assertEquals(View.INVISIBLE, surface.getVisibility());
		surface.surfaceDestroyed(surface.getHolder());
		Host.leave(cdg);
	}

	/** The CD+G picture the surface's drawing thread paints. */
	static Bitmap picture(CDGLyricsPlaybackSurface surface) {
		Object drawer = ReflectionHelpers.getField(surface, "drawerThread");
		return ((CDGAndroidBitmap) ReflectionHelpers.getField(drawer, "cdgSurface")).getBitmap();
	}

	@Test
	public void freeVersionStopsAtFiftySecondsWithTheLimitationDialog() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.mp3(new File(archive, "Long.mp3"), 52);
		Songs.cdg(new File(archive, "Long.cdg"), 52);
		MainMenuActivity main = Host.start(archive, 0, 1);
		CDGLyricsPlaybackActivity cdg = Host.playSong(main, "Long.mp3", CDGLyricsPlaybackActivity.class);
		SeekBar bar = (SeekBar) cdg.findViewById(R.id.playbackPanel_TrackBar);
		Host.waitFor(() -> bar.getMax() > 50000, 5000);

		Host.seekTo(cdg, 49900);
		String title = cdg.getString(R.string.playbackLimitationDialog_Title);
		Host.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);

		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cdg.getString(R.string.playbackLimitationDialog_Desc), shadowOf(limit).getMessage());
		assertFalse(Host.lastPlayer.isPlaying());
		limit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(cdg.isFinishing());
		Host.leave(cdg);
	}

	@Test
	public void cdgAlonePlaysSilentlyToItsEnd() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Songs");
		Songs.cdg(new File(archive, "Title Card.cdg"), 1); // its last packet starts at 6 ms
		MainMenuActivity main = Host.start(archive, 0, 1);

		CDGLyricsPlaybackActivity cdg = Host.playSong(main, "Title Card.cdg", CDGLyricsPlaybackActivity.class);

		assertFalse(cdg.isFinishing());
		assertNull(Host.lastPlayer);
		Host.leave(cdg);
	}

	/** A tile of the given colour at row 1, column 1, each of its 12 rows the given 6 pixel bits. */
	static byte[] tile(int instruction, int color1, int rowBits) {
		byte[] p = Songs.cdgPacket(instruction, 0, color1, 1, 1);
		for (int i = 0; i < 12; i++) p[8 + i] = (byte) rowBits;
		return p;
	}

	/** What the CD+G surface's drawing thread does for a frame at the given time. */
	static void frame(CDGProcessor processor, CDGAndroidBitmap screen, long ms) {
		screen.setUpdateInvalidatedArea(false);
		processor.execute(ms);
		screen.setUpdateInvalidatedArea(true);
	}
}
