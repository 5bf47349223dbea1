/*
 * Packet that scrolls the bitmap like CDGScrollCopy but calls scrollPixelsFillingNewArea, so the
 * uncovered strip is painted with a palette index from the low four bits of data byte 0.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGScrollPreset  extends CDGPacket {


	public static final byte SROLL_NONE = 0x00;
	public static final byte SROLL_RIGHT = 0x01;
	public static final byte SROLL_LEFT = 0x02;
	
	public static final byte SROLL_DOWN = 0x01;
	public static final byte SROLL_UP = 0x02;
	
	private byte color;
	private byte hScrollCmd;
	private byte hScrollOffset;
	private byte vScrollCmd;
	private byte vScrollOffset;
	
	/**
	 * The color and all four scroll fields must match, and start time is ignored, so CDGFile drops
	 * an identical scroll that immediately follows.
	 */
	@Override
	public boolean equals(Object o) {
		if(! (o instanceof CDGScrollPreset)) return false;
		CDGScrollPreset co=(CDGScrollPreset)o;
		
		return (co.getColor() == color &&
				co. getHScrollCmd() == hScrollCmd &&
				co.getVScrollCmd() == vScrollCmd &&
				co.getHScrollOffset() == hScrollOffset &&
				co.getVScrollOffset() == vScrollOffset);
	};
	
	protected CDGScrollPreset(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		
		color = (byte)(tmpdata[0] & SC_COLOR_MASK);
		
		byte data = (byte)(tmpdata[1] & SC_MASK);
		// Direction sits in bits 5–4 and the offset in bits 2–0 of data byte 1; for example, 0x17
		// decodes to command 1 (right) with offset 7.
		hScrollCmd = (byte)((data & (byte)0x30) >> 4);
		hScrollOffset = (byte)((data & (byte)0x07));
		
		data = (byte)(tmpdata[2] & SC_MASK);
		// The vertical offset uses bits 3–0; for example, 0x2A decodes to command 2 (up) with
		// offset 10.
		vScrollCmd = (byte)((data & (byte)0x30) >> 4);
		vScrollOffset = (byte)((data & 0x0F));
	}
	@Override
	public byte getType() {
		return CDG_SCROLL_PRESET;
	}
	@Override
	public void execute(CDGBitmap bmp) {
		int hValue = 0;
		int vValue = 0;
		
		// Right and down give positive amounts and left and up negative ones, so the examples give
		// +7 horizontally and -10 vertically; commands 0 and 3 mean no movement.
		if(hScrollCmd == SROLL_RIGHT)
			hValue = hScrollOffset;
		else if(hScrollCmd == SROLL_LEFT)
			hValue = -hScrollOffset;
		
		if(vScrollCmd == SROLL_DOWN)
			vValue = vScrollOffset;
		else if(vScrollCmd == SROLL_UP)
			vValue = -vScrollOffset;
		
		bmp.beginUpdate();
		bmp.scrollPixelsFillingNewArea(hValue, vValue, color);
		bmp.endUpdate();
	}
	public final byte getColor() {
		return color;
	}
	public final byte getHScrollCmd() {
		return hScrollCmd;
	}
	public final byte getVScrollCmd() {
		return vScrollCmd;
	}
	public final byte getHScrollOffset() {
		return hScrollOffset;
	}
	public final byte getVScrollOffset() {
		return vScrollOffset;
	}
	
	
}
