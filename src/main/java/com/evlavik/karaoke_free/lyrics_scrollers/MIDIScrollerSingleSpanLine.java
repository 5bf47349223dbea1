/*
 * Shows a lyric line holding a single timed event, coloured by changing the whole TextView's
 * colour without spans.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import com.evlavik.karaoke_free.lyrics.midi.LyricEvents.LyricEvent;

public class MIDIScrollerSingleSpanLine extends MIDIScrollerLyricsLine 
{
	public LyricEvent lineEvent;

	public MIDIScrollerSingleSpanLine(LyricEvent event, LyricsColorator theColorator){
		super(theColorator);
		lineEvent=event;
		
		startingMs=lineEvent.getStarting();
		finishMs=lineEvent.getStarting()+lineEvent.getDuration();
	
		completeText=lineEvent.getText();
	}
	
	@Override
	protected void unHighlightLine() {
		lineTV.setTextColor(colorator.getUnHighlightedColor());
	}

	@Override
	protected void highlightLine() {
		lineTV.setTextColor(colorator.getHighlightedColor());
	}

	@Override
	protected void highlightLinePart() {
		// Nothing to do
	}

	@Override
	protected void updateHighlight(long ms) {
		// The fade runs for the line's duration, capped at 300 ms: a 1000 ms line is half faded
		// 150 ms after its start and fully highlighted from 300 ms.
		final float timeToFade = Math.min(finishMs - startingMs, MIDIScrollerLyricsLine.MAX_FADE_TIME_MS);
		final float coeff = ( ms - startingMs ) / timeToFade;
		
		// A line lasting 0 ms gives 0/0 (NaN) at its start: its fade is over, as past 1.0.
		lineTV.setTextColor(colorator.getInterpolatedColor(!(coeff < 1.0f) ? 1.0f : coeff));
	}

}
