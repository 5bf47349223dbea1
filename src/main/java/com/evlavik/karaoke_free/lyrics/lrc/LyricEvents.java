/*
 * Creates the lyric events used by LRCTimedLyrics through one lazily created factory instance. The
 * event classes are inner classes, so every event is tied to that instance. Events order only by
 * start time. Text events prefix their text with newlines according to their option flag; the
 * introduction is fixed at 0 ms and the conclusion starts at a given time. The base class defaults
 * to NEW_PAGE and no gender, which the introduction and conclusion keep.
 */
package com.evlavik.karaoke_free.lyrics.lrc;

public class LyricEvents {
	
	public static final byte LET_TEXT = 0;		// Lyric on screen
	public static final byte LET_INTRODUCTION = 3;	// Event at 0ms, before the first subtitle
	public static final byte LET_CONCLUSION = 4;	// Event after the last subtitle
	
	public static final byte LTEO_NONE = 0;
	public static final byte LTEO_NEW_LINE = 1;
	public static final byte LTEO_NEW_PAGE = 2;
	
	public static final byte LTEG_NONE = 0;
	public static final byte LTEG_FEMALE = 1;
	public static final byte LTEG_MALE = 2;
	public static final byte LTEG_DUET = 3;
	
	/**
	 * getText reads these on every call, so changing them alters the text of existing introduction
	 * and conclusion events.
	 */
	public static String IntroductionText = "(Introduction)";
	public static String ConclusionText = "(Conclusion)";
	
	private static LyricEvents factorySingleton = null;
	
	// Factory methods
	public static LyricEvents getLyricEventsFactory() {
		if (factorySingleton == null) factorySingleton = new LyricEvents();
		return factorySingleton;
	}

	public LyricEvents.LyricEvent createLyricText(long start, String text, byte optionsFlag, byte genderFlag) {
		return new LyricText(start, text, optionsFlag, genderFlag);		
	}

	public LyricEvents.LyricEvent createLyricIntroduction() {
		return new LyricIntroduction();
	}

	public LyricEvents.LyricEvent createLyricConclusion(long start) {
		return new LyricConclusion(start);
	}
	
	// > * < LyricEvent class
	public abstract class LyricEvent implements Comparable<LyricEvent> {
		// Minimal declaration for all events accepted by core
		public byte getOptionFlag() { return LyricEvents.LTEO_NEW_PAGE; }
		public byte getGenderFlag() { return LTEG_NONE; }
		public abstract byte getLyricEventType();
		public abstract long getStarting();
		public abstract String getText();
		
		/**
		 * Equal start times compare as 0, which a sorted set treats as the same element.
		 */
		public int compareTo(LyricEvent other) { return (getStarting() < other.getStarting()) ? -1 : ((getStarting() > other.getStarting()) ? 1 : 0); }
	}
	
	// > * < LyricText class
	public class LyricText extends LyricEvent {
		private long startms;
		private String text;
		private byte option;
		private byte gender;
		
		// Class constructor
		private LyricText(long start, String text, byte option, byte gender) {
			startms = start;
			this.text = text;
			this.option = option;
			this.gender = gender;
		}

		@Override
		public byte getLyricEventType() {
			return LyricEvents.LET_TEXT;
		}

		@Override
		public long getStarting() {
			return startms;
		}

		@Override
		public String getText() {
			// For "Hello": NEW_LINE gives "\nHello", NEW_PAGE gives "\n\nHello", and NONE gives
			// "Hello".
			return (option == LyricEvents.LTEO_NEW_LINE) ? "\n" + text : (option == LyricEvents.LTEO_NEW_PAGE) ? "\n\n" + text : text;
		}
		
		@Override
		public byte getOptionFlag() {
			return option;
		}
		
		@Override
		public byte getGenderFlag() {
			return gender;
		}
	}
	
	// > * < LyricIntroduction class
	public class LyricIntroduction extends LyricEvent {
		private LyricIntroduction() {}

		@Override
		public byte getLyricEventType() {
			return LyricEvents.LET_INTRODUCTION;
		}

		@Override
		public long getStarting() {
			// Fixed at 0, so the introduction sorts first and compares equal to any text event at
			// 0 ms.
			return 0;
		}

		@Override
		public String getText() {
			return LyricEvents.IntroductionText + "\n\n";
		}
	}

	// > * < LyricConclusion class
	public class LyricConclusion extends LyricEvent {
		private long startms;
		private LyricConclusion(long start) { startms = start; }

		@Override
		public byte getLyricEventType() {
			return LyricEvents.LET_CONCLUSION;
		}

		@Override
		public long getStarting() {
			return startms;
		}

		@Override
		public String getText() {
			return "\n\n" + LyricEvents.ConclusionText;
		}
	}
}
