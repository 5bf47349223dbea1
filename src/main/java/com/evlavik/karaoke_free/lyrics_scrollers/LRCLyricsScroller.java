/*
 * Builds one row object per lyric line from an LRC event stream, gives each row a TextView in a
 * vertical container, and scrolls the enclosing ScrollView to follow playback time. The
 * constructor groups events into rows and then creates the views. After that, executeScroll is
 * called with the playback position. It finds the current row, interpolates a y position between
 * that row's top and the next row's top, recolors the current and previous rows, and centers that
 * position in the viewport. Cached view offsets and container heights are reset by
 * invalidateLayout or regenerateTextViews and measured again on the next scroll.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlavik.karaoke_free.OptionsFragment;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.lyrics.lrc.LRCTimedLyrics;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents.LyricEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class LRCLyricsScroller {
	
	//Gender labels
	public static String FemaleGenderLbl = "Her: ";
	public static String MaleGenderLbl = "Him: ";
	public static String DuetGenderLbl = "Duet: ";
	
	/**
	 * Lazily built prefixes shared by every row. The same instance is returned on each call, so
	 * callers copy it into their own builder rather than editing it.
	 */
	private static SpannableStringBuilder FemaleGenderFormattedStr = null;
	private static SpannableStringBuilder MaleGenderFormattedStr = null;
	private static SpannableStringBuilder DuetGenderFormattedStr = null;
	private static SpannableStringBuilder NoneGenderFormattedStr = null;

	/**
	 * Returns a colored label for the female, male and duet genders; any other gender value maps
	 * to an empty builder.
	 */
	public static SpannableStringBuilder getGenderText(byte gender) {
		SpannableStringBuilder builder;
		switch (gender) {
			case LyricEvents.LTEG_FEMALE:
				if (FemaleGenderFormattedStr == null) {
					FemaleGenderFormattedStr = new SpannableStringBuilder(FemaleGenderLbl);
					ForegroundColorSpan hercol_span = new ForegroundColorSpan(0xFFFF80FF);
					FemaleGenderFormattedStr.setSpan(hercol_span, 0, FemaleGenderLbl.length(), 0);
				}
				builder = FemaleGenderFormattedStr;
				break;
			case LyricEvents.LTEG_MALE:
				if (MaleGenderFormattedStr == null) {
					MaleGenderFormattedStr = new SpannableStringBuilder(MaleGenderLbl);
					ForegroundColorSpan himcol_span = new ForegroundColorSpan(0xFF00FFFF);
					MaleGenderFormattedStr.setSpan(himcol_span, 0, MaleGenderLbl.length(), 0);
				}
				builder = MaleGenderFormattedStr;
				break;
			case LyricEvents.LTEG_DUET:
				if (DuetGenderFormattedStr == null) {
					DuetGenderFormattedStr = new SpannableStringBuilder(DuetGenderLbl);
					ForegroundColorSpan duetcol_span = new ForegroundColorSpan(0xFFFF8040);
					DuetGenderFormattedStr.setSpan(duetcol_span, 0, DuetGenderLbl.length(), 0);
				}
				builder = DuetGenderFormattedStr;
				break;
			default:
				if (NoneGenderFormattedStr == null)
					NoneGenderFormattedStr = new SpannableStringBuilder();
				builder = NoneGenderFormattedStr;
		}
		
		return builder;
	}

	private LinearLayout lyricsContainerLL;
	private ScrollView lyricsScroller;
	private int lyricsTVResId;
	private LayoutInflater inf;
	private LRCScrollerLyricsLine[] lines;
	private LRCTimedLyrics lrcLyrics;
	/**
	 * Added to every incoming time in executeScroll and recolorateAll; a positive value makes the
	 * lyrics run ahead of the audio.
	 */
	private int offsetMs = 0;
	/**
	 * Index of the row found on the previous scroll; the next search starts there instead of at
	 * row 0.
	 */
	private int lastFoundId = 0;
	/**
	 * Zero means not yet measured; the values are read from the views on the next executeScroll.
	 */
	private int containerHalfHeight = 0,containerHeight = 0;
	private long lastInvalidation = 0;
	/**
	 * Each invalidation allows up to three re-measurements, spaced at least one second of playback
	 * apart, so view offsets are read again once layout has settled.
	 */
	private byte invalidationsNum = 3;
	protected LyricsColorator colorator;
	
	public LRCLyricsScroller(LinearLayout lyricsContainer, int textViewResId, LayoutInflater inflater, LRCTimedLyrics lrcLyrics, LyricsColorator colorator) {
		lyricsContainerLL = lyricsContainer;
		lyricsScroller = (ScrollView)lyricsContainerLL.getParent();
		lyricsTVResId = textViewResId;
		inf = inflater;
		this.lrcLyrics = lrcLyrics;
		this.colorator = colorator;
		init();
	}
	
	private void init() {
		Iterator<LyricEvent> it = lrcLyrics.getLyricsIterator();
		ArrayList<LRCScrollerLyricsLine> linesList = new ArrayList<LRCScrollerLyricsLine>();
		
		//retrieves a line until the last one...
		LyricEvent[] rest = new LyricEvent[1];
		// One-slot out-parameter: getLyricsLine stores here the event that begins the following
		// row, and the next call starts from it.
		rest[0] = null;
		// Continues while an event is still carried over, even after the iterator is empty, so the
		// last row is built too.
		while (rest[0] != null || it.hasNext()) {
			linesList.add(LRCScrollerLyricsLine.getLyricsLine(it, rest, colorator));
		}
		
		final int linesNum = linesList.size();
		lines = new LRCScrollerLyricsLine[linesNum];
		lines = linesList.toArray(lines);
		regenerateTextViews();
	}
	
	/**
	 * Re-arms three re-measurements. The -2000 start makes the next executeScroll with any time
	 * above -1000 trigger one straight away.
	 */
	public final void invalidateLayout() {
		invalidationsNum = 3;
		lastInvalidation = -2000;
	}
	
	public void executeScroll(long ms) {
		//Add the true offset to the input parameter
		ms += offsetMs;
		
		// Example after invalidateLayout: ms 0 resets and leaves two; ms 500 does nothing; ms 1200
		// resets, leaving one; ms 2300 resets, leaving none. Any seek backwards also resets while
		// some remain.
		if ((ms > lastInvalidation + 1000 || ms < lastInvalidation) && invalidationsNum > 0) {
			//reset of offsets in lines
			int i;
			for (i=0; i<lines.length; i++)
				lines[i].invalidateOffsets();
			containerHalfHeight = 0;
			containerHeight = 0;
			lastInvalidation = ms;
			invalidationsNum--;
		}
		
		// The cached row starts after ms, as after a seek back, so the search restarts from the
		// first row.
		if (lines[lastFoundId].startingMs > ms)
			lastFoundId = 0;
		
		int i;
		// Stops at the first row that starts after ms and keeps the row before it (the first row when
		// ms is before every row). If no later row starts after ms, the last row is the current one.
		for (i=lastFoundId; i<lines.length; i++)
			if (lines[i].startingMs > ms) {
				lastFoundId = Math.max(0, i-1);
				break;
			}
		if (i == lines.length)
			lastFoundId = i-1;
		
		int yPosition = lines[lastFoundId].getTextViewYPosition();
		long msPosition = lines[lastFoundId].startingMs;
		
		int yPosition2;
		long msPosition2;
		
		// The last row has no successor, so it scrolls from its top to its bottom over its own
		// time span.
		if (lastFoundId+1 == lines.length) {
			yPosition2 = lines[lastFoundId].getTextViewYPosition()+lines[lastFoundId].getTextViewHeight();
			msPosition2 = lines[lastFoundId].finishMs;
		} else {
			yPosition2 = lines[lastFoundId+1].getTextViewYPosition();
			msPosition2 = lines[lastFoundId+1].startingMs;
		}
		
		// Example: row at y 200 starting at 10000 ms, next row at y 260 starting at 12000 ms; at
		// ms 11000, coeff is 0.5 and y becomes 230. Before the first row starts, coeff is negative
		// and y moves above it.
		float coeff = (ms-msPosition)/((float)(msPosition2-msPosition));
		
		yPosition += (int)((yPosition2-yPosition)*coeff);
		
		// Half the viewport height is used as top and bottom padding, so the first and last rows
		// can still be scrolled to the vertical center.
		if (containerHalfHeight == 0) {
			containerHalfHeight = lyricsScroller.getHeight()/2;
			lyricsContainerLL.setPadding(0, containerHalfHeight, 0, containerHalfHeight);
		}
		if (containerHeight == 0)
			containerHeight = lyricsContainerLL.getHeight();
		
		// Keeps the target inside the container when interpolation overshoots.
		if (yPosition > containerHeight)
			yPosition = containerHeight;
		
		// The previous row is updated too, so it reaches its fully highlighted state once ms
		// passes its finish, which is the current row's start.
		if (lastFoundId > 0)
			lines[lastFoundId-1].colorateText(ms);
		
		lines[lastFoundId].colorateText(ms);
		
		// Subtracting half the viewport puts the interpolated position at the middle of the
		// screen.
		lyricsScroller.smoothScrollTo(0,yPosition-containerHalfHeight);
	}
	
	/**
	 * Rebuilds every row's TextView from the current options and clears every cached measurement,
	 * so executeScroll measures again.
	 */
	public void regenerateTextViews() {
		lyricsContainerLL.removeAllViews();
		for (int i=0; i<lines.length; i++) {
			TextView newTV = (TextView)inf.inflate(lyricsTVResId, null);
			// The scale is added in pixels to the inflated size: for example 30 px plus 4 becomes
			// 34 px.
			if (OptionsFragment.lyricsTextSizeScale != 0) {
				float originalSize = newTV.getTextSize();
				newTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize + OptionsFragment.lyricsTextSizeScale);
			}
			if (OptionsFragment.protectiveLayerForLyrics) {
				newTV.setBackgroundResource(R.drawable.playback_text_line_background);
			}
			lines[i].generateTextView(newTV);
			lines[i].invalidateOffsets();
			lyricsContainerLL.addView(lines[i].lineTV);
		}
		containerHalfHeight = 0;
		containerHeight = 0;
	}
	
	/**
	 * Colors every row rather than only the current pair. Each row redraws its whole state only
	 * when its color state changes.
	 */
	public void recolorateAll(long ms) {
		ms += offsetMs;
		for (int i=0; i<lines.length; i++) {
			lines[i].colorateText(ms);
		}
	}
	
	public final LinearLayout getLyricsContainerLL() {
		return lyricsContainerLL;
	}

	public final void setLyricsContainerLL(LinearLayout lyricsContainerLL) {
		this.lyricsContainerLL = lyricsContainerLL;
	}

	public final void setOffsetMs(int offsetMs) {
		this.offsetMs = offsetMs;
	}

	public final int getOffsetMs() {
		return offsetMs;
	}
}
