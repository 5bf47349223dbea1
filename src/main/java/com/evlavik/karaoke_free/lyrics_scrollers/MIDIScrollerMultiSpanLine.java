/*
 * Shows a lyric line built from several timed events by joining their text and giving each event
 * its own colour span, so the events light up one after another. highlightLinePart attaches the
 * spans once, when the line becomes current. After that, updateHighlight changes only the span
 * colours and relies on the base colorateText to redraw.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.text.SpannableStringBuilder;

import com.evlavik.karaoke_free.lyrics.midi.LyricEvents.LyricEvent;

public class MIDIScrollerMultiSpanLine extends MIDIScrollerLyricsLine 
{

	public LyricEvent[] lineEvents;
	public DynamicForegroundColorSpan[] lineSpans;

	public MIDIScrollerMultiSpanLine(LyricEvent[] theEvents, LyricsColorator theColorator){
		super(theColorator);
		lineEvents=theEvents;

		final int addedElems=lineEvents.length;
		
		startingMs=lineEvents[0].getStarting();
		// The line ends when its last event ends.
		finishMs=lineEvents[addedElems-1].getStarting()+lineEvents[addedElems-1].getDuration();
	
		lineSpans=new DynamicForegroundColorSpan[addedElems];
		for(int i=0;i<addedElems;++i){
			lineSpans[i]=new DynamicForegroundColorSpan(colorator.getUnHighlightedColor());
		}
	
		String str="";
		for(int i=0;i<lineEvents.length;++i)
			str+=lineEvents[i].getText();
	
		completeText=str;
	}

	@Override
	protected void unHighlightLine() {
		lineTV.setText(completeText);
		lineTV.setTextColor(colorator.getUnHighlightedColor());
	}

	@Override
	protected void highlightLine() {
		lineTV.setText(completeText);
		lineTV.setTextColor(colorator.getHighlightedColor());
	}

	@Override
	protected void highlightLinePart() {
		final int s = lineEvents.length;

		lineTV.setTextColor(colorator.getUnHighlightedColor());

		// Spans are placed by cumulative text length, so span i covers exactly the text of event
		// i; for example, texts "Hel" and "lo" give ranges 0-3 and 3-5.
		SpannableStringBuilder ssb=new SpannableStringBuilder( completeText );
		int sl=0;
		for(int i=0;i<s;++i){
			int l=lineEvents[i].getText().length();
			ssb.setSpan(lineSpans[i], sl, sl + l, 0);
			sl += l;
		}
		lineTV.setText(ssb);
	}

	@Override
	protected void updateHighlight(long ms) {
		final int s = lineEvents.length;
		long ft;

		for (int i = 0; i < s; ++i ){

			// Each event's window runs to the start of the next event, and the last event's window
			// runs to finishMs.
			if ( i + 1 < s ){
				ft = lineEvents[ i + 1 ].getStarting();
			}
			else {
				ft = finishMs;
			}

			// at ft the window is over, also when it is empty (an event lasting 0 ms)
			if( ms >= ft ){
				lineSpans[i].setForegroundColor(colorator.getHighlightedColor());
			}
			else if ( ms < lineEvents[i].getStarting() ){
				lineSpans[i].setForegroundColor(colorator.getUnHighlightedColor());
			}
			else {
				
				// The fade lasts the window or 300 ms, whichever is shorter: an event at 2000 ms
				// followed by one at 3000 ms is at 0.5 by 2150 ms and is clamped to 1.0 from 2300
				// ms.
				final float timeToFade = Math.min(ft - lineEvents[i].getStarting(), MIDIScrollerLyricsLine.MAX_FADE_TIME_MS);
				float coeff = ( ms - lineEvents[i].getStarting() ) / timeToFade;
				if (coeff > 1.0f ) coeff = 1.0f;
				lineSpans[i].setForegroundColor(colorator.getInterpolatedColor(coeff));
			}
		}
	}
}
