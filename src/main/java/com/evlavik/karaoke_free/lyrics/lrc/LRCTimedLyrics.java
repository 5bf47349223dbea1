/*
 * Parses an LRC file into a time-ordered set of lyric events plus song metadata. The constructor
 * adds an introduction at 0 ms, runs the parser, then appends a conclusion. initFromLRCFile reads
 * the file character by character, splitting it into bracketed tags and the text between them.
 * Time tags collect times for the following text, which analyzeLine splits on inline word tags
 * into text events. Other tags containing a colon fill metadata fields, and an offset tag shifts
 * every time parsed after it. Tags pass between helpers through a shared, '\0'-terminated char
 * buffer.
 */
package com.evlavik.karaoke_free.lyrics.lrc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class LRCTimedLyrics {

	/**
	 * Events compare only by start time, so adding an event whose start equals one already present
	 * leaves the set unchanged.
	 */
	private TreeSet<LyricEvents.LyricEvent> lyrics = new TreeSet<LyricEvents.LyricEvent>();
	/**
	 * lastTime is the largest offset-adjusted time tag seen, and timeOffset comes from an offset
	 * meta tag.
	 */
	private long lastTime = 0, timeOffset = 0;
	// Lyrics meta data 
	private String Title = "";
	private String Artist = "";
	private String Album = "";
	private String LRCFileAutor = "";
	private String LRCFileBy = "";
	private String LRCEditedWith = "";
	private String Language = "";
	private String Version = "";
	private String OtherMeta = "";
	// Characters buffer
	private char strbuff[] = new char[10];
	
	// > * < CONSTRUCTORS > * >
	public LRCTimedLyrics(File f) throws IOException {
		LyricEvents factory = LyricEvents.getLyricEventsFactory(); 
		
		// Initialize
		lyrics.add(factory.createLyricIntroduction());

		initFromLRCFile(f);
		
		// Set Conclusion event
		long maxts = lyrics.last().getStarting();
		// With the last event at 83000 and lastTime 90000, the conclusion lands at 90000; if
		// lastTime is not later, it lands at 84000. Either way it starts after every other event,
		// so the set accepts it.
		if (lastTime > maxts) {
			lyrics.add(factory.createLyricConclusion(lastTime)); 
		} else {
			lyrics.add(factory.createLyricConclusion(maxts + 1000L));
		}
	}	

	// > * < EXPORT DATA METHODS > * >
	public Iterator<LyricEvents.LyricEvent> getLyricsIterator() {
		return lyrics.iterator();
	}
	
	public final TreeSet<LyricEvents.LyricEvent> getLyricsSet() {
		return lyrics;
	}
	
	/**
	 * The constructor always adds the introduction, so this is true for every constructed
	 * instance.
	 */
	public boolean hasLyrics() {
		return lyrics.size() > 0;
	}

	public final String getSongTitle() {
		return Title;
	}
	public final String getSongArtist() {
		return Artist;
	}
	public final String getSongAlbum() {
		return Album;
	}
	public final String getLRCFileAutor() {
		return LRCFileAutor;
	}
	public final String getLRCFileBy() {
		return LRCFileBy;
	}
	public final String getLRCEditedWith() {
		return LRCEditedWith;
	}
	public final String getLanguage() {
		return Language;
	}
	public final String getSongVersion() {
		return Version;
	}
	public final String getOtherMeta() {
		return OtherMeta;
	}
	
	public final long getTimeLength() {
		return lastTime;
	}
	
	// > * < PARSER PRIVATE METHODS > * >
	
	private void initFromLRCFile(File f) throws IOException {
		FileInputStream stream = new FileInputStream(f);
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		int ch;
		boolean continueFlag = true;
		StringBuffer buf = new StringBuffer();
		long ms;

		// Holds the times of consecutive tags that share one text, e.g.
		// "[00:10.00][00:40.00]Chorus" queues 10000 and 40000.
		ArrayList<Long> replications = new ArrayList<Long>();
		
		// Skip to content
		ch = reader.read();
		// Anything before the first '[' is skipped, and a file with no '[' adds no events.
		while ((char) ch != '[') {
			if (ch == -1) {
				reader.close();
				return;
			}
			ch = reader.read();
		}

		while (continueFlag) {
			// Get time tag or meta information
			buf = new StringBuffer();
				ch = reader.read();
				while ((char) ch != ']') {
					buf.append((char) ch);
					if (ch == -1) {
						reader.close();
						return;
					}
					ch = reader.read();				
				}
				char[] strbuff = bufferToCharArray(buf);

				// Only digits, ':' and '.' pass, so "[01:02.50]" is a time tag and "[ar:Name]" is
				// not. An empty "[]" also passes, then fails in parseTimeTag and lands in the
				// catch below.
				if (isTimeTag(strbuff)) {
					try {
						ms = parseTimeTag(strbuff) + timeOffset;
						// The latest time tag, also one with no text that marks the song's end
						if (ms > lastTime) lastTime = ms;
						
						// Text
						buf = new StringBuffer();
						// Text runs up to the next '['; reaching end of input stops the outer loop
						// once this text is handled.
						ch = reader.read();
						while ((char) ch != '[') {
							if (ch == -1) {
								reader.close();
								continueFlag = false;
								break;
							}
							buf.append((char) ch);
							ch = reader.read();
						}
						strbuff = bufferToCharArray(buf);
						String lyric = new String(strbuff, 0, buf.length());
						// Empty text or a single space means this tag shares the next tag's text,
						// so only its time is queued.
						if (lyric.length() == 0 || (lyric.length() == 1 && lyric.charAt(0) == ' ')) {
							// Replication tag only
							replications.add(ms); 
						} else {
							// Keep a trailing blank line after trimming
							if (lyric.endsWith("\n\n") || lyric.endsWith("\r\n\r\n")) {
								// For example, "Hello\n\n" becomes "Hello\n".
								lyric = lyric.trim() + "\n";
							} else {
								lyric = lyric.trim();
							} 
							replications.add(ms); 
							
							// Analyze line's lyrics
							analyzeLine(lyric, replications);
							// The queue is cleared only after the text is used, so queued times
							// attach to exactly one line.
							replications.clear();
						}
						
					} catch (Exception e) {
						// Ignore and continue
						e.printStackTrace();
						// Skips to the next '[' so parsing resumes at the following tag. If the
						// failure came after the text was read, ch is already '[' and nothing more
						// is consumed.
						while ((char) ch != '[') {
							if (ch == -1) {
								reader.close();
								continueFlag = false;
								break;
							}
							buf.append((char) ch);
							ch = reader.read();
						}
					}
				} else {
					// Time tags were tested first, so any remaining tag with a colon (e.g.
					// "ti:Song") is metadata, and tags without one are ignored.
					if (isMetaTag(strbuff)) {
						parseMetaTag(strbuff);
					}
					// Any other tag is skipped the same way, up to the next '['.
					ch = reader.read();
					while ((char) ch != '[') {
						if (ch == -1) {
							reader.close();
							return;
						}
						ch = reader.read();
					}
				}
		}
	}
	
	/**
	 * Prefix checks run in sequence, so "M:F:Hi" ends as FEMALE with text "Hi". With several
	 * queued times, the whole line is added once per time. Otherwise, <time> word tags split the
	 * line into timed pieces.
	 */
	private void analyzeLine(String lyric, ArrayList<Long> replications) {
		LyricEvents factory = LyricEvents.getLyricEventsFactory();
		char[] strbuff = new char[10];
		byte gender = LyricEvents.LTEG_NONE;
		
		if (lyric.startsWith("M:")) {
			gender = LyricEvents.LTEG_MALE;
			lyric = lyric.substring(2);
		}
		if (lyric.startsWith("F:")) {
			gender = LyricEvents.LTEG_FEMALE;
			lyric = lyric.substring(2);
		}
		if (lyric.startsWith("D:")) {
			gender = LyricEvents.LTEG_DUET;
			lyric = lyric.substring(2);
		}
		
		// Check replications
		int repCount = replications.size();
		if (repCount > 1) {
			for (int j = 0; j < repCount; j++)
				lyrics.add(factory.createLyricText(replications.get(j), lyric, LyricEvents.LTEO_NEW_LINE, gender));
			return;
		}

		int len = lyric.length();
		int start = 0, i;
		long ms;
		// Exactly one time is queued here; each word tag then replaces currms with its own time.
		long currms = replications.get(0);
		// Only the first piece emitted for the row carries NEW_LINE; later pieces carry NONE.
		byte lastOpt = LyricEvents.LTEO_NEW_LINE;
		StringBuffer arbuff = new StringBuffer();
		String str;

		// Trace of "Hi <00:10.50>there" at 10000: "Hi " is added at 10000 with NEW_LINE, currms
		// becomes 10500, and "there" is added at 10500 with NONE.
		for (i = 0; i < len; i++) {
			char c = lyric.charAt(i);
			if (c == '<') {
				try {
					str = lyric.substring(start, i);

					i++;
					// A '<' with no closing '>' makes charAt run past the end. The catch then
					// stops the scan, and the text from start onward is emitted as one piece.
					for (c = lyric.charAt(i); c != '>'; c = lyric.charAt(i)) {
						arbuff.append(c);
						i++;
					}
					arbuff.getChars(0, arbuff.length(), strbuff, 0);
					
					ms = parseTimeTag(bufferToCharArray(arbuff)) + timeOffset;
					arbuff = new StringBuffer();

					// Empty text before a tag at the row's time would take the first word's place.
					if (str.length() > 0) {
						lyrics.add(factory.createLyricText(currms, str, lastOpt, gender));
						lastOpt = LyricEvents.LTEO_NONE;
					}
					currms = ms;
					start = i + 1;
				} catch (Exception e) {
					break;
				}
			}
		}
		// i is where the scan ended: the line length, or the position where a tag failed.
		str = lyric.substring(start, i);
		// A word tag ending the line only ends its last word: no empty piece that could take the
		// next row's start. A row with no word at all is still kept.
		if (str.length() > 0 || lastOpt == LyricEvents.LTEO_NEW_LINE)
			lyrics.add(factory.createLyricText(currms, str, lastOpt, gender));
	}
	
	/**
	 * Copies the buffer into the shared field array, growing it to fit the text plus a '\0'
	 * terminator. The array may be longer than the text, so readers stop at '\0'. Each call
	 * overwrites the previous result.
	 */
	private char[] bufferToCharArray(StringBuffer buf) {
		int s = buf.length();
		if (s + 1 > strbuff.length) {
			strbuff = new char[s + 1];
		}
		buf.getChars(0, s, strbuff, 0);
		strbuff[s] = '\0';
		return strbuff;
	}

	private static boolean isTimeTag(char[] str) {

		for (int i = 0; i < str.length && str[i] != '\0'; i++) {
			if (!Character.isDigit(str[i]) && str[i] != ':' && str[i] != '.') {
				return false;
			}
		}
		return true;

	}

	private boolean isMetaTag(char[] str) {

		for (int i = 0; i < str.length && str[i] != '\0'; i++) {
			if (str[i] == ':') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits at the first colon only, so "ti:A:B" sets the title to "A:B". Values are not trimmed,
	 * and unrecognized keys add just their value as a line of OtherMeta.
	 */
	private void parseMetaTag(char[] str) {
		int i;
		for (i = 0; i < str.length && str[i] != '\0'; i++);
		String[] metaData = new String(str, 0, i).split(":", 2);
		
		// Recognized meta tags
		if (metaData[0].equalsIgnoreCase("ti")) { Title = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("ar")) { Artist = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("al")) { Album = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("au")) { LRCFileAutor = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("by")) { LRCFileBy = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("re")) { LRCEditedWith = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("la")) { Language = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("ve")) { Version = metaData[1]; }
		else if (metaData[0].equalsIgnoreCase("offset")) { setOverallTimestampOffset(metaData[1]); }
		else { OtherMeta+=metaData[1]+"\n"; }
	}

	/**
	 * The value is in milliseconds and applies only to time tags parsed after it; an unparsable
	 * value, such as one with a leading space, leaves the offset unchanged.
	 */
	private void setOverallTimestampOffset(String value) {
		try {
			timeOffset = Long.parseLong(value);
		} catch(Exception ex) {
			// do nothing
		} 
	}
	
	private static long parseTimeTag(char[] str) throws IllegalArgumentException {
		int index = -1;
		int i;

		for (i = 0; i < str.length && str[i] != '\0'; i++) {
			if (str[i] == ':') { 
				index = i;
				break;
			}
		}
		int minutes;
		// Without a colon, the text before the dot is all seconds, so "75.2" gives 75200 ms.
		if (index == -1) {
			minutes = 0;
			i = 0;
		} else {
			minutes = (new Integer(new String(str, 0, index))).intValue();
		}
		
		int index2 = -1;
		for(; i < str.length && str[i] != '\0'; i++) {
			if (str[i] == '.') {
				index2 = i;
				break;
			}
		}
		
		if (index2 != -1) {
			int seconds = (new Integer(new String(str, index + 1, index2 - index - 1))).intValue();
			// Falls back to the array length if no terminator is found.
			int index3 = str.length;
			for (; i < str.length; i++) {
				if (str[i] == '\0') {
					index3 = i;
					break;
				}
			}
			
			int millisec = (new Integer(new String(str, index2 + 1, index3 - index2 - 1))).intValue();
			// One fraction digit is tenths and two are hundredths: "01:02.5" and "01:02.50" give
			// 62500 ms; three digits are already milliseconds.
			if ((index3 - index2 - 1) == 1) {
				millisec *= 100;
			} else if ((index3 - index2 - 1) == 2) {
				millisec *= 10;
			}
			return ((seconds + minutes * 60) * 1000) + millisec;
		} else {
			// With no fraction, "01:02" gives seconds "02" and 62000 ms.
			int seconds = (new Integer(new String(str, index + 1, i - index - 1))).intValue();
			return ((seconds + minutes * 60) * 1000);
		}
	}
	
}
