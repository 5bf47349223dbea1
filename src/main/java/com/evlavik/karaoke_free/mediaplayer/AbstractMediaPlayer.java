package com.evlavik.karaoke_free.mediaplayer;

/**
 * Interface to make easy replace of the real media player over a simulator
 * Events are reported through a listener interface.
 *
 */
public abstract class AbstractMediaPlayer {

    public interface MediaPlayerEventsListener {
        public void onMediaFinish();
        public void onMediaProgressEvent(long currPos, long totalMs);
        public void onMediaStart();
        public void onMediaStop();
    }
    
    protected MediaPlayerEventsListener listener;
    
    // listener must not be null
    AbstractMediaPlayer(MediaPlayerEventsListener eventsListener)
                                    throws IllegalArgumentException {
        // A null listener is rejected here, so subclasses can call listener callbacks without
        // checking for null.
        if(eventsListener == null)
            throw new IllegalArgumentException();        
        listener = eventsListener;
    }
    
    public MediaPlayerEventsListener getListener() {
        return listener;
    }
    
    abstract public boolean play();
    
    abstract public boolean pause();
    
    abstract public boolean stop();
    
    abstract public void close();
    
    abstract public boolean seek(int ms);
    
    abstract public boolean isPlaying();
    
    abstract public int getCurrentTime();
    
    /**
     * By default volume changes are ignored and the volume reads as 0. Only subclasses that
     * override both methods keep a volume.
     */
    public void setVolume(int newVolume) {
        
    }
    public int getVolume() {
        return 0;
    }
}
