/*
 * Packet that paints one 6-by-12 pixel tile in two palette colors. The constructor takes the two
 * colors, the tile row and column, and twelve row bitmaps from the data bytes, and execute sets
 * each pixel whose bit is set to color1 and each other pixel to color0.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

import java.util.Arrays;

public class CDGTileBlockNormal extends CDGPacket {

	/**
	 * The row keeps five bits (0–31) and the column six (0–63) before they are scaled to pixel
	 * positions.
	 */
	public static final byte SC_ROW_MASK = 0x1F;      //=00011111
    public static final byte SC_COLUMN_MASK = 0x3F;  //=00111111
    
    private byte color0;
    private byte color1;
    private byte row;
    private byte column;
    private byte[] tilePixels;

	protected CDGTileBlockNormal(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		
		// A separate 12-byte array holding only the six low bits of each row byte.
		tilePixels = new byte[12];
		
		color0 = (byte)(tmpdata[0] & SC_COLOR_MASK);
		color1 = (byte)(tmpdata[1] & SC_COLOR_MASK);
		row = (byte)(tmpdata[2] & SC_ROW_MASK);
		column = (byte)(tmpdata[3] & SC_COLUMN_MASK);
		tilePixels[0] = (byte)(tmpdata[4] & SC_MASK);
		tilePixels[1] = (byte)(tmpdata[5] & SC_MASK);
		tilePixels[2] = (byte)(tmpdata[6] & SC_MASK);
		tilePixels[3] = (byte)(tmpdata[7] & SC_MASK);
		tilePixels[4] = (byte)(tmpdata[8] & SC_MASK);
		tilePixels[5] = (byte)(tmpdata[9] & SC_MASK);
		tilePixels[6] = (byte)(tmpdata[10] & SC_MASK);
		tilePixels[7] = (byte)(tmpdata[11] & SC_MASK);
		tilePixels[8] = (byte)(tmpdata[12] & SC_MASK);
		tilePixels[9] = (byte)(tmpdata[13] & SC_MASK);
		tilePixels[10] = (byte)(tmpdata[14] & SC_MASK);
		tilePixels[11] = (byte)(tmpdata[15] & SC_MASK);
	}

	/**
	 * Two tiles are equal only when they have the same colors, position and bitmap; start time is
	 * ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if( !(o instanceof CDGTileBlockNormal)) return false;
		CDGTileBlockNormal co=(CDGTileBlockNormal)o;
		
		return (co.getColor0() == color0 &&
				co.getColor1() == color1 &&
				co.getRow() == row &&
				co.getColumn() == column &&
				Arrays.equals(co.getTile(), tilePixels));

	}

	@Override
	public byte getType() {
		return CDG_TILE_BLOCK_NORMAL;
	}

	@Override
	public void execute(CDGBitmap bmp) {
		
		// All 72 pixels of the tile are set inside one beginUpdate/endUpdate pair.
		bmp.beginUpdate();

		// Tile coordinates scale by the tile size: column 3, row 2 starts at x = 18, y = 24 and
		// covers x 18–23 and y 24–35.
		int x = column * 6, y = row * 12;
        for (int rowIndex = 0; rowIndex < 12; rowIndex++) {
            for (int pixelIndex = 0; pixelIndex < 6; pixelIndex++) { 
                // Bit 5 is the leftmost pixel, so pixelIndex 0 tests 32 and pixelIndex 5 tests 1;
                // a row byte of 0x21 gives color1 to pixels 0 and 5 and color0 to the rest.
                int bitTest = 32 >> pixelIndex;
                bmp.setPixel(x + pixelIndex, y + rowIndex, ((tilePixels[rowIndex] & bitTest) == bitTest) ? color1 : color0);                
            }
        }
        bmp.endUpdate();

	}
	public final byte getColor0() {
		return color0;
	}
	public final byte getColor1() {
		return color1;
	}
	public final byte getRow() {
		return row;
	}
	public final byte getColumn() {
		return column;
	}
	public final byte[] getTile() {
		return tilePixels;
	}

}
