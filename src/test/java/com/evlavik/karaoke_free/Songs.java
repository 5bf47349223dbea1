package com.evlavik.karaoke_free;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Makes song files for a run: silent mp3s with tags, .kar/.mid, .lrc and .cdg files. */
public class Songs {

	/** An mp3 of silent 128 kbit/s 44.1 kHz frames (26 ms each), with ID3 tags when title is given. */
	public static File mp3(File f, int seconds, String title, String artist, String album, String genre) throws Exception {
		f.getParentFile().mkdirs();
		File raw = title == null ? f : new File(f.getPath() + ".raw");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < seconds * 1000 / 26; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x44;
			out.write(frame);
		}
		Files.write(raw.toPath(), out.toByteArray());
		if (title != null) {
			Mp3File mp3 = new Mp3File(raw.getPath());
			ID3v24Tag tag = new ID3v24Tag();
			tag.setTitle(title);
			tag.setArtist(artist);
			tag.setAlbum(album);
			if (genre != null) tag.setGenreDescription(genre);
			tag.setTrack("1");
			mp3.setId3v2Tag(tag);
			mp3.save(f.getPath());
			raw.delete();
		}
		return f;
	}

	public static File mp3(File f, int seconds) throws Exception {
		return mp3(f, seconds, null, null, null, null);
	}

	/**
	 * A Soft-Karaoke file at 120 bpm (480 ticks a beat): @T title header, one FF01 lyric a beat
	 * from beat 1, a note a beat on channels 0 and 1.
	 */
	public static File kar(File f, String title, String... lyrics) throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track head = seq.createTrack();
		head.add(text(1, "@KMIDI KARAOKE FILE", 0));
		if (title != null) head.add(text(1, "@T" + title, 0));
		Track words = seq.createTrack();
		Track music = seq.createTrack();
		for (int i = 0; i < lyrics.length; i++) {
			long tick = (i + 1) * 480L;
			words.add(text(1, lyrics[i], tick));
			for (int ch = 0; ch < 2; ch++) {
				music.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, 60 + ch, 90), tick));
				music.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, 60 + ch, 0), tick + 400));
			}
		}
		if (lyrics.length == 0) {
			music.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
			music.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 1920));
		}
		f.getParentFile().mkdirs();
		MidiSystem.write(seq, 1, f);
		return f;
	}

	public static MidiEvent text(int type, String s, long tick) throws Exception {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		return new MidiEvent(new MetaMessage(type, b, b.length), tick);
	}

	public static File lrc(File f, String... lines) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** One CD+G packet: command 9, the instruction and up to 16 data bytes. */
	public static byte[] cdgPacket(int instruction, int... data) {
		byte[] p = new byte[24];
		p[0] = 0x09;
		p[1] = (byte) instruction;
		for (int i = 0; i < data.length; i++) p[4 + i] = (byte) data[i];
		return p;
	}

	/** Writes the packets, then empty packets up to the given length. */
	public static File cdg(File f, int seconds, byte[]... packets) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (byte[] p : packets) out.write(p);
			for (int i = packets.length; i < seconds * 300; i++) out.write(new byte[24]);
		}
		return f;
	}

	/** A CD+G screen: cleared to colour 0, colour 1 red, one red tile at row 1, column 1. */
	public static File cdg(File f, int seconds) throws IOException {
		int[] table = new int[16];
		table[2] = 0x3C; // colour 1: red (high byte of RGB 4-4-4)
		byte[] tile = cdgPacket(0x06, 0, 1, 1, 1);
		for (int i = 0; i < 12; i++) tile[8 + i] = 0x3F;
		return cdg(f, seconds, cdgPacket(0x01, 0), cdgPacket(0x1e, table), tile);
	}

	/** Duration in ms of an mp3 or MIDI file, as a media player would play it. */
	public static int durationMs(File f) throws Exception {
		String n = f.getName().toLowerCase();
		if (n.endsWith(".mp3")) return (int) new Mp3File(f.getPath()).getLengthInMilliseconds();
		if (n.endsWith(".mid") || n.endsWith(".midi") || n.endsWith(".kar"))
			return (int) (MidiSystem.getSequence(f).getMicrosecondLength() / 1000);
		throw new IOException("Not a playable file: " + f);
	}
}
