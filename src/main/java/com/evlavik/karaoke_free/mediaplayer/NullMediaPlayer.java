/*
 * Simulates playback of a clip of a given length, with no audio, on its own thread. After the
 * configured start delay the thread calls play(), then adds wall-clock milliseconds to the
 * position while playing and reports progress or the finish to the listener. play, pause, seek and
 * stop drive it from other threads and share the position with the thread under synchToken, and
 * close() ends the thread.
 */
package com.evlavik.karaoke_free.mediaplayer;

import com.evlavik.karaoke_free.OptionsFragment;

/**
 * This media player simulate the real one when no audio to play is given
 *
 */
public class NullMediaPlayer extends AbstractMediaPlayer implements Runnable {
    private long totalMs;
    private long currPos;
    private volatile boolean playing;
    private volatile boolean stillRun;
    /**
     * Guards currPos, which the simulation thread advances while seek() and stop() overwrite it
     * from other threads.
     */
    private Object synchToken = new Object();
    private Thread asynchOp = new Thread(this);
    
    public NullMediaPlayer(MediaPlayerEventsListener eventsListener, long lengthMs) {
        super(eventsListener);
        totalMs = lengthMs;
        currPos = 0;
        stillRun = true;
        asynchOp.start();
    }
    
    /**
     * Thread code to simulate media player
     */
    @Override
    public void run() {
        try {
            Thread.sleep(OptionsFragment.playDelay * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A close() during the delay has cleared stillRun: the player then never starts.
        if(stillRun) play();
        // Reset on every pass, also while paused, so only time spent playing is added: after a 5 s
        // pause the next step adds a few milliseconds, not 5000.
        long now = System.currentTimeMillis();
        while(stillRun) {
            if(playing) {
                long elapsed = System.currentTimeMillis() - now;
                if(elapsed > 0) {
                    synchronized(synchToken) {
                        currPos += elapsed;
                        // With totalMs 3000, currPos 2990 and 15 ms elapsed, the sum is 3005, so
                        // stop() resets currPos to 0 and the listener gets onMediaStop and then
                        // onMediaFinish.
                        if(currPos >= totalMs) {
                            this.stop();
                            listener.onMediaFinish();
                        } else {
                            listener.onMediaProgressEvent(currPos, totalMs);
                        }
                    }
                }
            }
            now = System.currentTimeMillis();
            Thread.yield();
        }
    }

    @Override
    public boolean play() {
        boolean result;
        if(playing) {
            result = false;
        } else {
            playing = true;
            result = true;
            listener.onMediaStart();
        }
        return result;
    }

    @Override
    public boolean pause() {
        boolean result;
        if(playing) {
            playing = false;
            result = true;
            listener.onMediaStop();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean stop() {
        // Rewinding to 0 means a later play() starts over; onMediaStop is reported and true
        // returned even when already stopped.
        synchronized(synchToken) {
            playing = false;
            currPos = 0;
        }
        listener.onMediaStop();
        return true;
    }

    @Override
    public void close() {
        stillRun = false;
        stop();
        try {
            // Waits at most 100 ms; the thread leaves its loop on its next pass once it sees
            // stillRun false.
            asynchOp.join(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean seek(int ms) {
        boolean result;
        // Both ends are accepted, so seek(totalMs) while playing makes the next step finish the
        // clip.
        if(ms < 0 || ms > totalMs) {
            result = false;
        } else {
            synchronized(synchToken) {
                currPos = ms;
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentTime() {
        return (int) currPos;
    }
}
