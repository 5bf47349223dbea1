/*
 * Draws CDG karaoke graphics on a surface view. A drawer thread advances a CDGProcessor to the
 * song time plus a user offset, then draws the processor's bitmap, scaled, onto the surface on
 * each loop pass. Callers pass time through advance or seek, which write currTime under
 * currTimeToken, the same lock the loop reads it under. surfaceDestroyed stops and joins the
 * thread, keeps its offset, painting flag and time, and drops it; surfaceCreated starts the first
 * thread or builds a new one from those kept values. The static audioFile must be set before the
 * view is constructed.
 */
package com.evlavik.karaoke_free;

import android.content.Context;
import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evlavik.karaoke_free.lyrics.cdg.CDGBitmap;
import com.evlavik.karaoke_free.lyrics.cdg.CDGFile;
import com.evlavik.karaoke_free.lyrics.cdg.CDGProcessor;

public class CDGLyricsPlaybackSurface extends SurfaceView implements
              SurfaceHolder.Callback
{
  
  /**
   * Null between surfaceDestroyed and the next surfaceCreated; seek, advance, surfaceChanged and
   * the offset accessors assume it is set.
   */
  private CDGLyricsPlaybackSurfaceThread drawerThread;
  // What the user set and the time reached, kept from a dropped drawer thread for the next one.
  private int keptOffsetMs = 0;
  private boolean keptPaintEnabled = true;
  private long keptTime = 0;
  /**
   * When this is null at construction, init shows an error toast and posts a finish of the
   * playback activity instead of building a thread.
   */
  public static AudioFileInfo audioFile = null;
  
  public CDGLyricsPlaybackSurface(Context context)
  {
    super(context);
    this.init();
  }
  
  public CDGLyricsPlaybackSurface(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.init();
  }
  
  public CDGLyricsPlaybackSurface(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.init();
  }
  
  private void init()
  {
    if (audioFile == null)
    {
      Toast.makeText(getContext(), R.string.alert_MediaPlayerFailedStarting_Title, Toast.LENGTH_LONG).show();
      this.post(new Runnable()
      {
        @Override
        public void run()
        {
          CDGLyricsPlaybackActivity.thisSingleton.finish();
        }
      });
    }
    else
    {
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      // Width and height are zero here because the view is not laid out yet; surfaceChanged later
      // recomputes the target rectangle.
      this.drawerThread = new CDGLyricsPlaybackSurfaceThread(holder, this, getWidth(), getHeight(), audioFile.getCDGLyrics());
    }
  }
  
  public void seek(long time)
  {
    drawerThread.seek(time);
  }
  
  public void advance(long newt)
  {
    this.drawerThread.advance(newt);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    this.drawerThread.onSurfaceChangedSize(width, height);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    try
    {
      // A Java Thread can be started only once. After surfaceDestroyed clears it, a new thread is
      // built here, with the offset, painting and picture time of the one dropped.
      if ((this.drawerThread != null) && (!this.drawerThread.isAlive()))
        this.drawerThread.start();
      else if (this.drawerThread == null)
      {
        this.drawerThread = new CDGLyricsPlaybackSurfaceThread(holder, this, getWidth(), getHeight(), audioFile.getCDGLyrics());
        this.drawerThread.offsetMs = this.keptOffsetMs;
        this.drawerThread.paintEnabled = this.keptPaintEnabled;
        // advance does not raise sceneSeeked, so the first loop pass hands the kept time to
        // execute rather than seek.
        this.drawerThread.advance(this.keptTime);
        this.drawerThread.start();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    this.drawerThread.stopRunning();
    try
    {
      // Waits at most one second for the loop to see sceneRunning false and exit; an interrupt is
      // ignored and the values below are kept either way.
      this.drawerThread.join(1000);
    }
    catch (InterruptedException e) {  }
    this.keptOffsetMs = this.drawerThread.offsetMs;
    this.keptPaintEnabled = this.drawerThread.paintEnabled;
    // Read under currTimeToken so a concurrent advance or seek cannot be halfway through writing
    // the 64-bit time.
    synchronized(this.drawerThread.currTimeToken) { this.keptTime = this.drawerThread.currTime; }
    this.drawerThread = null;
  }
  
  private class CDGLyricsPlaybackSurfaceThread extends Thread
  {
    private SurfaceHolder mainSurface;
    private SurfaceView mainView;
    private CDGFile cdgFile;
    private CDGAndroidBitmap cdgSurface;
    private CDGProcessor cdgProc;
    
    private final Rect CDGSourceRect = new Rect(0, 0, CDGBitmap.WIDTH, CDGBitmap.HEIGHT);
    private Rect CDGDestRect;
    
    private Paint drawCDGSurfacePaint;

    private volatile boolean sceneRunning;
    public long currTime;
    /**
     * Set by seek and cleared by the loop, both under currTimeToken, so each seek is applied once.
     */
    private boolean sceneSeeked;
    private volatile int offsetMs = 0;
    public Object currTimeToken = new Object();
    public volatile boolean paintEnabled = true;
    
    /**
     * Last transparent color applied to the paint, so the Xfermode is rebuilt only when it
     * changes; starting at -1 matches a new Paint, which has no Xfermode.
     */
    private int last_tc = -1;
    
    public CDGLyricsPlaybackSurfaceThread(SurfaceHolder surfaceHolder, SurfaceView mainSV, int surfaceWidth, int surfaceHeight, CDGFile cdgF) 
    {
      this.mainSurface = surfaceHolder;
      this.mainView = mainSV;
      this.cdgFile = cdgF;
      this.cdgSurface = new CDGAndroidBitmap();
      this.cdgProc = new CDGProcessor(this.cdgFile, this.cdgSurface);
      this.cdgProc.setMaxStepsNumPerExecution(20);
      this.CDGDestRect = Utils.adapt(new Rect(0, 0, surfaceWidth, surfaceHeight), CDGBitmap.WIDTH, CDGBitmap.HEIGHT, false, false, false, false);
      this.drawCDGSurfacePaint = new Paint();
    }
    
    public void onSurfaceChangedSize(int w, int h)
    { this.CDGDestRect = Utils.adapt(new Rect(0, 0, w, h), CDGBitmap.WIDTH, CDGBitmap.HEIGHT, false, false, false, false); }
    
    //drawing the special CDG surface composition
    void renderScene(Canvas canvas) 
    {
      // A color of -1 clears the Xfermode; any other color gets an AvoidXfermode in AVOID mode
      // with tolerance 255.
      int tc = this.cdgSurface.getTransparentColor();
      if (this.last_tc != tc)
      {
        if (tc == -1)
          this.drawCDGSurfacePaint.setXfermode(null);
        else
          this.drawCDGSurfacePaint.setXfermode(new AvoidXfermode(tc, 255, AvoidXfermode.Mode.AVOID));
        this.last_tc = tc;
      }
      // Fills the whole canvas first, so margins left outside the fitted destination rectangle are
      // painted too.
      canvas.drawARGB(255, 0, 0, 64); //drawing background color
      canvas.drawBitmap(cdgSurface.getBitmap(), CDGSourceRect, CDGDestRect, drawCDGSurfacePaint);
    }
    
    public void stopRunning()
    {
      this.sceneRunning = false;
    }
    
    public void advance(long newt)
    {
      synchronized(currTimeToken)
      {
        this.currTime = newt;
      }
    }
    
    public void seek(long ms)
    {
      synchronized(currTimeToken)
      {
        this.sceneSeeked = true;
        this.currTime = ms;
      }
    }

    @Override
    public void run() 
    {
      this.sceneRunning = true;
      this.sceneSeeked = false;
      while(this.sceneRunning) 
      {
        Canvas canvas = null;
        try
        {   
          // While painting is off, the processor is not advanced, but the canvas is still locked
          // and the last bitmap is redrawn.
          if (this.paintEnabled)
          {
            try
            {
              synchronized(this.currTimeToken)
              {
                // The offset is added to the song time; for example, time 10000 with offset -500
                // drives the processor to 9500.
                if (this.sceneSeeked)
                {
                  this.cdgSurface.setUpdateInvalidatedArea(false);
                  this.cdgProc.seek(this.currTime + this.offsetMs);
                  this.cdgSurface.setUpdateInvalidatedArea(true);
                  this.sceneSeeked = false;
                }
                else
                {
                  this.cdgSurface.setUpdateInvalidatedArea(false);
                  this.cdgProc.execute(this.currTime + this.offsetMs); // paint the updated area of the CDG
                  this.cdgSurface.setUpdateInvalidatedArea(true);
                }
              }
            }
            catch (Exception e)
            {
              // Any processor failure posts an error toast and an activity finish to the UI thread
              // and leaves the loop; canvas is still null, so the finally block posts nothing.
              this.mainView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Toast.makeText(mainView.getContext(), R.string.CDGLyricsPlaybackActivity_PlaybackError, Toast.LENGTH_LONG).show();
                  CDGLyricsPlaybackActivity.thisSingleton.finish();
                }
              });
              break;
            }
          }
          canvas = this.mainSurface.lockCanvas();
          if (canvas != null)
          {
            synchronized(this.mainSurface) 
            {
              this.renderScene(canvas);
            }
          }
        }
        finally 
        {
          // Posting in finally returns the locked canvas even if renderScene throws.
          if (canvas != null) 
            this.mainSurface.unlockCanvasAndPost(canvas);
        }
      }
    }
  }

  public final void setOffsetMs(int ms)
  {
    this.drawerThread.offsetMs = ms;
  }
  
  public final int getOffsetMs()
  {
   return this.drawerThread.offsetMs; 
  }
  
  @Override
  public void setVisibility(int visibility)
  {
    // While a drawer thread exists, visibility only toggles painting and the view's own visibility
    // is left as it is; getVisibility mirrors this by reporting from paintEnabled.
    if (this.drawerThread != null)
      this.drawerThread.paintEnabled = visibility == VISIBLE;
    else
      super.setVisibility(visibility);
  }
  
  @Override
  public int getVisibility()
  {
    if (this.drawerThread != null)
      return this.drawerThread.paintEnabled ? VISIBLE : INVISIBLE;
    else
      return super.getVisibility();
  }
}
