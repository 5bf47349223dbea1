/*
 * Packet that sets the bitmap border to one palette index, taken from the low four bits of the
 * first data byte.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGBorderPreset extends CDGPacket {
	
	private byte color;

	/**
	 * Start time is ignored, so CDGFile drops a repeat of the same border color that directly
	 * follows it.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof CDGBorderPreset && ((CDGBorderPreset)o).getColor() == color);
	};
	
	protected CDGBorderPreset(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		this.color = (byte)(tmpdata[0] & SC_COLOR_MASK);
	}
	
	@Override
	public byte getType() {
		return CDG_BORDER_PRESET;
	}

	@Override
	public void execute(CDGBitmap bmp) {
		bmp.beginUpdate();
		bmp.setBorderColor(color);
		bmp.endUpdate();
	}

	public final byte getColor() {
		return color;
	}
}
