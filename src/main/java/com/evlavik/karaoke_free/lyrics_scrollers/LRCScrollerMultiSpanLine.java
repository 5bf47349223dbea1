/*
 * A lyric row made of several timed events, or of one event with a gender label. Each event owns a
 * color span over its own stretch of the row's text. While the row is active, the spans are placed
 * on the text and recolored in place, so each word fades from the un-highlighted to the
 * highlighted color at its own time.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents.LyricEvent;

public class LRCScrollerMultiSpanLine extends LRCScrollerLyricsLine {
	
	private byte gender;
	
	/**
	 * Parallel arrays: lineSpans[i] colors the text of lineEvents[i].
	 */
	public LyricEvent[] lineEvents;
	public DynamicForegroundColorSpan[] lineSpans;
	
	public LRCScrollerMultiSpanLine(LyricEvent[] lineEvents, long finishMs, byte gender, LyricsColorator colorator) {
		super(colorator);
		this.lineEvents = lineEvents;
		this.finishMs = finishMs;
		this.gender = gender;
		
		final int addedElems = lineEvents.length;
		
		startingMs = lineEvents[0].getStarting();
		
		lineSpans = new DynamicForegroundColorSpan[addedElems];
		int i;
		for (i=0; i<addedElems; i++)
			lineSpans[i] = new DynamicForegroundColorSpan(this.colorator.getUnHighlightedColor());
		
		
		// The texts are joined in event order; highlightLinePart relies on this order to compute
		// each span's range.
		String str ="";
		for (i=0; i<lineEvents.length; i++)
			str += lineEvents[i].getText();
		
		super.completeText = str;
	}
	
	@Override
	public void generateTextView(TextView toUse) {
		lineTV = toUse;
		lineTV.setTextColor(colorator.getUnHighlightedColor());
		if (gender == LyricEvents.LTEG_NONE) {
			lineTV.setText(completeText);
		} else
			lineTV.setText(new SpannableStringBuilder(completeText).insert(0, LRCLyricsScroller.getGenderText(gender)));
	}
	
	@Override
	protected void unHighlightLine() {
		lineTV.setTextColor(colorator.getUnHighlightedColor());
		if (gender == LyricEvents.LTEG_NONE)
			lineTV.setText(completeText);
		else
			lineTV.setText(new SpannableStringBuilder(completeText).insert(0, LRCLyricsScroller.getGenderText(gender)));
	}

	@Override
	protected void highlightLine() {
		lineTV.setTextColor(colorator.getHighlightedColor());
		if (gender == LyricEvents.LTEG_NONE)
			lineTV.setText(completeText);
		else
			lineTV.setText(new SpannableStringBuilder(completeText).insert(0, LRCLyricsScroller.getGenderText(gender)));
	}
	
	/**
	 * Span ranges come from cumulative text lengths: for texts "Hel" and "lo", the ranges are 0-3
	 * and 3-5. Inserting the gender prefix afterwards shifts these spans along with the text.
	 */
	@Override
	protected void highlightLinePart() {
		int i;
		final int eventsNum = lineEvents.length;
		lineTV.setTextColor(colorator.getUnHighlightedColor());
		SpannableStringBuilder ssb = new SpannableStringBuilder(completeText);

		int sl = 0;
		
		for (i=0; i<eventsNum; i++) {
			int l = lineEvents[i].getText().length();
			ssb.setSpan(lineSpans[i], sl, l+sl, 0);
			sl+=l;
		}
		if (gender==LyricEvents.LTEG_NONE)
			lineTV.setText(ssb);
		else			
			lineTV.setText(ssb.insert(0, LRCLyricsScroller.getGenderText(gender)));
	}
	
	/**
	 * Each event fades over the shorter of its duration and MAX_FADE_TIME_MS. An event at 1000
	 * with the next at 1400 fades over 400 ms, so ms 1200 gives 0.5. With the next at 3000, it
	 * fades over 700 ms, so ms 1350 gives 0.5.
	 */
	@Override
	protected void updateHighlight(long ms) {
		final int eventsNum = lineEvents.length;
		int i;
		for (i=0; i<eventsNum; i++) {
			long ft;
			if (i+1 < eventsNum) {
				ft = lineEvents[i+1].getStarting();
			} else {
				ft = finishMs;
			}
			if (ms > ft) {
				lineSpans[i].setForegroundColor(colorator.getHighlightedColor());
			} else if(ms < lineEvents[i].getStarting()) {
				lineSpans[i].setForegroundColor(colorator.getUnHighlightedColor());
			} else {
				float timeToFade = Math.min(ft-lineEvents[i].getStarting(),MAX_FADE_TIME_MS); 
				float coeff = (ms-lineEvents[i].getStarting())/timeToFade;
				if (coeff > 1f)
					coeff = 1f;
				lineSpans[i].setForegroundColor(colorator.getInterpolatedColor(coeff));
			}
		}
	}
}
