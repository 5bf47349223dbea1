/*
 * Reads a CDG file as a run of 24-byte packets, gives each a start time from its byte offset, and
 * keeps them in a set ordered by time for CDGProcessor to walk. A packet equal in content to the
 * last one kept is dropped, and time-gap packets are also dropped unless loadTimeGaps is set.
 */
package com.evlavik.karaoke_free.lyrics.cdg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.TreeSet;

public class CDGFile {

	/**
	 * Ordered by start time only; each 24-byte step adds about 3.3 ms (offsets 0, 24 and 48 give
	 * 0, 3 and 6 ms), so packets get distinct keys.
	 */
	private TreeSet<CDGPacket> chunksList = new TreeSet<CDGPacket>();

	public CDGFile(File fp, boolean loadTimeGaps) throws FileNotFoundException {
		CDGPacket readPkt;
		FileInputStream fs;
		CDGPacket lastPkt = null;
		long fOffset = 0;

		fs = new FileInputStream(fp);
		if(loadTimeGaps) {
			try {
				// The loop has no exit of its own: it ends when parsePacket throws at the end of
				// the data, or on any other exception, and keeps the packets read so far.
				for(;;) {
					readPkt = CDGPacket.parsePacket(fs, fOffset);
					fOffset += CDGPacket.CHUNKS_SIZE;
					if( lastPkt != null && lastPkt.equals(readPkt) ) continue;
					chunksList.add(readPkt);
					lastPkt = readPkt;
				}		
			} catch (Exception e) { };
		}
		else {
			try {
				for(;;) {
					readPkt = CDGPacket.parsePacket(fs, fOffset);
					fOffset += CDGPacket.CHUNKS_SIZE;
					// A skipped gap doesn't update lastPkt, so a packet equal to the one kept
					// before a run of gaps is also dropped.
					if( ( lastPkt != null && lastPkt.equals(readPkt) ) ||
							readPkt.getType() == CDGPacket.CDG_TIME_GAP		) continue;
					chunksList.add(readPkt);
					lastPkt = readPkt;
				}		
			} catch (Exception e) { };
		};
		// The packets are all read: the file is closed.
		try { fs.close(); } catch (Exception e) { };
	}
	
	public Iterator<CDGPacket> getChunksListIterator() {
		return chunksList.iterator();
	}
	
	public final TreeSet<CDGPacket> getChunksList() {
		return chunksList;
	}
		
	public int getChunksNum() {
		return chunksList.size();
	}
}
