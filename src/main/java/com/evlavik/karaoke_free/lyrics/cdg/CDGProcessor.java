package com.evlavik.karaoke_free.lyrics.cdg;

import java.util.Iterator;

public class CDGProcessor {
	
	private CDGFile cdgFile;
	private CDGBitmap cdgBitmap;
	/**
	 * Caps the number of packets run per execute call; the default is 12.
	 */
	private int maxStepsNumPerExecution = 12;
	private Iterator<CDGPacket> iterator;
	/**
	 * Next packet to run; null once the list is exhausted, after which only seek resumes
	 * processing.
	 */
	private CDGPacket next = null;
	
	public CDGProcessor(CDGFile file, CDGBitmap bitmap) {
		this.cdgFile = file;
		this.cdgBitmap = bitmap;
		this.iterator = cdgFile.getChunksListIterator();
		if(this.iterator.hasNext()) {
			this.next = this.iterator.next();
		} else {
			this.next = null;
		}
	}
	
	/**
	 * Runs packets whose start is strictly before ms, at most maxStepsNumPerExecution per call, so
	 * playback that falls behind catches up over several calls.
	 */
	public void execute(long ms) {
		CDGPacket chunk;
		
		//no more chunks to be executed
		if( next == null ) return;
		
		//executes maxStepsNumPerExecution chunks or until I reach ms parameter
		for(int step = 0; ms > next.getStartingMs() && step < maxStepsNumPerExecution; step++) {
			chunk = next;
			chunk.execute(cdgBitmap);
			if( iterator.hasNext() ) {
				next = iterator.next();
			} else {
				next = null;
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the picture at ms by replaying from the last memory preset before ms, because that
	 * preset clears the whole bitmap. With no such preset, replay starts at the first packet.
	 */
	public void seek(long ms) {
		CDGPacket chunk;
		CDGPacket lastPreset;
		
		iterator = cdgFile.getChunksListIterator();
		next = null;
		
		//if any chunk
		if( iterator.hasNext() ) {
			next = iterator.next();
			lastPreset = next;
			//look for the last Memory Preset prior to ms
			while(iterator.hasNext() && next.getStartingMs() < ms ) {
				if( next.getType() == CDGPacket.CDG_MEMORY_PRESET ) {
					lastPreset = next;
				}
				next = iterator.next();
			}
			//rewinds the iterator up to the last Memory Preset found
			iterator = cdgFile.getChunksListIterator();
			// Compares by identity, advancing the fresh iterator until it has returned that same
			// preset (at least once, even when next is already that preset).
			next = null;
			while(iterator.hasNext() && next != lastPreset ) {
				next = iterator.next();
			}
			//executes all chunks until I reach ms parameter
			while(ms >  next.getStartingMs() ) {
				// Unlike execute, no step limit applies here, so the bitmap is fully up to date on
				// return.
				chunk = next;
				chunk.execute(cdgBitmap);
				if( iterator.hasNext() ) {
					next = iterator.next();
				} else {
					next = null;
					break;
				}
			}
		}
	}


	public final int getMaxStepsNumPerExecution() {
		return maxStepsNumPerExecution;
	}


	public final void setMaxStepsNumPerExecution(int maxStepsNumPerExecution) {
		this.maxStepsNumPerExecution = maxStepsNumPerExecution;
	}
}
