package com.evlavik.karaoke_free.lyrics_scrollers;

import android.widget.TextView;

import com.evlavik.karaoke_free.lyrics.midi.LyricEvents;
import com.evlavik.karaoke_free.lyrics.midi.LyricEvents.LyricEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lines are built through getLyricsLine(Iterator&lt;LyricEvent&gt;, LyricEvent[], LyricsColorator).
 * Its subclasses are:
 * {@link MIDIScrollerSingleSpanLine} and {@link MIDIScrollerMultiSpanLine}, you can refer 
 * to them to understand how each abstract method got implemented.
 * @see MIDIScrollerSingleSpanLine
 * @see MIDIScrollerMultiSpanLine
 * 
 */
public abstract class MIDIScrollerLyricsLine 
{
	/**
	 * colorState records the last one-time change, so the matching abstract method runs only on a
	 * transition.
	 */
	protected final static byte COLOR_STATE_HIGHLIGHTED=0;
	protected final static byte COLOR_STATE_HIGHLIGHTING=1;
	protected final static byte COLOR_STATE_BEING_HIGHLIGHTED=2;

	/**
	 * Upper bound of each color fade, in milliseconds.
	 */
	public final static float MAX_FADE_TIME_MS=300.0f;
	public long startingMs;
	public long finishMs;
	protected String completeText;
	public TextView lineTV=null;
	private int TVHeight=0;
	private int TVYPosition=0;

	protected byte colorState=COLOR_STATE_BEING_HIGHLIGHTED;

	protected LyricsColorator colorator;
	
	protected MIDIScrollerLyricsLine(LyricsColorator theColorator){
		colorator=theColorator;
	}

	/**
	 * Takes events up to, not including, the next one flagged 1 or 2. That event goes into
	 * first[0] to open the next line. With neither first[0] nor an event in it, evs.get(0) throws.
	 */
	public static MIDIScrollerLyricsLine getLyricsLine(Iterator<LyricEvent> it, LyricEvent[] first, LyricsColorator theColorator){
		ArrayList<LyricEvent> evs=new ArrayList<LyricEvent>();
		LyricEvent curr;
	
		// true until this line has got its first event
		boolean firstRead=true;
	
		// an event left over from the previous call starts this line
		if(first[0] != null){
			curr=first[0];
			first[0]=null;
			firstRead=false;
			evs.add(curr);
		}

		while(it.hasNext()){
			curr=it.next();
			byte opt=curr.getOptionFlag();
	
			// break if the option flag is 2 or 1 and we aren't here the first time into the loop
			if( (opt == LyricEvents.LTEO_NEW_PAGE || opt == LyricEvents.LTEO_NEW_LINE ) && !firstRead){
				first[0]=curr;
				break;
			}
			evs.add(curr);
			firstRead=false;
		}
	
		MIDIScrollerLyricsLine line;
		final int addedElems=evs.size();
	
		// Several events get one color span each; a single event colors the whole TextView.
		if(addedElems>1){
			// multispanline case
			LyricEvent[] lineEvents=new LyricEvent[addedElems];
			lineEvents=evs.toArray(lineEvents);
			
			line=new MIDIScrollerMultiSpanLine(lineEvents, theColorator);
		}
		else{
			// singlespanline case
			LyricEvent theOnlyEvent=evs.get(0);
			line=new MIDIScrollerSingleSpanLine(theOnlyEvent, theColorator);
		}
		
		return line;
	}

	

	public void generateTextView(TextView toUse){
		toUse.setText(completeText);
		lineTV=toUse;
		lineTV.setTextColor(colorator.getUnHighlightedColor());
	}

	protected abstract void unHighlightLine();
	protected abstract void highlightLine();
	protected abstract void highlightLinePart();
	protected abstract void updateHighlight(long ms);

	/**
	 * Before startingMs the line is unhighlighted, after finishMs highlighted; both bounds count
	 * as highlighting. Inside that range the fade is recomputed on every call.
	 */
	public void colorateText(long ms){
	
		if( ms < startingMs ){
			if(colorState != COLOR_STATE_BEING_HIGHLIGHTED){
				colorState=COLOR_STATE_BEING_HIGHLIGHTED;
				unHighlightLine();
			}
		}
		else if( ms > finishMs ){
			if(colorState != COLOR_STATE_HIGHLIGHTED){
				colorState=COLOR_STATE_HIGHLIGHTED;
				highlightLine();
			}
		}
		else{
			// current line being highlighted
			if(colorState != COLOR_STATE_HIGHLIGHTING){
				colorState=COLOR_STATE_HIGHLIGHTING;
				highlightLinePart();
			}

			updateHighlight(ms);
			// postInvalidate requests a redraw and may be called off the UI thread.
			lineTV.postInvalidate();
		}
		
	}

	/**
	 * 0 stands for not read yet, so a view with height 0 is read again on every call.
	 */
	public int getTextViewHeight() {
		if( TVHeight == 0 ) TVHeight = lineTV.getHeight();
		return TVHeight;
	}
	
	/**
	 * Same caching as the height: a top of 0 is read again on every call.
	 */
	public int getTextViewYPosition() {
		if( TVYPosition == 0 ) TVYPosition = lineTV.getTop();
		return TVYPosition;
	}
	
	public void invalidateOffsets(){
		TVHeight = 0;
		TVYPosition = 0;
	}
}
