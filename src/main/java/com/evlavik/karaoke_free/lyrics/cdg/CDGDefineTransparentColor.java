/*
 * Packet naming the palette index the bitmap treats as transparent, read from the low four bits of
 * the first data byte.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGDefineTransparentColor extends CDGPacket {
	
	private byte color;
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof CDGDefineTransparentColor && ((CDGDefineTransparentColor)o).getColor() == color);
	};
	
	protected CDGDefineTransparentColor(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		this.color = (byte)(tmpdata[0] & SC_COLOR_MASK);
	}
	
	@Override
	public byte getType() {
		return CDG_DEFINE_TRANSPARENT_COLOR;
	}

	/**
	 * Unlike the drawing packets, this calls the bitmap without a beginUpdate and endUpdate pair.
	 */
	@Override
	public void execute(CDGBitmap bmp) {
		bmp.setTransparentColor(this.color);
	}
	
	public final byte getColor() {
		return color;
	}

}
