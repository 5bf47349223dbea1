/*
 * Groups a MIDI lyric event stream into display lines and inflates one TextView per line into a
 * container held by a ScrollView. On each executeScroll it picks the current line by time, colours
 * it and the line before, and scrolls so a point interpolated between line positions sits at the
 * vertical centre. Cached line offsets and container sizes use zero to mean "not yet measured",
 * and regenerateTextViews and the limited re-invalidations in executeScroll reset them so they are
 * read again after layout.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlavik.karaoke_free.OptionsFragment;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.lyrics.midi.LyricEvents.LyricEvent;
import com.evlavik.karaoke_free.lyrics.midi.MidiTimedLyrics;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * The purpose of this class is to scroll the lyrics displayed in the playback screen according to 
 * time (in milliseconds) elapsed since beginning.
 */
public class MIDILyricsScroller {

	private MidiTimedLyrics midiLyrics;

	private MIDIScrollerLyricsLine[] lines;

	protected LyricsColorator colorator;

	/**
	 * Added to every time passed to executeScroll and recolorateAll, so a positive value shows
	 * lyrics earlier than playback.
	 */
	private int offsetMs=0;

	private LinearLayout lyricsContainerLL;
	private ScrollView lyricsScroller;

	private int lyricsTVResId;

	private LayoutInflater inf;

	/**
	 * Current line from the previous scroll; the search resumes here, so forward playback scans
	 * only from this line onward.
	 */
	private int lastFoundId = 0;
	private int containerHalfHeight = 0;
	private int containerHeight = 0;

	private long lastInvalidation = 0;
	private byte invalidationsNum = 3; // no more than 3 offset invalidations

	public MIDILyricsScroller(LinearLayout lyricsContainer, int textViewResId, LayoutInflater inflater, MidiTimedLyrics mtl, LyricsColorator theColorator){
		lyricsContainerLL = lyricsContainer;
		// The container must be a direct child of a ScrollView, or this cast throws.
		lyricsScroller = (ScrollView)lyricsContainerLL.getParent();
		lyricsTVResId = textViewResId;
		inf=inflater;
		midiLyrics=mtl;
		colorator=theColorator;

		init();
	}

	private void init(){
		Iterator<LyricEvent> it=midiLyrics.getLyricsIterator();

		ArrayList<MIDIScrollerLyricsLine> as=new ArrayList<MIDIScrollerLyricsLine>();
		// One-slot holder for the event that ended the previous line and opens the next one;
		// getLyricsLine reads and refills it.
		LyricEvent[] rest=new LyricEvent[1];
		rest[0]=null;

		MIDIScrollerLyricsLine curr;
	
		// Also continues after the iterator is exhausted while an event is still pending in rest,
		// so the last line's opening event is kept.
		while(rest[0] != null || it.hasNext()){
			curr=MIDIScrollerLyricsLine.getLyricsLine(it, rest, colorator);
			as.add(curr);
		}

		int linesNum=as.size();
		lines=new MIDIScrollerLyricsLine[linesNum];
		lines=as.toArray(lines);
		
		regenerateTextViews();
	}

	public final void invalidateLayout(){
		// restore 3 offset invalidations
		invalidationsNum = 3;
		// With -2000, any time above -1000 passes the lastInvalidation + 1000 test, so the next
		// executeScroll invalidates again.
		lastInvalidation = -2000;
	}

	public void executeScroll(long ms){
		ms+=offsetMs;

		// Re-reads cached offsets when time jumps more than 1000 ms past, or back before, the last
		// invalidation, while invalidations remain; after invalidateLayout, calls at 0, 1500 and
		// 3000 ms use up all three.
		if( (ms > lastInvalidation + 1000 || ms < lastInvalidation) && invalidationsNum > 0 ){
			
			for (int i = 0; i < lines.length; ++i ){
				lines[i].invalidateOffsets();
			}
			
			containerHalfHeight = 0;
			containerHeight = 0;
			
			lastInvalidation = ms;
			--invalidationsNum;
		}

		// correct lastFoundId if it went beyond our moment
		if ( lines[lastFoundId].startingMs > ms ) lastFoundId = 0;
		
		int i;
		
		// search the current lyrics lines
		for (i = lastFoundId; i < lines.length; ++i){
			if( lines[i].startingMs > ms ){

				// set i so that is always the line we're going to update (the first one when ms is
				// before every line)
				lastFoundId = Math.max(0, i - 1);
				break;
			}
		}
		// no line starts after ms: the last line is the current one
		if ( i == lines.length ) lastFoundId = i - 1;

		int yPosition = lines[lastFoundId].lineTV.getTop();
		long lowerBracketMs = lines[lastFoundId].startingMs;
		int highBracketYPos;
		long highBracketMs;

		// The last line scrolls toward its own bottom edge by finishMs; other lines scroll toward
		// the next line's top by that line's start.
		if ( lastFoundId + 1 == lines.length ){
			highBracketYPos = lines[lastFoundId].getTextViewYPosition() + lines[lastFoundId].getTextViewHeight();
			highBracketMs = lines[lastFoundId].finishMs;
		}
		else {
			highBracketYPos = lines[lastFoundId+1].getTextViewYPosition();
			highBracketMs = lines[lastFoundId+1].startingMs;
		}

		// Float division: equal bracket times give NaN or Infinity instead of throwing. The target
		// is capped at containerHeight below.
		final float coeff = (float) ( ms - lowerBracketMs ) / ( highBracketMs - lowerBracketMs );

		// Example: the current line starts at 1000 ms with top 0 and the next starts at 3000 ms
		// with top 60; at 2000 ms coeff is 0.5 and yPosition becomes 30.
		yPosition += (int)((highBracketYPos - yPosition) * coeff);

		if( containerHalfHeight == 0 ){
			containerHalfHeight=((lyricsScroller.getHeight()/2));

			// Half-height padding above and below lets the first and last lines reach the centre,
			// where scrolling to yPosition minus the half height places them.
			lyricsContainerLL.setPadding(0,containerHalfHeight,0,containerHalfHeight);
		}

		if( containerHeight == 0 ){
			containerHeight = lyricsContainerLL.getHeight();
		}

		if( yPosition > containerHeight) yPosition = containerHeight;

		// The previous line is coloured too, so it gets its final highlighted state once the
		// current line has moved past it.
		if( lastFoundId > 0 )
			lines[lastFoundId-1].colorateText(ms);

		lines[lastFoundId].colorateText(ms);

		lyricsScroller.smoothScrollTo( 0, yPosition - containerHalfHeight );

	}

	public void regenerateTextViews(){
		lyricsContainerLL.removeAllViews();
	
		for(int i=0;i<lines.length;++i){
		
			TextView newTV=(TextView)inf.inflate(lyricsTVResId, null);
			if( OptionsFragment.lyricsTextSizeScale != 0 ){
				final float originalSize = newTV.getTextSize();
		
				newTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize + OptionsFragment.lyricsTextSizeScale);
			}
			
			if( OptionsFragment.protectiveLayerForLyrics ){
				newTV.setBackgroundResource(R.drawable.playback_text_line_background);
			}

			lines[i].generateTextView(newTV);
			lines[i].invalidateOffsets();
		
			lyricsContainerLL.addView(lines[i].lineTV);
		}
		
		containerHalfHeight = 0;
		containerHeight = 0;
	}

	public void setNewMidiTimedLyricsObject(MidiTimedLyrics newObj){
		midiLyrics=newObj;
		init();
	}

	public void recolorateAll(long ms){
		ms+=offsetMs;
		for(int i=0;i<lines.length;++i){
			lines[i].colorateText(ms);
		}
	}

	public final LinearLayout getLyricsContainerLL(){
		return lyricsContainerLL;
	}
	public final void setLyricsContainerLL(LinearLayout llc){
		lyricsContainerLL=llc;
	}
	public final void setOffsetMs(int offset){
		offsetMs=offset;
	}
	public final int getOffsetMs(){
		return offsetMs;
	}
}
