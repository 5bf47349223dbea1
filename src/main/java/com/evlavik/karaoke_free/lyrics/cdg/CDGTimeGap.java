/*
 * A packet that carries only its time offset; executing it leaves the bitmap unchanged.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

public class CDGTimeGap extends CDGPacket {

	protected CDGTimeGap(long timeOffset) {
		super(timeOffset);
	}

	@Override
	public byte getType() {
		return CDG_TIME_GAP;
	}

	@Override
	public void execute(CDGBitmap bmp) {
		// Do nothing (one time gap) 
	}
	
}
