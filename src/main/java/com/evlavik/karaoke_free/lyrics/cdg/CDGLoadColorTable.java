/*
 * Packet that loads eight palette entries from sixteen data bytes, two bytes per color, into
 * indexes 0–7 or, when highSet, 8–15.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

import java.util.Arrays;

public class CDGLoadColorTable extends CDGPacket {
	
	private byte[] colors;
	private boolean highSet;

	@Override
	public boolean equals(Object o) {
		if(! (o instanceof CDGLoadColorTable)) return false;
		CDGLoadColorTable co=(CDGLoadColorTable)o;
		
		return (Arrays.equals(co.getColors(), this.colors) && co.isHighSet() == this.highSet);
	};
	
	protected CDGLoadColorTable(byte[] tmpdata, boolean highSet, long timeOffset) {
		super(timeOffset);
		// This keeps the whole 24-byte read buffer, so equals also compares its last eight bytes,
		// which lie past the color data.
		this.colors = tmpdata;
		this.highSet = highSet;
	}
	
	@Override
	public byte getType() {
		if (highSet) {
			return CDG_LOAD_HIGH_COLOR_TABLE;
		} else {
			return CDG_LOAD_LOWER_COLOR_TABLE;
		}
	}

	@Override
	public void execute(CDGBitmap bmp) {
        int start;
        
        if (highSet) {
            start = 8;
        } else {
            start = 0;
        }

        for (int i = 0; i < 8; i++) {
        	byte cL = colors[i * 2];
        	byte cH = colors[i * 2 + 1];
            // Each pair packs 4-bit red, green and blue: red is bits 5–2 of the first byte, green
            // is its bits 1–0 placed above bits 5–4 of the second, and blue is the second byte's
            // low nibble. For example, 0x3F,0x3F gives 15,15,15, which is 1.0 each, and 0x30,0x00
            // gives red 12, which is 0.8.
            int r = (cL & 0x3F) >> 2;
            int g = (cL & 0x03) << 2 | (cH & 0x3F) >> 4;
            int b = cH & 0x0F;
            bmp.setColorTableEntry(start + i, r / 15.0f, g / 15.0f, b / 15.0f);
        } 
	}

	public final byte[] getColors() {
		return colors;
	}

	public final boolean isHighSet() {
		return highSet;
	}
	
}
