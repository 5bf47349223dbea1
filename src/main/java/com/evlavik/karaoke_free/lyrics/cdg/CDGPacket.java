/*
 * Base type for every CDG packet. parsePacket reads one 24-byte chunk, turns its file offset into
 * a start time and builds the subclass matching its instruction; each subclass decodes its data
 * bytes and draws through execute(CDGBitmap). Packets are ordered by start time alone, which
 * CDGFile's TreeSet relies on, while getType and toString give the instruction code and a readable
 * label.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

import java.io.IOException;
import java.io.InputStream;

public abstract class CDGPacket implements Comparable<CDGPacket> {
	
	public static final int CHUNKS_PER_SECTOR = 4;
	public static final int SECTORS_PER_SECOND = 75;
	public static final int CHUNKS_PER_SECOND = SECTORS_PER_SECOND * CHUNKS_PER_SECTOR;
	public static final int CHUNKS_PER_MINUTE = CHUNKS_PER_SECOND * 60;
	public static final int CHUNKS_SIZE = 24;
	/**
	 * At 300 chunks per second and 24 bytes per chunk, this is 7200 bytes per second, so 7.2 bytes
	 * per millisecond, the divisor that turns a file offset into a time.
	 */
	public static final int BYTES_PER_SECOND = CHUNKS_PER_SECOND * CHUNKS_SIZE;
	public static final float BYTES_PER_MILLISECOND = (float)BYTES_PER_SECOND/1000;
	
	public static final byte HEADER_SIZE = 4;
	
	/**
	 * Only the low six bits of each byte carry data, so this mask is applied to the command, the
	 * instruction and the data bytes.
	 */
	public static final byte SC_MASK = 0x3F;      //=00111111
    public static final byte SC_COLOR_MASK = 0x0F;  //=00001111
    public static final byte SC_CDG_COMMAND = 0x09;
    
    /**
     * Instruction codes, matched against the second header byte when the command is
     * SC_CDG_COMMAND.
     */
    public static final byte CDG_TIME_GAP = 0x00;
    public static final byte CDG_MEMORY_PRESET = 0x01;
    public static final byte CDG_BORDER_PRESET = 0x02;
    public static final byte CDG_TILE_BLOCK_NORMAL = 0x06;
    public static final byte CDG_SCROLL_PRESET = 0x14;
    public static final byte CDG_SCROLL_COPY = 0x18;
    public static final byte CDG_DEFINE_TRANSPARENT_COLOR = 0x1c;
    public static final byte CDG_LOAD_LOWER_COLOR_TABLE = 0x1e;
    public static final byte CDG_LOAD_HIGH_COLOR_TABLE = 0x1f;
    public static final byte CDG_TILE_BLOCK_XOR = 0x26;
	
	private long startingMs;

	protected CDGPacket(long timeOffset) {
		this.startingMs = timeOffset;
	}
	
	/**
	 * Equal start times compare as 0, so a TreeSet keeps only the first packet added for a given
	 * millisecond.
	 */
	@Override
	public int compareTo(CDGPacket arg0) {
		return (getStartingMs() < arg0.getStartingMs())?
				-1:((getStartingMs() > arg0.getStartingMs())?
						1:0);
	}

	public final long getStartingMs() {
		return startingMs;
	}
	
	/**
	 * Reads exactly one chunk from the stream's current position; file_offset is used only for the
	 * start time, for example offset 240 gives 240 / 7.2 = 33 ms after truncation.
	 */
	public static  CDGPacket parsePacket(InputStream in, long file_offset) throws IOException {
		byte[] tmpdata = new byte[CDGPacket.CHUNKS_SIZE];
		CDGPacket packet;

		byte command,instruction;
		long elapsed_ms;
		
		// A stream may return a packet in pieces, so reads go on until it is whole or the data
		// ends. A packet cut short by the end ends parsing; CDGFile relies on this exception to stop.
		int read = 0, n;
		while( read < CDGPacket.CHUNKS_SIZE && (n = in.read(tmpdata, read, CDGPacket.CHUNKS_SIZE - read)) > 0 ) read += n;
		if( read < CDGPacket.CHUNKS_SIZE) {
			throw new IOException("No enought bytes read");
		}
		// The header's first byte selects the command and its second byte the instruction, each
		// with its top two bits removed.
		command = (byte)(tmpdata[0] & CDGPacket.SC_MASK);
		instruction = (byte)(tmpdata[1] & CDGPacket.SC_MASK);
        
        //Milliseconds Elapsed
		elapsed_ms = (long)(file_offset/ CDGPacket.BYTES_PER_MILLISECOND);
		
		//shift the 16 data bytes following the header to the start of the buffer
		for(int i=0; i<16; i++)
			tmpdata[i]=tmpdata[i+CDGPacket.HEADER_SIZE];

		// Any other command, and any unrecognised instruction, becomes a CDGTimeGap that holds
		// only its start time, so every complete chunk yields a packet.
		if (command == CDGPacket.SC_CDG_COMMAND) {
			switch (instruction) {
				case CDG_TILE_BLOCK_NORMAL:
					packet = new CDGTileBlockNormal(tmpdata, elapsed_ms);
					break;
				case CDG_SCROLL_COPY:
					packet = new CDGScrollCopy(tmpdata, elapsed_ms);
					break;
				case CDG_MEMORY_PRESET:
					packet = new CDGMemoryPreset(tmpdata, elapsed_ms);
					break;
				case CDG_SCROLL_PRESET:
					packet = new CDGScrollPreset(tmpdata, elapsed_ms);
					break;
				case CDG_LOAD_LOWER_COLOR_TABLE:
					packet = new CDGLoadColorTable(tmpdata, false, elapsed_ms);
					break;
				case CDG_LOAD_HIGH_COLOR_TABLE:
					packet = new CDGLoadColorTable(tmpdata, true, elapsed_ms);
					break;
				case CDG_TILE_BLOCK_XOR:
					packet = new CDGTileBlockXOR(tmpdata, elapsed_ms);
					break;
				case CDG_BORDER_PRESET:
					packet = new CDGBorderPreset(tmpdata, elapsed_ms);
					break;
				case CDG_DEFINE_TRANSPARENT_COLOR:
					packet = new CDGDefineTransparentColor(tmpdata, elapsed_ms);
					break;
				default:
					packet = new CDGTimeGap(elapsed_ms);
			}
		} else {
			packet = new CDGTimeGap(elapsed_ms);
		}
		
		return packet;
	}
	
	@Override
	public String toString() {
		String name;
		
		// An unknown code falls through to the time-gap label.
		switch (getType()) {
		case CDG_TILE_BLOCK_NORMAL:
			name = "Tile Block Normal";
			break;
		case CDG_SCROLL_COPY:
			name = "Scroll Copy";
			break;
		case CDG_MEMORY_PRESET:
			name = "Memory Preset";
			break;
		case CDG_SCROLL_PRESET:
			name = "Scroll Preset";
			break;
		case CDG_LOAD_LOWER_COLOR_TABLE:
			name = "Load Lower Color Table";
			break;
		case CDG_LOAD_HIGH_COLOR_TABLE:
			name = "Load High Color Table";
			break;
		case CDG_TILE_BLOCK_XOR:
			name = "Tile Block XOR";
			break;
		case CDG_BORDER_PRESET:
			name = "Border Preset";
			break;
		case CDG_DEFINE_TRANSPARENT_COLOR:
			name = "Define Transparent Color";
			break;
		default:
		case CDG_TIME_GAP:
			name = "Time Gap";
		}
		return msToTime(getStartingMs())+" - "+name;
	}
	
	/**
	 * Fields are not zero-padded: 75250 ms gives "1:15:250" and 5 ms gives "0:0:5".
	 */
	public static String msToTime(long ms) {
		long mms = ms % 1000;
		int sec = (int)(ms / 1000);
		int min = sec / 60;
		sec = sec % 60;
		return min+":"+sec+":"+mms;
	}

	public abstract byte getType();

	/**
	 * Applies this packet's effect to the bitmap; CDGProcessor calls it in start-time order.
	 */
	public abstract void execute(CDGBitmap bmp);
	 
}
