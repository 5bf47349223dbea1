/*
 * Supplies the colorator used by the lyric rows. It returns a fixed-color implementation when both
 * colors are equal, and a linear RGB fade otherwise. One instance is cached and reused while the
 * requested colors match it.
 */
package com.evlavik.karaoke_free.lyrics_scrollers;

import android.graphics.Color;

/**
 * Factory class to get <tt>LyricsColorator</tt> instances.
 *
 */
public final class LyricsColoratorFactory {
	
	/**
	 * Used when both colors are equal; every query returns that one color.
	 */
	private static final class StaticColorator implements LyricsColorator {
		
		private int color;
		
		public StaticColorator(int color) {
			this.color = color;
		}
		
		@Override
		public int getUnHighlightedColor() {
			return color;
		}

		@Override
		public int getHighlightedColor() {
			return color;
		}

		@Override
		public int getInterpolatedColor(float coeff) {
			return color;
		}		
	}

	/**
	 * Keeps the channels of both colors so interpolation needs no unpacking on each call.
	 */
	private static final class AToBColorator implements LyricsColorator {
		
		private short redA, greenA, blueA;
		private short redB, greenB, blueB;
		private int colorA, colorB;
		/**
		 * The result is truncated: with a=0, b=255 and coeff 0.5, it gives 127.
		 */
		private static final short lerp(short a, short b, float coeff) {
			return (short)((b-a)*coeff+a);
		}
		
		public AToBColorator(int colorA, int colorB) {
			redA   = (short)Color.red(colorA);
			greenA = (short)Color.green(colorA);
			blueA  = (short)Color.blue(colorA);
			
			redB   = (short)Color.red(colorB);
			greenB = (short)Color.green(colorB);
			blueB  = (short)Color.blue(colorB);
			
			this.colorA = colorA;
			this.colorB = colorB;
		}
		
		@Override
		public int getUnHighlightedColor() {
			return colorA;
		}

		@Override
		public int getHighlightedColor() {
			return colorB;
		}

		@Override
		public int getInterpolatedColor(float coeff) {
			// Color.rgb gives a fully opaque color, so the alpha of the two input colors is not
			// carried into the interpolated values.
			return Color.rgb(lerp(redA, redB, coeff), lerp(greenA, greenB, coeff), lerp(blueA, blueB, coeff));
		}
	}
	
	private static LyricsColorator lyricsColoratorSingleton = null;
	
	/**
	 * Reuses the cached instance only if its type and colors match the request; otherwise it
	 * replaces the cache. Instances returned earlier are left unchanged.
	 */
	public static final LyricsColorator getAToBColorator(int AColor, int BColor) {
		if (AColor == BColor) {
			if (lyricsColoratorSingleton == null || !(lyricsColoratorSingleton instanceof StaticColorator)) {
				lyricsColoratorSingleton = new StaticColorator(AColor);
			}
			if (lyricsColoratorSingleton.getUnHighlightedColor() != AColor)
				lyricsColoratorSingleton = new StaticColorator(AColor);
		} else {
			if (lyricsColoratorSingleton == null || !(lyricsColoratorSingleton instanceof AToBColorator)) {
				lyricsColoratorSingleton = new AToBColorator(AColor, BColor);
			}
			if (lyricsColoratorSingleton.getUnHighlightedColor() != AColor || lyricsColoratorSingleton.getHighlightedColor() != BColor)
				lyricsColoratorSingleton = new AToBColorator(AColor, BColor);
		}

		return lyricsColoratorSingleton;
	}
}
