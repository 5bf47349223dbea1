/*
 * Wraps an Android MediaPlayer whose file is opened, prepared and started on a worker thread after
 * the configured delay. Until prepare() returns, isPreparing makes play, pause, stop and seek
 * return false. Once playing, the thread loops: it reports progress, predicts the end of the file,
 * and swaps in a file requested through changePlayingFile. Seek, volume and position calls lock
 * the current mPlayer object, as the loop and the swap do, and close() clears stillRun before
 * releasing the player.
 */
package com.evlavik.karaoke_free.mediaplayer;

import android.media.MediaPlayer;

import com.evlavik.karaoke_free.OptionsFragment;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class is a 'wrapper' around the Android framework's MediaPlayer class
 * Playback is delayed by an internal thread that:
 * - wait 'n' seconds after MediaPlayer file loading (nonblocking)
 * - start MediaPlayer file playback
 *
 */
public class RealMediaPlayer extends AbstractMediaPlayer implements Runnable {

    /**
     * Started once, by the second constructor or by startMediaPlayerThread() but never both, since
     * a Thread can only be started once.
     */
    private Thread asynchOp;
    private MediaPlayer mPlayer;
    /**
     * True until the worker thread's prepare() succeeds, and stays true if opening or preparing
     * the file fails.
     */
    private boolean isPreparing;
    private volatile boolean stillRun;
    private String playingFile;
    /**
     * Volume in percent. It is divided by 100 for MediaPlayer, so 75 becomes 0.75 on both
     * channels, and it is reapplied after a file swap.
     */
    private int volume;
    
    // MIDIBugWorkAround should be set to true only if we are playing a KAR (MIDI with lyrics) file:
    // once playback has started, the current position is seeked again as a workaround
    private boolean MIDIBugWorkAround;
    
    /**
     * Leaves the thread unstarted so isMidiWithLyrics() can be set first; playback begins only
     * after startMediaPlayerThread() is called.
     */
    public RealMediaPlayer(MediaPlayerEventsListener eventsListener)
                                throws IllegalArgumentException, IllegalStateException, IOException {
        super(eventsListener);
        mPlayer = new MediaPlayer();
        asynchOp = new Thread(this);
        isPreparing = true;
        stillRun = true;
        MIDIBugWorkAround = false;
        volume = 100;
    }
    
    public RealMediaPlayer(MediaPlayerEventsListener eventsListener, String toPlay)
                                    throws IllegalArgumentException,
                                    IllegalStateException, IOException {
        super(eventsListener);
        playingFile = toPlay;
        mPlayer = new MediaPlayer();
        asynchOp = new Thread(this);
        isPreparing = true;
        stillRun = true;
        MIDIBugWorkAround = false;
        volume = 100;
        asynchOp.start();
    }

    /**
     * 
     * @param toPlay the abs path of the file to play. NOTE: the file is opened by the player thread
     * You can delay it by using the default constructor and feed this method later
     */
    public void startMediaPlayerThread(String toPlay) {
        playingFile = toPlay;
        asynchOp.start();
    }

    /**
     * Takes effect only if set before the worker thread checks it right after playback begins, so
     * chain it onto the no-file constructor before startMediaPlayerThread(); it returns this for
     * that chaining.
     */
    public RealMediaPlayer isMidiWithLyrics() {
        MIDIBugWorkAround = true;
        return this;
    }
    
    @Override
    public boolean play() {
        boolean result = false;
        if(!isPreparing) {
            try {
                // Returns false when already playing, so no second onMediaStart is reported.
                if(!mPlayer.isPlaying()) {
                    mPlayer.start();
                    listener.onMediaStart();
                    result = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean pause() {
        boolean result = false;
        if(!isPreparing) {
            try {
                mPlayer.pause();
                listener.onMediaStop();
                result = true;
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean stop() {
        boolean result = false;
        if(!isPreparing) {
            try {
                mPlayer.stop();
                listener.onMediaStop();
                result = true;
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    public void close() {
        // release() runs under the player lock, so it waits for any seek, volume or position call
        // that holds it.
        this.pause();
        this.stop();
        stillRun = false;
        synchronized(mPlayer) {
            mPlayer.release();
        }
    }

    @Override
    public boolean seek(int ms) {
        boolean result = false;
        if(!isPreparing) {
            try {
                synchronized(mPlayer) {
                    mPlayer.seekTo(ms);
                    result = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
    
    @Override
    public void run() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(playingFile);
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare();
            isPreparing = false;

            try {
                // playDelay is in seconds, and the delay starts only after prepare() has returned.
                Thread.sleep(OptionsFragment.playDelay * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            play();
            while(!mPlayer.isPlaying() && stillRun); // wait until really playing
            // The re-seek to the current position is made only once, right after playback is seen
            // running.
            if(MIDIBugWorkAround) {
                seek(mPlayer.getCurrentPosition());
            }
            long lastTime, currTime;
            int lastPosition, duration;
            boolean notifiedFinished = false;

            lastPosition = 0;
            // Duration is read once here and changes only when a file swap succeeds.
            duration = mPlayer.getDuration();
            lastTime = System.currentTimeMillis();
            while(stillRun) {
                synchronized(mPlayer) {
                    currTime = System.currentTimeMillis();
                    // The end is predicted from the last reported position plus wall-clock time
                    // since the previous pass, 100 ms early: with duration 180000, lastPosition
                    // 179850 and a 60 ms gap, 179910 >= 179900 fires stop() and onMediaFinish.
                    // notifiedFinished is never reset, even by a swap, so this fires at most once
                    // per thread.
                    if((lastPosition + (currTime - lastTime)) >= (duration-100)
                            && !notifiedFinished) {
                        stop();
                        notifiedFinished = true;
                        listener.onMediaFinish();
                    }
                    // Progress is reported only while the player runs, so lastPosition stays fixed
                    // during a pause.
                    if(mPlayer.isPlaying()) {
                        lastPosition = mPlayer.getCurrentPosition();
                        listener.onMediaProgressEvent(lastPosition, duration);
                    }
                    lastTime = currTime;
                }
                Thread.yield();
                
                // The file swap runs on this thread. The new player resumes at the old position
                // and starts at once. The request is cleared whether or not the swap worked, so it
                // is never retried. The old player's lock is held through the swap, so the other
                // threads wait for the new player instead of using the released one.
                if(setNewFileSelectedFile != null) {
                    synchronized(setNewFileSelectedFileLockToken) {
                    synchronized(mPlayer) {
                        // Stays 0 if reading the old position fails, so the new file then starts
                        // from the beginning.
                        int currPos = 0;
                        try {
                            currPos = mPlayer.getCurrentPosition();
                            mPlayer.stop();
                            mPlayer.release();
                            
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        
                        try {
                            mPlayer = new MediaPlayer();
                            fis.close();
                            fis = new FileInputStream(setNewFileSelectedFile);
                            mPlayer.setDataSource(fis.getFD());
                            mPlayer.prepare();
                            mPlayer.setVolume(volume / 100.0f, volume / 100.0f);
                            mPlayer.seekTo(currPos);
                            // Started directly on MediaPlayer, so the listener receives no
                            // onMediaStart for the new file.
                            mPlayer.start();
                            duration = mPlayer.getDuration();
                            playingFile = setNewFileSelectedFile;
                            setNewFileSelectedFile = null;
                            
                        } catch(Exception e) {
                            e.printStackTrace();
                            
                            // restart with the old file
                            mPlayer.release();
                            fis.close();
                            mPlayer = new MediaPlayer();
                            fis = new FileInputStream(playingFile);
                            mPlayer.setDataSource(fis.getFD());
                            mPlayer.prepare();
                            mPlayer.setVolume(volume / 100.0f, volume / 100.0f);
                            mPlayer.seekTo(currPos);
                            mPlayer.start();
                            setNewFileSelectedFile = null;
                        }
                    }
                    }
                }
            }
        } catch(Exception e) {
            // Any failure in opening, preparing or the loop ends the thread; stop() returns false
            // without effect if prepare() never finished.
            e.printStackTrace();
            stop();
        }
        // The stream is closed once the loop ends on every path, including the one a swap opened.
        if(fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized(mPlayer) {
            return mPlayer.isPlaying();
        }
    }

    @Override
    public void setVolume(int newVolume) {
        // Stored first so that a later file swap applies the same level to the new player.
        volume = newVolume;
        synchronized(mPlayer) {
            mPlayer.setVolume(newVolume / 100.0f, newVolume / 100.0f);
        }
    }

    @Override
    public int getVolume() {
        return volume;
    }
    
    @Override
    public int getCurrentTime() {
        int pos;
        synchronized(mPlayer) {
            pos = mPlayer.getCurrentPosition();
        }
        return pos;
    }

    private Object setNewFileSelectedFileLockToken = new Object();
    private String setNewFileSelectedFile = null;
    /**
     * Only records the request. The worker thread performs the swap on a later loop pass, so
     * nothing changes before the loop is running, and a second call before then replaces the
     * first.
     */
    public void changePlayingFile(String fileToPlay) {
        synchronized(setNewFileSelectedFileLockToken) {
            setNewFileSelectedFile = fileToPlay;
        }
    }
}
