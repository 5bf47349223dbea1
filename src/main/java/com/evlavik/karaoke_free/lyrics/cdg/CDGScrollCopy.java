/*
 * Packet that scrolls the bitmap by signed horizontal and vertical amounts decoded from data bytes
 * 1 and 2, passing them to scrollPixelsCopyingNewArea; unlike CDGScrollPreset, it carries no fill
 * color.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGScrollCopy  extends CDGPacket {
	
	public static final byte SROLL_NONE = 0x00;
	public static final byte SROLL_RIGHT = 0x01;
	public static final byte SROLL_LEFT = 0x02;
	
	public static final byte SROLL_DOWN = 0x01;
	public static final byte SROLL_UP = 0x02;
	
	private byte hScrollCmd;
	private byte hScrollOffset;
	private byte vScrollCmd;
	private byte vScrollOffset;
	
	@Override
	public boolean equals(Object o) {
		if(! (o instanceof CDGScrollCopy)) return false;
		CDGScrollCopy co=(CDGScrollCopy)o;
		
		return (co.getHScrollCmd() == hScrollCmd &&
				co.getVScrollCmd() == vScrollCmd &&
				co.getHScrollOffset() == hScrollOffset &&
				co.getVScrollOffset() == vScrollOffset);
	};
	
	protected CDGScrollCopy(byte[] tmpdata, long timeOffset) {
		super(timeOffset);
		
		// Bits 5–4 hold the direction command and bits 2–0 the horizontal offset (0–7); for
		// example, 0x25 gives command 2 (left) and offset 5.
		byte data = (byte)(tmpdata[1] & SC_MASK);
		hScrollCmd = (byte)((data & (byte)0x30) >> 4);
		hScrollOffset = (byte)((data & (byte)0x07));
		
		data = (byte)(tmpdata[2] & SC_MASK);
		// The vertical offset keeps four bits (0–15); for example, 0x1C gives command 1 (down) and
		// offset 12.
		vScrollCmd = (byte)((data & (byte)0x30) >> 4);
		vScrollOffset = (byte)((data & 0x0F));
	}
	@Override
	public byte getType() {
		return CDG_SCROLL_COPY;
	}
	@Override
	public void execute(CDGBitmap bmp) {
		int hValue = 0;
		int vValue = 0;
		
		// Commands 0 and 3 leave the amount at 0, while left and up negate the offset, so the
		// examples above yield -5 horizontally and 12 vertically.
		if(hScrollCmd == SROLL_RIGHT)
			hValue = hScrollOffset;
		else if(hScrollCmd == SROLL_LEFT)
			hValue = -hScrollOffset;
		
		if(vScrollCmd == SROLL_DOWN)
			vValue = vScrollOffset;
		else if(vScrollCmd == SROLL_UP)
			vValue = -vScrollOffset;
		
		bmp.beginUpdate();
		bmp.scrollPixelsCopyingNewArea(hValue, vValue);
		bmp.endUpdate();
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
