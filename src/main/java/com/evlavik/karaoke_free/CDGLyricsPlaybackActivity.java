/*
 * Plays a track's CDG lyrics full-screen, with a media player's progress reports driving a lyrics
 * surface. onCreate reads the static fileInfo and audioActive, so they need to hold the track
 * before it runs. It picks a real player when the file has audio and audio is on, otherwise a
 * timeline-only player. Each progress report updates the slider and time labels and advances the
 * surface. The action bar carries the controls and hides three seconds after the last interaction
 * unless the toolbar action mode is open. Past a fixed limit playback stops, a dialog follows, and
 * resuming closes the activity.
 */
package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.mediaplayer.AbstractMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.NullMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class CDGLyricsPlaybackActivity extends SherlockFragmentActivity
		implements AbstractMediaPlayer.MediaPlayerEventsListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Set to the newest instance in onCreate and never cleared here.
	 */
	public static CDGLyricsPlaybackActivity thisSingleton=null;
	
	private AbstractMediaPlayer mediaPlayer;
	private CDGLyricsPlaybackSurface lyricsSurface;
	private TextView elapsedTimeTV;
	private TextView totalTimeTV;
	private SeekBar sliderSB;
	private Drawable playDraw,pauseDraw;
	private MenuItem playPauseBtn;
	
	public static AudioFileInfo fileInfo=null;
	public static boolean audioActive;

	/**
	 * Replaced on every user interaction; cancelling the old timer drops its pending hide.
	 */
	private Timer opacityFader=null;
	private TimerTask opacityFaderTask;
	/**
	 * True while the toolbar action mode is open; it keeps the action bar from auto-hiding.
	 */
	private boolean inActionMode=false;
	private ActionMode openedActionMode=null;
	/**
	 * Last elapsed time from onMediaProgressEvent, checked by onMediaStop against the limit.
	 */
	private long currentTime=0;
	/**
	 * Set once the limit dialog has been shown; it keeps the dialog from appearing twice and makes
	 * onResume stop and finish.
	 */
	private boolean limited=false;
	/**
	 * True while a slider and label update from setTimeProgress is queued on the UI thread.
	 */
	private boolean UIOverloadingToken=false;
	
	/**
	 * 50000 ms, that is 50 seconds of playback.
	 */
	public static final long LIMITATION_MILLISECONDS=50000;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		thisSingleton=this;
		//
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY); //action bar overlay; it's critical before setContentView()
		//
		super.onCreate(savedInstanceState);
		//
		ActionBar abar = getSupportActionBar();
		// The custom view is the playback panel; its labels and slider are looked up below.
		abar.setCustomView(R.layout.playback_panel);
		abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setDisplayUseLogoEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.playback_panel_ab_bkg));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View ve=abar.getCustomView();
		elapsedTimeTV=(TextView)ve.findViewById(R.id.playbackPanel_ElapsedTimeTV);
		totalTimeTV=(TextView)ve.findViewById(R.id.playbackPanel_TotalTimeTV);
		sliderSB=(SeekBar)ve.findViewById(R.id.playbackPanel_TrackBar);
		sliderSB.setOnSeekBarChangeListener(this);
		
		// Shows the action bar and starts the first three-second hide countdown.
		onUserInteraction();
		
		// The surface gets the track through a static field, assigned before the layout that holds
		// it is inflated.
		CDGLyricsPlaybackSurface.audioFile=fileInfo;
		
		setContentView(R.layout.cdg_lyrics_panel);
		lyricsSurface=(CDGLyricsPlaybackSurface)findViewById(R.id.mainLyricsSurface);
		try {
			if( fileInfo.hasAudio() && audioActive ) {
				mediaPlayer=new RealMediaPlayer(this,fileInfo.getFile(null));
			} else {
				// The timeline-only player's length is the start time of the last lyrics chunk.
				mediaPlayer=new NullMediaPlayer(this,fileInfo.getCDGLyrics().getChunksList().last().getStartingMs());
			}
		} catch(Exception e) {
			// Any failure above lands here and mediaPlayer stays null; the dialog finishes the
			// activity on OK, and onPause and onDestroy null-check the player.
			alertBoxForExit(getResources().getString(R.string.alert_MediaPlayerFailedStarting_Title),getResources().getString(R.string.alert_MediaPlayerFailedStarting_Desc)
					+e.getLocalizedMessage());
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //call of onCreateOptionsMenu must be made before return, or the menu won't be showed!
        playDraw=getResources().getDrawable(R.drawable.ic_media_play);
        pauseDraw=getResources().getDrawable(R.drawable.ic_media_pause);
        // The icon starts as play and is swapped by onMediaStart, onMediaStop and onMediaFinish.
        playPauseBtn=menu.add("Play/Pause").setIcon(playDraw);
        playPauseBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow closes the activity just like the back handler.
        if ( id == android.R.id.home ) {
            onBackButtonPressed();
        } else if ( id == playPauseBtn.getItemId() ) {
        	onPlayButtonClicked();
        }
        return super.onOptionsItemSelected(item);
    }

	public void openToolBarActionMode(View ignored) {
		// A second call closes the open action mode instead of opening another one.
		if(inActionMode) {
			if(openedActionMode!=null)
				openedActionMode.finish();
			inActionMode=false;
		} else {
			PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback c=new PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback() {
				private Toast showOffsetToast=null;

				@Override
				public void toolBarActionModeStarted() {
					inActionMode=true;
				}
				@Override
				public void toolBarActionModeFinished() {
					inActionMode=false;
				}
				@Override
				public void toggleMusic(boolean musicOn) {
					// Music is toggled by muting to 0 or restoring 100 rather than by pausing, so
					// the timeline keeps running.
					mediaPlayer.setVolume(musicOn ? 100 : 0);
				}
				@Override
				public void toggleLyrics(boolean lyricsOn) {
					lyricsSurface.setVisibility( lyricsOn ? View.VISIBLE : View.INVISIBLE );
				}
				@Override
				public void offsetPlusClicked() {
					// Each click moves the lyrics by 500 ms; the toast shows the sign, so after
					// two clicks it reads "Offset: +1000" and zero reads "+0".
					lyricsSurface.setOffsetMs(lyricsSurface.getOffsetMs()+500);
					int wrt=lyricsSurface.getOffsetMs();
					CharSequence c="Offset: "+ ( wrt<0 ? wrt : ("+"+wrt) );
					// One toast is reused, so rapid clicks update its text instead of queuing
					// toasts.
					if(showOffsetToast!=null) {
						showOffsetToast.setText(c);
						showOffsetToast.show();
					} else {
						showOffsetToast=Toast.makeText(CDGLyricsPlaybackActivity.this,c,Toast.LENGTH_SHORT);
						showOffsetToast.show();
					}
				}
				@Override
				public void offsetMinusClicked() {
					// Same as the plus handler with -500 ms; one click from zero gives "Offset:
					// -500".
					lyricsSurface.setOffsetMs(lyricsSurface.getOffsetMs()-500);
					int wrt=lyricsSurface.getOffsetMs();
					CharSequence c="Offset: "+ ( wrt<0 ? wrt : ("+"+wrt) );
					if(showOffsetToast!=null) {
						showOffsetToast.setText(c);
						showOffsetToast.show();
					} else {
						showOffsetToast=Toast.makeText(CDGLyricsPlaybackActivity.this,c,Toast.LENGTH_SHORT);
						showOffsetToast.show();
					}
				}
			};
			openedActionMode=startActionMode(
					new PlaybackToolBarActionMode(this,fileInfo,c,mediaPlayer,lyricsSurface.getVisibility() == View.VISIBLE)
					);
		}
	}
	@Override
	public void onUserInteraction() {
		// Every interaction restarts a fresh 3000 ms countdown and shows the bar again.
		if(opacityFader!=null) { opacityFader.cancel(); }
		opacityFader=new Timer();
		opacityFaderTask=new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's thread, so hiding the bar is posted to the UI
				// thread.
				CDGLyricsPlaybackActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The bar stays visible while the toolbar action mode is open.
						if( !inActionMode )
							getSupportActionBar().hide();
					}
				});
			}
		};
		opacityFader.schedule(opacityFaderTask,3000);
		getSupportActionBar().show();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once the limit has been reached, returning to the activity stops playback and closes it.
		if (limited) {
			mediaPlayer.stop();
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Stop and release the resources
        if(opacityFader!=null) { opacityFader.cancel(); }
        // The player is closed last, after the hide timer is cancelled.
        if(mediaPlayer!=null) mediaPlayer.close();
    }
	public void onBackButtonPressed() {
		finish();
	}
	public void onPlayButtonClicked() {
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.play();
		}
	}
	@Override
	public void onMediaProgressEvent(final long elapsedMs,final long totalMs) {
		//
		currentTime = elapsedMs;
		// Cast to int for the slider; milliseconds fit until about 24 days.
		final int ems=(int)elapsedMs;
		final int tms=(int)totalMs;
		this.setTimeProgress(ems,tms);
		lyricsSurface.advance(elapsedMs);
		// Reports past 50000 ms stop the player; the dialog is raised in onMediaStop, not here.
		if (elapsedMs > LIMITATION_MILLISECONDS) {
			mediaPlayer.stop();
		}
	}

	public void setTimeProgress(final int ems, final int tms) {
		// While the user drags the slider it is not updated, so the thumb does not jump under the
		// finger.
		// The player reports on every poll: as in the lyrics players, at most one update is queued
		// at a time and the reports arriving meanwhile are dropped.
		if(!sliderSB.isPressed() && !UIOverloadingToken) {
			UIOverloadingToken = true;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sliderSB.setMax(tms);
					sliderSB.setProgress(ems);
					elapsedTimeTV.setText(msToTime(ems));
					totalTimeTV.setText(msToTime(tms));
					UIOverloadingToken = false;
				}
			});
		}
	}
	
	public static void showLimitationDialog (final FragmentActivity activity) {
		final FragmentActivity thisActivity = activity;
		// Not cancellable, so the user must choose: OK opens a store search through Utils.goToUri,
		// the other button finishes the given activity.
		new AlertDialog.Builder(thisActivity)
			.setMessage(R.string.playbackLimitationDialog_Desc)
			.setTitle(R.string.playbackLimitationDialog_Title)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.goToUri(thisActivity,"market://search?q=pname:com.evlavik.karaoke");
				}
			}).setNegativeButton(R.string.playbackLimitationDialog_NoBtnLbl,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						thisActivity.finish();
				}
			}).show();
	}
	
	@Override
	//Called once audio has ended playing
	public void onMediaFinish() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(playPauseBtn!=null) playPauseBtn.setIcon(playDraw);
				if(PlayPanelActivity.autoplayNextTrack) {
					PlayPanelActivity.autoplayNextTrackRequested=1;
					finish();
				}
			}
		});
	}
	@Override
	//Called once audio has started playing
	public void onMediaStart() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(playPauseBtn!=null) playPauseBtn.setIcon(pauseDraw);
			}
		});

	}
	@Override
	//Called once audio is stopped playing
	public void onMediaStop() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null-checked like onMediaStart: a short timeline can end before the options
				// menu has been created.
				if(playPauseBtn!=null) playPauseBtn.setIcon(playDraw);
				// The dialog appears only on the first stop after the time has passed the limit.
				if (!limited) {
					if (currentTime > LIMITATION_MILLISECONDS) {
						limited = true;
						showLimitationDialog(CDGLyricsPlaybackActivity.this);
					}
				}
			}
		});
	}
	
	private void alertBoxForExit(String title,String mymessage) {
		
		   // Not cancellable; OK closes the activity, since it cannot play.
		   new AlertDialog.Builder(this)
		   .setMessage(mymessage)
		   .setTitle(title)
		   .setCancelable(false)
		   .setNeutralButton(android.R.string.ok,
		      new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int whichButton){CDGLyricsPlaybackActivity.this.finish();}
		      }).show();
		    
		   }
	
    /**
     * Truncates to whole seconds and pads to two digits; 125400 gives 125 s, 2 min and 5 s, so
     * "02:05". Minutes are not capped, so 6000000 gives "100:00".
     */
    public static String msToTime(int ms) {
    	String Min,Sec;
    	int sec=ms/1000;
    	int min=sec/60;
    	if(min<10) Min="0"+min; else Min=new Integer(min).toString();
    	sec=sec%60;
    	if(sec<10) Sec="0"+sec; else Sec=new Integer(sec).toString();
    	return Min+":"+Sec;
    }
    
    private int newProgress;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		// Tracks the thumb during a drag; the seek happens only on release.
		this.newProgress=progress;
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.newProgress=seekBar.getProgress();
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Player and lyrics surface are both seeked to the same millisecond so they stay in step.
		mediaPlayer.seek(newProgress);
		lyricsSurface.seek(newProgress);
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Looks the views up again and re-registers the slider listener, so the fields refer to
		// the widgets now shown.
		super.onConfigurationChanged(newConfig);
		//Has to reload children
		lyricsSurface=(CDGLyricsPlaybackSurface)findViewById(R.id.mainLyricsSurface);
		View ve=getSupportActionBar().getCustomView();
		elapsedTimeTV=(TextView)ve.findViewById(R.id.playbackPanel_ElapsedTimeTV);
		totalTimeTV=(TextView)ve.findViewById(R.id.playbackPanel_TotalTimeTV);
		sliderSB=(SeekBar)ve.findViewById(R.id.playbackPanel_TrackBar);
		sliderSB.setOnSeekBarChangeListener(this);
	}
}
