/*
 * Abstract drawing surface that CDG packets paint into through palette-indexed pixels, scrolling,
 * clearing and color settings. Packets call it from their execute methods; most wrap their changes
 * between beginUpdate and endUpdate, but the color-table and transparent-color packets call their
 * setters directly.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public abstract class CDGBitmap {

	public abstract void setPixel(int x, int y, byte color);
	public abstract byte getPixel(int x, int y);


	public abstract void scrollPixelsFillingNewArea(int scrollHValue, int scrollVValue, byte fillColor);
	
	public abstract void scrollPixelsCopyingNewArea(int scrollHValue, int scrollVValue);

	/**
	 * Reads and then writes using only getPixel and setPixel, so subclasses get XOR drawing
	 * without overriding it; XOR with 0 leaves a pixel unchanged.
	 */
	public void xorPixel(int x, int y, byte color) {
		byte currentColor = getPixel(x, y);
		setPixel(x, y, (byte)(currentColor ^ color));
	}

	public abstract void clear(byte backgroundColor);

	public abstract void setTransparentColor(byte paletteIndex);

	public abstract void setBorderColor(byte paletteIndex);

	public abstract void setColorTableEntry(int index, float r, float g, float b);

	public abstract void beginUpdate();

	public abstract void endUpdate();


	/**
	 * Tiles are drawn on a 6-by-12 pixel grid, so 300 by 216 holds 50 columns by 18 rows of tiles.
	 */
	public static final int WIDTH = 300;
	public static final int HEIGHT = 216;
	
}
