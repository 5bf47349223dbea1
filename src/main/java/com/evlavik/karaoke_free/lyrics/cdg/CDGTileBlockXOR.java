/*
 * Decodes a tile-block XOR packet's data bytes into two color indices, a tile row and column, and
 * twelve 6-bit pixel rows. When executed, it XORs that 6x12 tile onto a CDGBitmap. The constructor
 * masks each field to its bit range. execute walks the tile row by row between beginUpdate and
 * endUpdate, choosing color1 for set bits and color0 for clear ones.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

import java.util.Arrays;

public class CDGTileBlockXOR extends CDGPacket {
	
	/**
	 * The row mask keeps the low five bits (rows 0 to 31) and the column mask keeps the low six
	 * bits (columns 0 to 63).
	 */
	public static final byte SC_ROW_MASK = 0x1F;
	public static final byte SC_COLUMN_MASK = 0x3F;
	
	// cell-relative specification
	private byte color0;
	private byte color1;
	private byte row;
	private byte column;
	
	private byte[] tilePixels = new byte[12];
	
	/**
	 * tmpdata must hold at least 16 bytes, because indexes 0 through 15 are read unconditionally.
	 */
	protected CDGTileBlockXOR(byte[] tmpdata, long timeOffset) {
		super(timeOffset);

		color0 = (byte) (tmpdata[0] & SC_COLOR_MASK);
		color1 = (byte) (tmpdata[1] & SC_COLOR_MASK);
		row = (byte) (tmpdata[2] & SC_ROW_MASK);
		column = (byte) (tmpdata[3] & SC_COLUMN_MASK);
		// Each tile row keeps its low six bits, one bit per pixel.
		tilePixels[0] = (byte) (tmpdata[4] & SC_MASK);
		tilePixels[1] = (byte) (tmpdata[5] & SC_MASK);
		tilePixels[2] = (byte) (tmpdata[6] & SC_MASK);
		tilePixels[3] = (byte) (tmpdata[7] & SC_MASK);
		tilePixels[4] = (byte) (tmpdata[8] & SC_MASK);
		tilePixels[5] = (byte) (tmpdata[9] & SC_MASK);
		tilePixels[6] = (byte) (tmpdata[10] & SC_MASK);
		tilePixels[7] = (byte) (tmpdata[11] & SC_MASK);
		tilePixels[8] = (byte) (tmpdata[12] & SC_MASK);
		tilePixels[9] = (byte) (tmpdata[13] & SC_MASK);
		tilePixels[10] = (byte) (tmpdata[14] & SC_MASK);
		tilePixels[11] = (byte) (tmpdata[15] & SC_MASK);

	}
	
	/**
	 * Two packets are equal when both colors, the position and all twelve pixel rows match; the
	 * time offset is not compared.
	 */
	public boolean equals(Object other) {
		if (other instanceof CDGTileBlockXOR) {
			CDGTileBlockXOR o = (CDGTileBlockXOR) other;
			if (o.getColor0() == color0 && o.getColor1() == color1 && o.getRow() == row && o.getColumn() == column) {
				if (Arrays.equals(o.getTile(), tilePixels)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public byte getType() {
		return CDG_TILE_BLOCK_XOR;
	}

	@Override
	public void execute(CDGBitmap bmp) {
		// XOR the 6x12 tile onto the bitmap
		bmp.beginUpdate();
		// Tile cells map to pixel origins, so column 2 and row 3 start at x=12, y=36.
		int x = column * 6, y = row * 12;
		for (int rowIndex = 0; rowIndex < 12; rowIndex++) {
			for (int pixelIndex = 0; pixelIndex < 6; pixelIndex++) {
				// Bit 5 is the leftmost pixel: pixelIndex 0 tests 0x20 and pixelIndex 5 tests
				// 0x01.
				int bitTest = 1 << (5 - pixelIndex);
				bmp.xorPixel(x + pixelIndex, y + rowIndex, (tilePixels[rowIndex] & bitTest) == bitTest ? color1 : color0);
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
