/*
 * Builds, from one file on disk, the lyrics source for that song and a printable block of its
 * metadata. The constructor picks a handler by extension. MIDI and KAR files get a KarParser
 * configured from per-file MIDI options, wrapped in MidiTimedLyrics. An MP3 takes its associated
 * lyrics file, if any, and falls back to plain MP3 when that file fails to load. CDG and LRC files
 * load on their own. Each branch then appends "label: value" lines to completeAudioInfo, with
 * labels taken from metaInfoNamesList at the AUDIO_META_INFO indices. For MIDI files the parser is
 * shared state that resetKarParserTools reconfigures before it rebuilds midiLyrics.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evlavik.karaoke_free.lyrics.cdg.CDGFile;
import com.evlavik.karaoke_free.lyrics.lrc.LRCTimedLyrics;
import com.evlavik.karaoke_free.lyrics.midi.MidiTimedLyrics;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;
import com.evlavik.karaoke_free.midioptions.MIDIOptionsActivity;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioFileInfo {

	//Audio file type costants
	public static final byte	AUDIO_FILE_MP3 			= 0;
	/**
	 * Set when the MP3's associated file has a .cdg extension and loads as a CDGFile; both
	 * hasAudio and hasLyrics return true for it.
	 */
	public static final byte	AUDIO_FILE_MP3_G		= 1;
	public static final byte	AUDIO_FILE_MP3_LRC		= 2;
	public static final byte	AUDIO_FILE_MIDI			= 3;
	public static final byte	AUDIO_FILE_CDG_ONLY		= 4;
	/**
	 * hasLyrics is true but hasAudio is false for this type, so getFile returns the .lrc path
	 * itself.
	 */
	public static final byte	AUDIO_FILE_LRC_ONLY		= 5;
	/**
	 * Set for any extension outside .mid, .midi, .kar, .mp3, .cdg and .lrc; hasAudio and hasLyrics
	 * both return false.
	 */
	public static final byte	AUDIO_FILE_UNKNOW		= 127;	//AUDIO_FILE_UNKNOW is used for unsupported files

	//Audio meta info costants
	public static final byte AUDIO_META_INFO_TITLE 			= 0;
	/**
	 * These values are positions in the metaInfoNamesList passed to the constructor, so that list
	 * must hold its labels in this order.
	 */
	public static final byte AUDIO_META_INFO_ARTIST 		= 1;
	public static final byte AUDIO_META_INFO_ALBUM			= 2;
	/**
	 * Used by the MIDI and LRC listings; the MP3 query has no language column.
	 */
	public static final byte AUDIO_META_INFO_LANGUAGE		= 3; //In case of MIDI file
	public static final byte AUDIO_META_INFO_GENRE			= 4;
	public static final byte AUDIO_META_INFO_COPYRIGHT		= 5;
	public static final byte AUDIO_META_INFO_COMPOSER_NAME	= 6;
	public static final byte AUDIO_META_INFO_YEAR			= 7;
	public static final byte AUDIO_META_INFO_COMMENTS		= 8;
	public static final byte AUDIO_META_INFO_OTHER			= 9;
	public static final byte AUDIO_META_INFO_COUNT			= 10;

	//private
	private byte 				audioFileType;
	private File				file;
	private String				fileName;
	/**
	 * Grows as each init method appends "label: value\n" lines; it stays empty when a media query
	 * throws.
	 */
	private String 				completeAudioInfo;
	/**
	 * Index 0 holds the title and index 1 the artist; only initFromMp3 fills them, so both stay
	 * null for MIDI, CDG-only and LRC-only files.
	 */
	private String[]			mp3FileTitleNArtist;

	private MidiTimedLyrics 	midiLyrics;
	private LRCTimedLyrics		lrcLyrics;
	private CDGFile				cdgFile;
	/**
	 * Non-null only in the MIDI branch; detectCorrectEncoding and resetKarParserTools both
	 * dereference it.
	 */
	private KarParser			parser;

	/**
	 * Together with detectedEncoding, caches the charset detection so the detector runs at most
	 * once per instance, even when it finds nothing.
	 */
	public boolean	encodingAlreadyDetected;
	public String	detectedEncoding;

	public AudioFileInfo(File audioFile, String[] metaInfoNamesList, Activity activity) throws FileNotFoundException, IOException {
		String audioFileExt;
		// Every field gets a default first, so a branch that sets nothing leaves the getters
		// returning null and the info text empty.
		audioFileType = AUDIO_FILE_UNKNOW;
		midiLyrics = null;
		lrcLyrics = null;
		cdgFile = null;
		parser = null;
		mp3FileTitleNArtist = new String[2];
		completeAudioInfo = "";
		encodingAlreadyDetected = false;
		detectedEncoding = null;


		// The extension is compared with its leading dot and ignoring case, so "SONG.KAR" takes
		// the MIDI branch.
		String fileExt = Utils.getPathExtension(audioFile.getName());
		file = audioFile;
		fileName = audioFile.getName();

		if ( fileExt.equalsIgnoreCase(".mid") || fileExt.equalsIgnoreCase(".midi") || fileExt.equalsIgnoreCase(".kar") ) {
			// The charset, channel mask and tone are read per file name from the MIDI options
			// preferences before the parser is built.
			SharedPreferences sp = MIDIOptionsActivity.getMIDIOptionsFile(activity);
			parser = new KarParser(audioFile.getAbsolutePath(),
					MIDIOptionsActivity.getMIDICharsetName(sp, fileName),
					MIDIOptionsActivity.getMIDIChannelsBitMask(sp, fileName),
					MIDIOptionsActivity.getMIDIToneValue(sp, fileName));

			midiLyrics = new MidiTimedLyrics(parser);

			audioFileType = AUDIO_FILE_MIDI;
			initFromMidi(metaInfoNamesList);
		}
		else if ( fileExt.equalsIgnoreCase(".mp3")) {
			audioFileExt = null;
			// When no associated file is returned, audioFileExt stays null and the song is treated
			// as MP3 only.
			File assFile = SongArchiveFragment.getAssociatedFile(audioFile); //Find audio Lyrics
			if (assFile != null)
				audioFileExt = Utils.getPathExtension(assFile.getName());
			if (audioFileExt == null)
				audioFileType = AUDIO_FILE_MP3; //mp3 only
			else if ( audioFileExt.equalsIgnoreCase(".cdg")) {//mp3_cdg
				// A CDG that fails to load is downgraded to plain MP3 instead of being thrown, so
				// the audio can still be used.
				try {
					cdgFile = new CDGFile(assFile, false);
					audioFileType = AUDIO_FILE_MP3_G;
				} catch (Exception e) {
					e.printStackTrace();
					audioFileType = AUDIO_FILE_MP3; //mp3 only
				}
			}
			else { //mp3_lrc
				// Any associated extension other than .cdg is loaded as LRC.
				try {
					lrcLyrics = new LRCTimedLyrics(assFile);
					audioFileType = AUDIO_FILE_MP3_LRC;
				} catch (Exception e) {
					e.printStackTrace();
					audioFileType = AUDIO_FILE_MP3;
				}
			}
			// MP3+CDG metadata comes from the media database alone; only the LRC case adds the
			// lyrics file's own tags.
			if ( audioFileType == AUDIO_FILE_MP3 || audioFileType == AUDIO_FILE_MP3_G )
				initFromMp3Only(metaInfoNamesList, activity);
			else
				initFromMp3PlusLrc(metaInfoNamesList, activity);
		}
		else if ( fileExt.equalsIgnoreCase(".cdg") ) {
			// Unlike the MP3 branch, a failure to load a standalone CDG or LRC file propagates out
			// of the constructor.
			cdgFile = new CDGFile(audioFile, false);
			audioFileType = AUDIO_FILE_CDG_ONLY;
			initFromCDGOnly(metaInfoNamesList);
		}
		else if ( fileExt.equalsIgnoreCase(".lrc") ) {
			lrcLyrics = new LRCTimedLyrics(audioFile);
			audioFileType = AUDIO_FILE_LRC_ONLY;
			initFromLrc(metaInfoNamesList);
		}
		else {
			audioFileType = AUDIO_FILE_UNKNOW;
		}
	}

	//Warning: will not work with meta info out of range. There's no need for now.
	private void initFromMidi(String[] metaInfoNamesList) {
		if (metaInfoNamesList == null || metaInfoNamesList.length < 0)
			return;

		String inf = midiLyrics.getSongTitle();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_TITLE] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 1)
			return;

		inf = midiLyrics.getSongArtist();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_ARTIST] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 3)
			return;

		// The value is the song language, shown under the label at index 3.
		inf = midiLyrics.getSongLanguage(); // NOT AUDIO_META_ALBUM (PAY ATTENTION)
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_LANGUAGE] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 5)
			return;

		//AUDIO_META_GENRE is hidden
		inf = midiLyrics.getSongCopyright();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_COPYRIGHT] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 6)
			return;

		inf = midiLyrics.getSongComposerName();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_COMPOSER_NAME] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 9)
			return;

		//AUDIO_META_YEAR is missing
		//AUDIO_META_COMMENTS is hidden
		inf = midiLyrics.getSongInfo();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_OTHER] + ": " + inf + '\n';
	}

	/**
	 * The first moveToNext moves the cursor onto the first matching row. Columns 0 to 4 follow the
	 * projection order: title, artist, album, composer, year. Title and artist are also kept for
	 * getMP3Title and getMP3Artist.
	 */
	private void initFromMp3(String[] metaInfoNamesList, Activity activity, Cursor musicCursor) {
		//If the media database has no row for the file, show at least the file name.
		mp3FileTitleNArtist[0] = null;
		mp3FileTitleNArtist[1] = null;
		if ( musicCursor != null && musicCursor.moveToNext() == true ) {
			//Warning: will not work with files with more than 7 meta info.
			if (metaInfoNamesList == null || metaInfoNamesList.length < 0)
				return;

			if ( musicCursor.isNull(0) == false ) {
				String inf = musicCursor.getString(0);
				if (inf != null && inf.length() > 0) {
					completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_TITLE] + ": " + inf + '\n';
					mp3FileTitleNArtist[0] = inf;
				}
			}
			if ( metaInfoNamesList.length < 1)
				return;

			if ( musicCursor.isNull(1) == false ) {
				String inf = musicCursor.getString(1);
				if (inf != null && inf.length() > 0) {
					completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_ARTIST] + ": " + inf + '\n';
					mp3FileTitleNArtist[1] = inf;
				}
			}
			if ( metaInfoNamesList.length < 2)
				return;

			if ( musicCursor.isNull(2) == false ) {
				String inf = musicCursor.getString(2);
				if (inf != null && inf.length() > 0) {
					completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_ALBUM] + ": " + inf + '\n';
				}
			}
			//AUDIO_META_LANGUAGE do not existe in mp3 meta info.
			//The composer field uses index 6.
			if ( metaInfoNamesList.length < 6)
				return;

			if ( musicCursor.isNull(3) == false ) {
				String inf = musicCursor.getString(3);
				if (inf != null && inf.length() > 0) {
					completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_COMPOSER_NAME] + ": " + inf + '\n';
				}
			}
			if ( metaInfoNamesList.length < 7)
				return;

			if ( musicCursor.isNull(4) == false ) {
				// The year is read as an int and turned into text, so a stored 1999 appears as
				// "1999".
				String inf = "" + musicCursor.getInt(4);
				if (inf != null && inf.length() > 0) {
					completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_YEAR] + ": " + inf + '\n';
				}
			}
			//Genre, copyright, comments and other are not queried.
		}
		else {
			// With no row, the info is replaced by a single "label: file name" line with no
			// trailing newline.
			completeAudioInfo = metaInfoNamesList[AUDIO_META_INFO_TITLE] + ": " + fileName;
		}

		//There's no value
		if (mp3FileTitleNArtist[0] == null && mp3FileTitleNArtist[1] == null) {
			//Guess Artist and Title from a file name like "Artist-Title"
			String[] values = fileName.split("-", 2);
			if (values != null) {
				if (values.length > 1) {
					mp3FileTitleNArtist[0] = values[1];
					mp3FileTitleNArtist[1] = values[0];
				}
				else if (values.length > 0)
					mp3FileTitleNArtist[0] = values[0];
			}
		}
	}

	private void initFromMp3Only(String[] metaInfoNamesList, Activity activity) {
		Cursor musicCursor;

		try {
			// Matches rows in the external media store that are flagged as music and whose stored
			// path equals this file's path exactly. The projection order must match the column
			// indices read in initFromMp3.
			String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
					MediaStore.Audio.Media.DATA + " == ?";
			String[] whereArgs = { file.getPath() };
			String[] proj = {
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.YEAR,
			};
			musicCursor = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, whereArgs, null);
		} catch (Exception e) {
			// On failure initFromMp3 never runs, so the info stays empty and title and artist stay
			// null.
			e.printStackTrace();
			//audioFile informations stay empty
			return;
		}
		initFromMp3(metaInfoNamesList, activity, musicCursor);
	}

	private void initFromMp3PlusLrc(String[] metaInfoNamesList, Activity activity) {
		Cursor musicCursor;
		try {
			String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
					MediaStore.Audio.Media.DATA + " == ?";
			String[] whereArgs = { file.getPath() };
			String[] proj = {
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.YEAR,
			};
			musicCursor = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, whereArgs, null);
		} catch (Exception e) {
			e.printStackTrace();
			//audioFile informations stay empty
			return;
		}

		//If musicCursor is not null and there's at least one row found, show both MP3 and LRC info.
		if ( musicCursor != null && musicCursor.getCount() > 0 ) {
			completeAudioInfo = completeAudioInfo + "MP3:\n";
			initFromMp3(metaInfoNamesList, activity, musicCursor);
			completeAudioInfo = completeAudioInfo + "\nLRC:\n";
			initFromLrc(metaInfoNamesList);
		}
		else
			initFromLrc(metaInfoNamesList);
	}

	private void initFromCDGOnly(String[] metaInfoNamesList) {
		// CDG carries no text tags here, so only the file name is shown under the title label.
		completeAudioInfo = metaInfoNamesList[AUDIO_META_INFO_TITLE] + ": " + fileName;
	}

	/**
	 * Lists title, artist, album and language in that order, each gated by the list length like
	 * the MIDI listing, then the LRC author under the composer label.
	 */
	private void initFromLrc(String[] metaInfoNamesList) {
		if (metaInfoNamesList == null || metaInfoNamesList.length < 0)
			return;

		String inf = lrcLyrics.getSongTitle();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_TITLE] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 1)
			return;

		inf = lrcLyrics.getSongArtist();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_ARTIST] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 2)
			return;

		inf = lrcLyrics.getSongAlbum();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_ALBUM] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 3)
			return;

		inf = lrcLyrics.getLanguage();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_LANGUAGE] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 6)
			return;

		inf = lrcLyrics.getLRCFileAutor();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_COMPOSER_NAME] + ": " + inf + '\n';
		if (metaInfoNamesList.length < 9)
			return;

		inf = lrcLyrics.getLRCFileBy();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + "By: " + inf + '\n';
		inf = lrcLyrics.getOtherMeta();
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + metaInfoNamesList[AUDIO_META_INFO_OTHER] + ": " + inf + '\n';
		//The editor info is printed last.
		inf = lrcLyrics.getLRCEditedWith();
		// The editor text goes last, after a blank line, with no label and no trailing newline.
		if (inf != null && inf.length() > 0)
			completeAudioInfo = completeAudioInfo + '\n' + inf;
	}

	/**
	 * Attaches lyrics to an instance that was built as plain MP3, giving the same "MP3:"/"LRC:"
	 * layout that initFromMp3PlusLrc produces. When the LRC constructor throws, the type and the
	 * info text are left as they were.
	 */
	public void updateMp3WithLrc( File lrcFile, String[] metaInfoNamesList) {
		try {
			lrcLyrics = new LRCTimedLyrics(lrcFile);
			audioFileType = AUDIO_FILE_MP3_LRC;
			completeAudioInfo = "MP3:\n" + completeAudioInfo;
			completeAudioInfo = completeAudioInfo + "\nLRC:\n";
			initFromLrc(metaInfoNamesList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Use after parser tool update
	public void updateMidiTimedLyrics() {
		// MidiTimedLyrics is built from the parser's current settings, so it must be rebuilt after
		// the parser changes for the new charset and channels to show.
		midiLyrics = new MidiTimedLyrics(parser);
	}

	/**
	 * Returns the cached result after the first successful detection. When decoding the preview
	 * with the parser's default charset yields U+FFFD replacement characters, ICU's
	 * CharsetDetector is run on the raw lyrics bytes. Otherwise the default charset is returned
	 * without being cached. Returns null when the byte stream is empty or detection finds nothing.
	 */
	public String detectCorrectEncoding(Activity activity) {
		String resString = null;

		if (encodingAlreadyDetected == true) {
			resString = detectedEncoding;
		}
		else if ( parser.getCompletePreviewString(parser.getDefaultCharset()).contains("\uFFFD") == true ) {
			//The default charset produces replacement chars: detect the real one
			byte[] byteStream = parser.getLyricsByteStream();
			if (byteStream != null && byteStream.length > 0) {
				CharsetMatch cm;
				try {
					CharsetDetector chsdec = new CharsetDetector();
					chsdec.setText(byteStream);
					cm = chsdec.detect();
				} catch (Exception e) {
					e.printStackTrace();
					cm = null;
				}
				if (cm != null) {
					resString = cm.getName();
					int index = -1;
					// A direction suffix is cut off, with "_rtl" checked first, so "IBM424_rtl"
					// becomes "IBM424". A suffix at index 0 is left alone because only index > 0
					// triggers the cut.
					if (resString.indexOf("_rtl") < 0) {
						if (	resString.indexOf("_ltr") > 0)
							index = resString.indexOf("_ltr");
					}
					else
						index = resString.indexOf("_rtl");
					if (index > 0) {
						resString = resString.substring(0, index);
					}
					encodingAlreadyDetected = true;
					detectedEncoding = resString;
				}
				else {
					// A failed detection is cached as null too, so later calls return null without
					// running the detector again.
					encodingAlreadyDetected = true;
					detectedEncoding = null;
				}
			}
		}
		else {
			resString = parser.getDefaultCharset();
		}
		return resString;
	}

	/**
	 * The charset is detected only when the user has not stored one for this file. An empty or
	 * null result falls back to the stored or default charset name from the preferences. The tone
	 * is narrowed to a byte for the parser, and midiLyrics is rebuilt at the end.
	 */
	public void resetKarParserTools(Activity activity) {
		String charsetName = "";
		SharedPreferences sp = MIDIOptionsActivity.getMIDIOptionsFile(activity);
		//Detect the charset only if the user has not set one for this file.
		if (MIDIOptionsActivity.hasMIDICharsetNameValue(MIDIOptionsActivity.getMIDIOptionsFile(activity), getFileName()) == false)
			charsetName = detectCorrectEncoding(activity);
		if (charsetName == null || charsetName.length() == 0)
			charsetName = MIDIOptionsActivity.getMIDICharsetName(sp, fileName);
		parser.resetKarParserToolsValues(
				charsetName,
				MIDIOptionsActivity.getMIDIChannelsBitMask(sp, fileName),
				(byte)MIDIOptionsActivity.getMIDIToneValue(sp, fileName));
		updateMidiTimedLyrics();
	}

	//Returns the generated MIDI file for MIDI files with lyrics, otherwise the original file path
	public final String getFile(KarParser.MIDIFileCreationProgressListener listener) {
		// Any exception from building the MIDI file falls back to the original path.
		if (audioFileType == AUDIO_FILE_MIDI && hasLyrics()) {
			try {
				return parser.getMIDIFile(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	public final String getFileName() {
		return fileName;
	}

	public final File getOriginalFile() {
		return file;
	}

	public final String getCompleteAudioInfo() {
		return completeAudioInfo;
	}

	public final MidiTimedLyrics getMidiLyrics() {
		return midiLyrics;
	}

	public final KarParser getKarParser() {
		return parser;
	}

	public final CDGFile getCDGLyrics() {
		return cdgFile;
	}

	public final LRCTimedLyrics getLRCLyrics() {
		return lrcLyrics;
	}

	public final String getMP3Title() {
		// Null for non-MP3 types, and for an MP3 whose database row lacked a title and whose name
		// has no hyphen part to guess from.
		return mp3FileTitleNArtist[0];
	}

	public final String getMP3Artist() {
		return mp3FileTitleNArtist[1];
	}

	public final byte getFileType() {
		return audioFileType;
	}

	/**
	 * CDG-only, LRC-only and unknown files report no audio.
	 */
	public final boolean hasAudio() {
		return audioFileType == AUDIO_FILE_MP3 || audioFileType == AUDIO_FILE_MP3_G ||
				audioFileType == AUDIO_FILE_MP3_LRC || audioFileType == AUDIO_FILE_MIDI;
	}

	/**
	 * For MIDI the answer depends on whether lyrics were found in the file, not on its type alone.
	 */
	public final boolean hasLyrics() {
		if (audioFileType == AUDIO_FILE_MP3_G || audioFileType == AUDIO_FILE_MP3_LRC ||
				audioFileType == AUDIO_FILE_LRC_ONLY || audioFileType == AUDIO_FILE_CDG_ONLY)
			return true;
		else if (audioFileType == AUDIO_FILE_MIDI)
			return midiLyrics.hasLyrics();
		else
			return false;
	}
}
