package com.evlavik.karaoke_free.lyrics.midi;

/**
 *
 * Class providing data structures to define lyric events, instances supposed to be inserted in LyricSet (TreeSet),
 * used for sorting and data managing
 * 
 * @see MidiTimedLyrics 
 * 
 */
public class LyricEvents {

	/**
	 * Event kind codes returned by getLyricEventType. Only LET_TEXT events are LyricText
	 * instances, so check the kind before casting to LyricText.
	 */
	public static final byte LET_TEXT = 0, LET_INTRODUCTION = 3, LET_CONCLUSION = 4;

	/**
	 * Display flags for text events. getText prefixes one newline for LTEO_NEW_LINE and two for
	 * LTEO_NEW_PAGE.
	 */
	public static final byte LTEO_NONE = 0, LTEO_NEW_LINE = 1, LTEO_NEW_PAGE = 2;

    /**
     * Text displayed for intro
     */
    public static String IntroductionText = "(Introduction)";

    /**
     * Text displayed for conclusion
     */
	public static String ConclusionText = "(Conclusion)";

    /**
     * 
     * Base class representing a single event related to lyrics. 
     * getLyricEventType returns 'kind' of lyric event:
     * - a text for displaying, with duration
     * - a conclusion, with infinite duration
     * - an introduction, with the specified duration
     * 
     * Instances are inner (non-static) objects, so create them
     * through the events factory getLyricEventsFactory()
     *
     */
	public abstract class LyricEvent implements Comparable<LyricEvent>{
		public abstract byte getLyricEventType();
		public abstract long getDuration();
		public abstract long getStarting();
		public abstract String getText();
		/**
		 * Introduction and conclusion keep this default value. Their own getText already adds the
		 * blank lines.
		 */
		public byte getOptionFlag(){
			return LTEO_NEW_PAGE;	// anything
		}
		/**
		 * Orders by starting time only. Two events with the same start compare as equal, so a
		 * TreeSet keeps just the first one added.
		 */
		public int compareTo(LyricEvent other) {
			return (getStarting()<other.getStarting()) ? (-1) : (getStarting()>other.getStarting() ? 1 : 0);
		}
	};

    /**
     * Lyric text with starting time (from audio start), duration in milliseconds,
     * and auxiliary optional flags
     */
	public class LyricText extends LyricEvent{
		private long startms;
		private long durationms;
		private String text;
		private byte option;
		private LyricText(long start,long duration,String txt,byte opt){
			startms=start;
			durationms=duration;
			text=txt;
			option=opt;
		}
		public byte getLyricEventType(){ // implements
			return LET_TEXT;
		}
		public long getDuration(){ return durationms; }
		public long getStarting(){ return startms; }
		public String getText(){
			// The stored text never contains the prefix. The flag decides the prefix on every
			// call, so setText takes the bare text.
			return (option==LTEO_NEW_LINE) ? "\n"+text : (option==LTEO_NEW_PAGE ? "\n\n"+text : text);
		}
		public byte getOptionFlag(){ return option; }
		public void setDuration(long d){ durationms=d; }
		public void setStarting(long s){ startms=s; }
		public void setText(String s){ text=s; }
		public void setOptionFlag(byte o){ option=o; }
	};

    /**
     * Introduction lyric object. When starting time is > 0, an introduction displayed object will be added to conbtainer
     */
	public class LyricIntroduction extends LyricEvent{
		private long durationms;
		private LyricIntroduction(long duration){
			durationms=duration;
		}
		public byte getLyricEventType(){ // implements
			return LET_INTRODUCTION;
		}
		public long getDuration(){ return durationms; }
		/**
		 * Always starts at 0, so in the same set it collides with any text event starting at 0.
		 */
		public long getStarting(){ return 0; }
		public String getText(){ return IntroductionText+"\n\n"; }
	};

    /**
     * Conclusion lyric object, always added to conbtainer
     */
	public class LyricConclusion extends LyricEvent{
		private long startms;
		private LyricConclusion(long start){
			startms=start;
		}
		public byte getLyricEventType(){ // implements
			return LET_CONCLUSION;
		}
		/**
		 * Stands for an open-ended duration. It is Integer.MAX_VALUE widened to long, so adding a
		 * start time to it stays far from long overflow.
		 */
		public long getDuration(){ return Integer.MAX_VALUE; }
		public long getStarting(){ return startms; }
		public String getText(){ return "\n\n"+ConclusionText; }
	};

    //
    //	Events objects factory
    //

    private static LyricEvents factorySingleton = null;

    /**
     *
     * Obtain a lyric events factory.
     * If the factory instance still does not exist, a new one is created.
     * Anyway, after calling this method an existing instance will be returned
     *
     * @return a lyric events factory instance
     */
    public static LyricEvents getLyricEventsFactory(){
        // Created on the first call and reused afterwards. Every event is an inner instance tied
        // to this one object.
        if (factorySingleton == null)
            factorySingleton = new LyricEvents();
        return factorySingleton;
    }

    /**
     *
     * Creates a timed lyric text item with starting time (from audio start), duration in milliseconds,
     * and auxiliary optional flags
     *
     * @param start     Timestamp of lyric appearing, count from audio start in milliseconds
     * @param duration  Duration of lyric, in milliseconds
     * @param text      Text to be displayed (markup text can be specified)
     * @param optionFlag Auxiliary option flag, can define behavior on screen display (if new ine or new page must be used as displayer)
     *
     * @return          A lyric-event object ready to be added to lyrics set
     *
     */
    public LyricText createLyricText(long start,long duration,String text,byte optionFlag ){
        return new LyricText(start,duration,text,optionFlag);
    }

    /**
     *
     * Introduction lyric object getter. When starting time is > 0, an introduction displayed object will be added to container
     *
     * @param duration  Duration of the lyric, in milliseconds
     *
     * @return  A lyric-event intro object ready to be added to lyrics set
     */
    public LyricIntroduction createLyricIntroduction(long duration){
        return new LyricIntroduction(duration);
    }

    /**
     *
     * Conclusion lyric object getter, always added to container
     *
     * @param start Time stamp of conclusion lyric, generally one second after the last lyric text event (in hang mode)
     *
     * @return  A lyric-event conclusion object ready to be added to lyrics set
     */
    public LyricConclusion createLyricConclusion(long start){
        return new LyricConclusion(start);
    }
}
