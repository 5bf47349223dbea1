package com.evlavik.karaoke_free.lyrics_scrollers;

/**
 * Interface to use for the Lyrics Coloring system.<br>
 * It provides the un-highlighted and highlighted colors and the interpolation between them;
 * an implementation using a static color returns that color for every value.
 *
 */
public interface LyricsColorator {
	/**
	 * Returns the color used for text not yet highlighted.
	 */
	public int getUnHighlightedColor();
	
	/**
	 * Returns the color used to highlight a word.
	 */
	public int getHighlightedColor();
	
	/**
	 * Returns an interpolated color between <tt>getUnHighlightedColor()</tt> and 
	 * <tt>getHighlightedColor()</tt>, interpolated on a [0~1] interval.<br>
	 * If the 1.0 value is used, the result will be <tt>getHighlightedColor()</tt>; if 0.0
	 * value is used, the result will be <tt>getUnHighlightedColor()</tt>
	 * 
	 * @param coeff A value in the interval [0-1] representing the interpolation coefficient.
	 */
	public int getInterpolatedColor(float coeff);
}
