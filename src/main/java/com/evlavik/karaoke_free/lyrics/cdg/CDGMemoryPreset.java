/*
 * Packet that clears the whole bitmap to one palette index from the low four bits of the first
 * data byte; the repeat count from the second byte is stored and exposed through getRepeat only.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGMemoryPreset extends CDGPacket {
	
	private byte color;
	private byte repeat;
	
	/**
	 * Only the color is compared, not repeat or time, so CDGFile collapses consecutive clears to
	 * the same color.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof CDGMemoryPreset && ((CDGMemoryPreset)o).getColor() == color);
	};
	
	protected CDGMemoryPreset(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		this.color = (byte)(tmpdata[0] & SC_COLOR_MASK);
		this.repeat = (byte)(tmpdata[1] & SC_MASK);
	}
	
	@Override
	public byte getType() {
		return CDG_MEMORY_PRESET;
	}

	@Override
	public void execute(CDGBitmap bmp) {
		bmp.beginUpdate();
		bmp.clear(color);
		bmp.endUpdate();
	}

	public final byte getColor() {
		return color;
	}

	public final byte getRepeat() {
		return repeat;
	}
	
}
