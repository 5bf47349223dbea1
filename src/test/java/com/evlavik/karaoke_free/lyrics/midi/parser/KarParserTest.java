/*
 * Writes MIDI files with javax.sound.midi and loads them through KarParser. One test checks that
 * lyric text events from several tracks come back merged in time order, with millisecond times
 * taken from the tempo map, and that note-ons are read with their channel, number and on/off
 * state. The other checks that a file that isn't a complete MIDI file makes the constructor throw
 * IOException.
 */
package com.evlavik.karaoke_free.lyrics.midi.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.evlavik.karaoke_free.Host;
import com.evlavik.karaoke_free.Songs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** What KarParser reads through the native MIDI library: event order, ms times, notes; bad files. */
@RunWith(RobolectricTestRunner.class)
public class KarParserTest {

	File dir;

	@Before
	public void setUp() {
		Host.reset();
		dir = Environment.getExternalStorageDirectory();
	}

	static MidiEvent tempo(int microsPerBeat, long tick) throws Exception {
		// The tempo meta event 0x51 carries microseconds per beat as three big-endian bytes.
		byte[] b = {(byte) (microsPerBeat >> 16), (byte) (microsPerBeat >> 8), (byte) microsPerBeat};
		return new MidiEvent(new MetaMessage(0x51, b, 3), tick);
	}

	static MidiEvent note(int velocity, long tick) throws Exception {
		// The note number rises by one each beat (tick / 480), so a note's number shows which beat
		// it came from.
		return new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 2, 60 + (int) (tick / 480), velocity), tick);
	}

	@Test
	public void eventsOfAllTracksComeInTimeOrderWithTheirTimesFromTheTempoMap() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track tempoMap = seq.createTrack(); // 120 bpm, then 60 bpm from beat 2
		tempoMap.add(tempo(500000, 0));
		// At 480 ticks a beat, tick 480 is 500 ms and tick 720 is 750 ms; tick 1440 is 1000 ms for
		// the first 960 ticks plus 1000 ms for the last 480 at the slower tempo, so 2000 ms.
		tempoMap.add(tempo(1000000, 960));
		Track first = seq.createTrack(), second = seq.createTrack();
		first.add(Songs.text(5, "one ", 480));
		second.add(Songs.text(5, "two ", 720));
		first.add(Songs.text(5, "three ", 1440));
		second.add(Songs.text(5, "four", 1440));
		// Note-ons of one channel: javax.sound.midi writes the 2nd with running status (no status byte).
		second.add(note(90, 0));
		second.add(note(90, 480));
		// A note-on with velocity 0 is read as a note-off, hence "62 off" at 1000 ms.
		second.add(note(0, 960));
		File f = new File(dir, "tempo.kar");
		MidiSystem.write(seq, 1, f);

		KarParser kp = new KarParser(f.getPath(), "US-ASCII", -1, 0);

		List<String> lyrics = new ArrayList<String>();
		for (Iterator<KarParser.Lyric> it = kp.getLyricsIt(); it.hasNext();) {
			KarParser.Lyric l = it.next();
			lyrics.add(l.Time + " " + l.Lyric);
		}
		// "three " and "four" share tick 1440 in different tracks and come out in the order of
		// their tracks.
		assertEquals(Arrays.asList("500 one ", "750 two ", "2000 three ", "2000 four"), lyrics);
		List<String> notes = new ArrayList<String>();
		for (KarParser.NoteEvent n : kp.noteEvents)
			notes.add(n.noteTime + " " + n.noteChannel + " " + n.noteNumber + (n.isNoteOn ? " on" : " off"));
		assertEquals(Arrays.asList("0 2 60 on", "500 2 61 on", "1000 2 62 off"), notes);
	}

	@Test
	public void fileThatIsNotAWholeMidiFileDoesNotLoad() throws Exception {
		byte[] kar = Files.readAllBytes(Songs.kar(new File(dir, "whole.kar"), "Whole", "la", "la").toPath());
		File notMidi = Songs.mp3(new File(dir, "not midi.kar"), 1);
		File cut = new File(dir, "cut.kar");
		// Half of a valid .kar, an mp3 named .kar and a file that does not exist must each fail to
		// load.
		Files.write(cut.toPath(), Arrays.copyOf(kar, kar.length / 2));
		for (File f : new File[] {notMidi, cut, new File(dir, "missing.kar")})
			try {
				new KarParser(f.getPath(), "US-ASCII", -1, 0);
				// fail throws AssertionError, which the IOException catch does not swallow, so any
				// file that loads fails the test.
				fail(f.getName() + " loaded");
			} catch (IOException expected) {
			}
	}
}
