/*
 * Plays an audio track without showing lyrics: onCreate opens the static fileInfo in a
 * RealMediaPlayer, and this activity receives that player's events. Progress events update the
 * seek panel in the action bar through runOnUiThread, and start, stop and finish events swap the
 * play/pause icon. Dragging the seek bar seeks once, on release. Any user interaction shows the
 * overlaid action bar and restarts a 3-second timer that hides it. When a track finishes with
 * PlayPanelActivity.autoplayNextTrack set, the activity sets autoplayNextTrackRequested to 1 and
 * finishes.
 */
package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundFactory;
import com.evlavik.karaoke_free.mediaplayer.AbstractMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class NoLyricsPlaybackActivity extends SherlockFragmentActivity implements AbstractMediaPlayer.MediaPlayerEventsListener, SeekBar.OnSeekBarChangeListener{

	private AbstractMediaPlayer mediaPlayer;
	/**
	 * Replaced on each user interaction; the old timer is cancelled first, so only the newest
	 * countdown can hide the bar.
	 */
	private Timer opacityFader = null;
	private TimerTask opacityFaderTask;
	
	
	
	
	/**
	 * Static input read only in onCreate, so it must be set before this activity starts.
	 */
	public static AudioFileInfo fileInfo;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		// The overlay feature is requested before super.onCreate. It lets the action bar float
		// over the background, so hiding and showing the bar does not resize the layout.
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        
        
        // Loading actionbar menu for track slider
        ActionBar abar = getSupportActionBar();
        abar.setCustomView(R.layout.playback_panel);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayUseLogoEnabled(true);
        
        
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.playback_panel_ab_bkg));
            
        
        // Fullscreen (move up layout)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Must do before setContentView
        
        
        // Cache View for custom 'Seek Bar'
        View abarCustomView = abar.getCustomView();
        elapsedTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_ElapsedTimeTV);
        totalTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_TotalTimeTV);
        sliderSB = (SeekBar) abarCustomView.findViewById(R.id.playbackPanel_TrackBar);
        sliderSB.setOnSeekBarChangeListener(this);
    	// Called directly so the bar is shown and its hide timer is armed from the start.
    	onUserInteraction();
    	
    	
        // Displaying Playback background, because everything is ready
        setContentView(R.layout.no_lyrics_panel);
        
        
        // Starting MediaPlayer
        try {
			// If opening fails, the dialog finishes the activity when OK is pressed, and the
			// return skips the background setup. mediaPlayer then stays null, which onPause and
			// onDestroy check for.
			mediaPlayer = new RealMediaPlayer(this, fileInfo.getFile(null));
		}catch(Exception e){
			alertBoxForExit(getResources().getString(R.string.alert_MediaPlayerFailedStarting_Title), getResources().getString(R.string.alert_MediaPlayerFailedStarting_Desc)+e.getLocalizedMessage());
			return;
		}
        
        findViewById(R.id.startActionModeBtn).setVisibility(View.INVISIBLE);
        
        // The background job started here is stopped in onDestroy through
        // ensureBackgroundJobClosing on the same root view.
        BackgroundFactory.setBackgroundByDescriptor(OptionsFragment.playbackBackgroundDescriptor, findViewById(R.id.playback_root_view),
        		10000L, 1000);
        
	}
	
	
	
	
	private Drawable playDraw, pauseDraw;
	private MenuItem playPauseBtn;
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		playDraw = getResources().getDrawable(R.drawable.ic_media_play);
		pauseDraw = getResources().getDrawable(R.drawable.ic_media_pause);
		// The item gets no explicit id, so onOptionsItemSelected compares against whatever id it
		// was given here.
		playPauseBtn = menu.add("Play/Pause").setIcon(playDraw);
		
		playPauseBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}

	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) { // If User click the logo to go back...
			onBackButtonPressed();
		} else if (id == playPauseBtn.getItemId()) { // Play/Pause
			onPlayButtonClicked();
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	
	
	private TextView elapsedTimeTV, totalTimeTV;
	private SeekBar sliderSB;
	/**
	 * True while a progress update is waiting on the UI thread. setTimeProgress sets it and the
	 * queued runnable clears it.
	 */
	private boolean UIOverloadingToken = false;
	
	
	@Override
	public void onUserInteraction(){
		// this user interaction can also arise from touching the SeekBar, it doesn't matter
		
		if(opacityFader != null) opacityFader.cancel();
		// The task runs on the Timer's own thread, so hiding the bar is posted back to the UI
		// thread.
		opacityFader = new Timer();
		opacityFaderTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().hide();
					}
				});
			}
		};
		opacityFader.schedule(opacityFaderTask, 3000);
		getSupportActionBar().show();
	}
	
	
	public void onPause() { 
		super.onPause(); 
		// Pauses without releasing the player, and onResume does not restart playback.
		if (mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
	}
	
	
	public void onResume() { 
		super.onResume();
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancels the hide timer so it cannot reach the bar after destruction, then releases the
		// player.
		if(opacityFader != null) opacityFader.cancel();
		if(mediaPlayer != null) mediaPlayer.close();
	
		BackgroundFactory.ensureBackgroundJobClosing(findViewById(R.id.playback_root_view));
	}
	
	
	
	
	
	public void onBackButtonPressed(){
		finish();
	}
	
	
	public void onPlayButtonClicked(){
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
		else{
			mediaPlayer.play();
		}
	}
	
	
	
	
	
	public void setTimeProgress(final int ems, final int tms){ //EM = ElapsedMs, TM = TotalMs
		// While the user holds the seek bar, player updates are ignored, so the thumb is not
		// pulled back to the playing position.
		if(sliderSB.isPressed()) return;
		// The player reports on every poll: as in the lyrics players, at most one update is queued
		// at a time and the reports arriving meanwhile are dropped.
		if(UIOverloadingToken) return;
		UIOverloadingToken = true;

		runOnUiThread(new Runnable() {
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
	
	

	
	@Override
	public void onMediaProgressEvent(long elapsedMs, long totalMs) { // elapsed and total milliseconds values respectively
		// The int casts hold values up to about 24.8 days of milliseconds, which is ample for a
		// track length.
		int ems = (int)elapsedMs;
		int tms = (int)totalMs;
		setTimeProgress(ems,tms);
	}
	
	
	@Override
	public void onMediaStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(playPauseBtn != null) playPauseBtn.setIcon(pauseDraw);
			}
		});
	}
	
	
	@Override
	public void onMediaStop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseBtn.setIcon(playDraw);
			}
		});
	}
	
	
	@Override
	public void onMediaFinish() { // Activated when track has really finished (not stopped)
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseBtn.setIcon(playDraw);
				
				// With autoplay on, sets the static request flag to 1 and closes this screen;
				// otherwise the screen stays open showing the play icon.
				if(PlayPanelActivity.autoplayNextTrack){
					PlayPanelActivity.autoplayNextTrackRequested = 1;
					finish(); // Calling finish() from this thread to stop playing (performed onDestroy())
				}
			}
		});
	}

	
	
	
	private void alertBoxForExit(String title, String mymessage) {
       new AlertDialog.Builder(this).setMessage(mymessage)
       		.setTitle(title)
       		.setCancelable(false)
       		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int whichButton) {
           			finish();
           		}
       		})
       		.show();
    }

    
    
    
    /**
     * Formats as MM:SS, padding each field to two digits; minutes are not rolled into hours. For
     * example, 754000 ms gives 754 s, 12 min and 34 s, so "12:34", while 3725000 ms gives "62:05".
     */
    public static String msToTime(int ms){
    	int sec = ms / 1000;
    	int min = sec / 60;
    	String Min;
    	if(min < 10) Min = "0"+min;
    	else Min = ""+min;
    	sec %= 60;
    	String s;
    	if(sec < 10) s = "0"+sec;
    	else s = ""+sec;
    	return Min+":"+s;
    }
    
    
    
    
	/**
	 * The last position reported by the seek bar. It is applied only when the touch ends, so a
	 * drag seeks just once.
	 */
	private int newProgress;
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		newProgress = progress;
	}
	
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		newProgress = seekBar.getProgress();
	}
	
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is in milliseconds, because setTimeProgress sets the bar's maximum to the
		// track's total milliseconds.
		mediaPlayer.seek(newProgress);
	}
    
    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            
            // Looks up the custom panel views again and reattaches the listener, so later progress
            // updates go to the views now on screen.
            ActionBar abar = getSupportActionBar();
            View abarCustomView = abar.getCustomView();
            elapsedTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_ElapsedTimeTV);
            totalTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_TotalTimeTV);
            sliderSB = (SeekBar) abarCustomView.findViewById(R.id.playbackPanel_TrackBar);
            sliderSB.setOnSeekBarChangeListener(this);
    }
	
	
}
