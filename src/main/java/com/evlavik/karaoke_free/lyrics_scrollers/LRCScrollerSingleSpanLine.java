/*
 * A lyric row with a single event and no gender label, colored by changing the whole TextView's
 * text color instead of using spans.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents.LyricEvent;

public class LRCScrollerSingleSpanLine extends LRCScrollerLyricsLine {
	
	public LyricEvent lineEvent;
	
	public LRCScrollerSingleSpanLine(LyricEvent lineEvent, long finishMs, LyricsColorator colorator) {
		super(colorator);
		this.lineEvent = lineEvent;
		startingMs = lineEvent.getStarting();
		this.finishMs = finishMs; 
		completeText = lineEvent.getText();
	}
	
	@Override
	protected void unHighlightLine() {
		lineTV.setTextColor(colorator.getUnHighlightedColor());
	}

	@Override
	protected void highlightLine() {
		lineTV.setTextColor(colorator.getHighlightedColor());
	}
	
	/**
	 * Nothing to set up, since updateHighlight recolors the entire view.
	 */
	@Override
	protected void highlightLinePart() {
	}
	
	/**
	 * Example: a 2000 ms row fades over 700 ms, so 350 ms after its start the coefficient is 0.5.
	 */
	@Override
	protected void updateHighlight(long ms) {
		float timeToFade = Math.min(finishMs-startingMs,MAX_FADE_TIME_MS); 
		float coeff = (ms-startingMs)/timeToFade;
		if (coeff > 1f)
			coeff = 1f;
		lineTV.setTextColor(colorator.getInterpolatedColor(coeff));
	}
}
