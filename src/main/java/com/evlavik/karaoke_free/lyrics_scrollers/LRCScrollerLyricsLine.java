package com.evlavik.karaoke_free.lyrics_scrollers;

import android.widget.TextView;

import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents.LyricEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This <tt>abstract class</tt> represents an abstract lyrics row for the lyrics scroller.<br>
 * The real representation of the class will be <tt>LRCScrollerMultiSpanLine</tt> and
 * <tt>LRCScrollerSingleSpanLine</tt>. The second flavour of lines is used when a line is
 * made of a single event with no gender; otherwise, the first flavour of line is used.
 * @see LRCScrollerMultiSpanLine
 * @see LRCScrollerSingleSpanLine
 */

public abstract class LRCScrollerLyricsLine {
	
	protected static final byte COLOR_STATE_HIGHLIGHTED = 0;
	protected static final byte COLOR_STATE_HIGHLIGHTING = 1;
	protected static final byte COLOR_STATE_BEING_HIGHLIGHTED = 2;
	public static final float MAX_FADE_TIME_MS = 700f;
	
	protected LyricsColorator colorator;
	
	/**
	 * Parses events in order to return a <tt>LRCScrollerSingleSpanLine</tt> object
	 * or a <tt>LRCScrollerMultiSpanLine</tt> object representing a row
	 * of text.
	 */
	public static LRCScrollerLyricsLine getLyricsLine(Iterator<LyricEvent> it, LyricEvent[] first, LyricsColorator colorator) {
		// first[0] holds the event that ended the previous row; it opens this row and is cleared.
		// Later, an event with option flag 1 or 2 ends the row and is left in first[0] for the
		// next call. At least one event must be available, or evs.get(0) fails.
		boolean firstRead = true;
		LRCScrollerLyricsLine line;
		ArrayList<LyricEvent> evs = new ArrayList<LyricEvent>();
		
		if (first[0] != null) {
			LyricEvent curr = first[0];
			first[0] = null;
			firstRead = false;
			evs.add(curr);
		}
		
		while (it.hasNext()) {
			LyricEvent curr = it.next();
			byte opt = curr.getOptionFlag();
			// option flags 2 and 1 start a new row
			if ((opt == LyricEvents.LTEO_NEW_PAGE ||
			     opt == LyricEvents.LTEO_NEW_LINE) &&
			    !firstRead) {
				first[0] = curr;
				break;
			} else {
				evs.add(curr);
			}
			
			firstRead = false;
		}
		
		int addedElems = evs.size(); 
		
		if (addedElems > 1) {
			
			LyricEvent[] lineEvents = new LyricEvent[addedElems];
			LyricEvent[] filledEvents = evs.toArray(lineEvents);
			
			long finishMs;
			// A row ends where the next one starts. The last row ends Integer.MAX_VALUE ms after
			// its final event, so it stays in the highlighting state. The start is a long, so the
			// sum does not overflow.
			if (first[0] != null)
				finishMs = first[0].getStarting();
			else
				finishMs = filledEvents[addedElems-1].getStarting()+Integer.MAX_VALUE;
			
			byte gender = filledEvents[0].getGenderFlag();
			
			line = new LRCScrollerMultiSpanLine(filledEvents, finishMs, gender, colorator);
		} else {
			LyricEvent theOnlyEvent = evs.get(0);
			byte gender = theOnlyEvent.getGenderFlag();
			
			long finishMs;
			if (first[0] != null)
				finishMs = first[0].getStarting();
			else
				finishMs = theOnlyEvent.getStarting()+Integer.MAX_VALUE;
			
			// Only a single event with gender 0 uses the single-span form. A gendered single event
			// uses multi-span so the label can be prefixed.
			if (gender==LyricEvents.LTEG_NONE)
				line = new LRCScrollerSingleSpanLine(theOnlyEvent, finishMs, colorator);
			else {
				LyricEvent[] lineEvents = new LyricEvent[1];
				lineEvents[0] = theOnlyEvent;
				line = new LRCScrollerMultiSpanLine(lineEvents, finishMs, gender, colorator);
			}
		}
		return line;
	}
	
	public TextView lineTV = null;
	
	protected String completeText;
	public long startingMs, finishMs;
	private int TVHeight = 0, TVYPosition = 0;
	/**
	 * Starts in the not-yet-highlighted state, so a colorateText call before startingMs does no
	 * work.
	 */
	protected byte colorState = COLOR_STATE_BEING_HIGHLIGHTED;
	
	protected LRCScrollerLyricsLine(LyricsColorator colorator) {
		this.colorator = colorator;
	}
	
	public void generateTextView(TextView toUse) {
		toUse.setText(completeText);
		lineTV = toUse;
		lineTV.setTextColor(colorator.getUnHighlightedColor());
	}
	
	/**
	 * Outside [startingMs, finishMs] the fixed state is applied once. Inside, the partial
	 * highlight is set up once and then updated and redrawn on every call.
	 */
	public void colorateText(long ms) {
		if (ms < startingMs) {
			if (colorState != COLOR_STATE_BEING_HIGHLIGHTED) {
				colorState = COLOR_STATE_BEING_HIGHLIGHTED;
				unHighlightLine();
			}
		} else if (ms > finishMs) {
			if (colorState != COLOR_STATE_HIGHLIGHTED) {
				colorState = COLOR_STATE_HIGHLIGHTED;
				highlightLine();
			}
		} else {
			if (colorState != COLOR_STATE_HIGHLIGHTING) {
				colorState = COLOR_STATE_HIGHLIGHTING;
				highlightLinePart();
			}
			updateHighlight(ms);
			lineTV.postInvalidate();
		}
	}
	
	/**
	 * Zero means unmeasured, so a view with height 0 or top 0 is re-read on each call.
	 */
	public int getTextViewHeight() {
		if (TVHeight == 0)
			TVHeight = lineTV.getHeight();
		return TVHeight;
	}
	
	public int getTextViewYPosition() {
		if (TVYPosition == 0)
			TVYPosition = lineTV.getTop();
		return TVYPosition;
	}
	
	/**
	 * Call this after any layout change so the getters read fresh values.
	 */
	public void invalidateOffsets() {
		TVHeight = 0;
		TVYPosition = 0;
	}
	
	protected abstract void highlightLine();
	protected abstract void highlightLinePart();
	protected abstract void unHighlightLine();
	protected abstract void updateHighlight(long ms);
}
