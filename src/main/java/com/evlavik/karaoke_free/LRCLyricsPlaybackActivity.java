/*
 * Plays LRC lyrics for the file in the static fileInfo, timed either by real audio or by a silent
 * player that only counts time. Media player callbacks report elapsed time; each report is handed
 * to the UI thread, where it moves the seek bar and time labels and scrolls and recolours the
 * lyrics. Dragging the seek bar seeks the player and recolours the lyrics at release. The action
 * bar hides itself 3 seconds after the last user interaction unless the tool bar action mode is
 * open; that mode toggles music volume, lyrics visibility and the lyrics timing offset.
 */
package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundFactory;
import com.evlavik.karaoke_free.lyrics.lrc.LyricEvents;
import com.evlavik.karaoke_free.lyrics_scrollers.LRCLyricsScroller;
import com.evlavik.karaoke_free.lyrics_scrollers.LyricsColorator;
import com.evlavik.karaoke_free.lyrics_scrollers.LyricsColoratorFactory;
import com.evlavik.karaoke_free.mediaplayer.AbstractMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.NullMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own media player listener and seek bar listener, so player events and slider drags
 * both arrive here.
 */
public class LRCLyricsPlaybackActivity extends SherlockFragmentActivity implements AbstractMediaPlayer.MediaPlayerEventsListener, SeekBar.OnSeekBarChangeListener {

	// Data
	public static AudioFileInfo fileInfo=null;
	/**
	 * When false, a silent timer player is used even if the file has audio.
	 */
	public static boolean audioActive;

	// Events 
	private Timer opacityFader = null;
	/**
	 * Each user interaction replaces the timer and task, so only the latest 3-second countdown can
	 * hide the action bar.
	 */
	private TimerTask opacityFaderTask;
	/**
	 * While true, the countdown leaves the action bar visible so the open tool bar stays usable.
	 */
	private boolean inActionMode = false;
	private ActionMode openedActionMode = null;
	/**
	 * Set when a progress update is queued on the UI thread and cleared after it runs; progress
	 * events arriving in between are dropped instead of piling up.
	 */
	private boolean UIOverloadingToken = false;
	
	// UI 
	private TextView elapsedTimeTV;
	private TextView totalTimeTV;
	private SeekBar sliderSB;
	private MenuItem playPauseBtn;
	private Drawable playDraw;
	private Drawable pauseDraw;
	private LinearLayout lyricsContainer;
	private LRCLyricsScroller lyricsScroller;
	
	// Media
	private AbstractMediaPlayer mediaPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // Action bar overlay feature
	    requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	
		// Setting the SherlockActionBar
        ActionBar abar = getSupportActionBar();
        abar.setCustomView(R.layout.playback_panel);
        abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setDisplayUseLogoEnabled(true);
		this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.playback_panel_ab_bkg));
		// Set full screen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    /* INITIALIZING THE UI PORTION - ActionBar SCREEN */
	    View abarCustomView = abar.getCustomView();
	    // Setting the time widgets. We use external custom TextViews so that we have single GUI button code.
	    this.elapsedTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_ElapsedTimeTV);
	    this.totalTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_TotalTimeTV);
	    this.sliderSB = (SeekBar) abarCustomView.findViewById(R.id.playbackPanel_TrackBar);
	    this.sliderSB.setOnSeekBarChangeListener(this);
		/* INITIALIZATION COMPLETE */
	    
	    // Fading Controls
		this.onUserInteraction();


		// Inflating the UI.
		setContentView(R.layout.txt_lyrics_panel);
		// The intro and outro lyric texts are set before the lyrics scroller is built from the
		// lyrics.
		LyricEvents.IntroductionText	= getString(R.string.MIDILyricsPlaybackActivity_IntroductionLyricString);
	    LyricEvents.ConclusionText		= getString(R.string.MIDILyricsPlaybackActivity_ConclusionLyricString);
		
	    
	    /* INITIALIZING THE MEDIA PLAYER */
 	   	// Note: fast throwing it here before allocating extra graphic structures.
		try
		{
 	   		// A null fileInfo throws a NullPointerException here, which the catch turns into the
 	   		// failure dialog. For a file without audio, e.g. a last lyric starting at 180000 ms,
 	   		// the silent player runs for 181000 ms.
 	   		if (fileInfo.hasAudio() && audioActive)
	    	{
				mediaPlayer = new RealMediaPlayer(this, fileInfo.getFile(null));
	    	}
 	   		else	// If Audio is disabled we reach here.
 	   		{
 	   			// Without audio a timer runs until 1 second after the last lyric.
 	   			LyricEvents.LyricEvent le = fileInfo.getLRCLyrics().getLyricsSet().last();
 	   			mediaPlayer = new NullMediaPlayer(this, le.getStarting()+1000L); 
 	   		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			alertBoxForExit(getResources().getString(R.string.alert_MediaPlayerFailedStarting_Title), getResources().getString(R.string.alert_MediaPlayerFailedStarting_Desc) + ex.getLocalizedMessage());
			// Skips the remaining setup; the dialog can't be cancelled, so its OK button, which
			// finishes the activity, is the only way on.
			return;
		}
		
		
		// Initializing widgets
		this.lyricsContainer = ((LinearLayout) findViewById(R.id.mainLyricsLL));
		
		// Manual scrolling is blocked while the media is playing.
		((ScrollView) this.lyricsContainer.getParent()).setOnTouchListener(new View.OnTouchListener() {
			
			// Returning true while playing consumes the touch, so the lyrics can be scrolled by
			// hand only when paused or stopped.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// We return true to consume the event (and abort scrolling).
				return mediaPlayer.isPlaying();
			}
		});
		
		LyricsColorator coloratorA2A = LyricsColoratorFactory.getAToBColorator(OptionsFragment.lyricsHighlightedColor, OptionsFragment.lyricsUnHighlightedColor);		
		this.lyricsScroller = new LRCLyricsScroller(
			 	this.lyricsContainer,
			 	R.layout.scrollable_lyrics_tv,
			 	(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
			 	this.fileInfo.getLRCLyrics(),
			 	coloratorA2A
		 );
		
		// Starts a background job on the root view; onDestroy closes it through
		// ensureBackgroundJobClosing.
		BackgroundFactory.setBackgroundByDescriptor(
				OptionsFragment.playbackBackgroundDescriptor, 
				findViewById(R.id.playback_root_view),
				10000L,
				1000
		);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		playDraw = getResources().getDrawable(R.drawable.ic_media_play);
		pauseDraw = getResources().getDrawable(R.drawable.ic_media_pause);
		// The icon starts as play; the start, stop and finish callbacks swap it between play and
		// pause.
		playPauseBtn = menu.add("Play/Pause").setIcon(playDraw);
		playPauseBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The up arrow simply finishes the activity.
		if ( itemId == android.R.id.home ) {
			this.onBackButtonPressed();
		}
		else if ( itemId == playPauseBtn.getItemId() ) {
			this.onPlayButtonClicked();
		}
		
		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onUserInteraction()
	{
		// Cancelling the old timer stops its pending hide, so repeated interactions keep the bar
		// shown.
		if (opacityFader != null)
			opacityFader.cancel();
		
		opacityFader = new Timer();
		opacityFaderTask = new TimerTask() {
			@Override
			public void run() {
				LRCLyricsPlaybackActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread because action bar views can only be changed
						// there.
						if (!inActionMode)
							getSupportActionBar().hide();
					}
				});
			}
		};
		opacityFader.schedule(opacityFaderTask, 3000);
		getSupportActionBar().show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stopping the mediaplayer
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (opacityFader != null)
			opacityFader.cancel();
		if (mediaPlayer != null)
			mediaPlayer.close();
		
		// Uses the same root view passed to setBackgroundByDescriptor in onCreate.
		BackgroundFactory.ensureBackgroundJobClosing(findViewById(R.id.playback_root_view));
	}

	
	public void onBackButtonPressed()
	{
		finish();
	}
	
	public void onPlayButtonClicked()
	{
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
		else
			mediaPlayer.play();
	}

	/**
	 * Takes elapsed and total times in milliseconds; returns early while the slider is pressed so
	 * updates don't move the thumb under the user's finger.
	 */
	public void setTimeProgress(final int ems, final int tms)
	{
		// Not running if touching the slider.
		if (sliderSB.isPressed()) return;
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The maximum is set before the progress so the new position is not clamped to an
				// older, smaller maximum.
				sliderSB.setMax(tms);
				sliderSB.setProgress(ems);
				elapsedTimeTV.setText(msToTime(ems));
				totalTimeTV.setText(msToTime(tms));
			}
		});
	}
	
	@Override
	public void onMediaProgressEvent(long ems, long tms)
	{
		// ems = elapsed milliseconds; tms = Total track milliseconds
		final int _ems = (int) ems;
		final int _tms = (int) tms;
		
		// Only one update waits on the UI thread at a time; later events skip until it has run.
		if (!this.UIOverloadingToken)
		{
			this.UIOverloadingToken = true; 
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 1. elapsed and total track time
					setTimeProgress(_ems, _tms);
					
					// 2. Scrolling lyrics
					if (lyricsScroller != null)
						lyricsScroller.executeScroll(_ems);
						
					// Cleared only after both the slider and the scroller are updated, reopening
					// the gate for the next event.
					UIOverloadingToken = false;
				};
			});
		}
	}
	
	@Override
	public void onMediaStart()
	{
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Changing the PlayButtonSign
				if (playPauseBtn != null)
					playPauseBtn.setIcon(pauseDraw);
			}
		});
	}

	@Override
	public void onMediaStop()
	{
		this.runOnUiThread(new Runnable() {
			public void run() { playPauseBtn.setIcon(playDraw); }
		});
	}

	@Override
	public void onMediaFinish()
	{
		this.runOnUiThread(new Runnable() {
			public void run() {
				playPauseBtn.setIcon(playDraw);
				// We test whether the caller wants next track after this one in the queue.
			     if (PlayPanelActivity.autoplayNextTrack)
			     {
			    	 PlayPanelActivity.autoplayNextTrackRequested = 1;
			    	 finish();
			     }
			}
		});
	}

	/**
	 * The dialog can't be cancelled, so OK, which finishes the activity, is the only way out.
	 */
	private void alertBoxForExit(String title, String mymessage)
	{
		// Creating an alert-box for displaying a message
		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title).setCancelable(false)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).show();
	}

	/**
	 * Formats milliseconds as zero-padded minutes and seconds, e.g. 125000 gives 125 s, 2 min, and
	 * "02:05". Minutes are not wrapped into hours, so 3725000 gives "62:05".
	 */
	public static String msToTime(int ms)
	{
		int sec = ms / 1000;
		int min = sec/60;
		String Min;
		if (min < 10) 
			Min = "0"+min; 
		else	
			Min = (new Integer(min)).toString();

		sec=sec%60;
		String Sec;
		if (sec < 10)
			Sec = "0" + sec; 
		else 
			Sec = (new Integer(sec)).toString();  

		return Min + ":" + Sec;
	}

	
	/**
	 * Toggles the tool bar: a second call finishes the open action mode, the first builds a
	 * callback and starts one.
	 */
	public void openToolBarActionMode(@SuppressWarnings("unused") final View view) 
	{
		if ( this.inActionMode ) { // Editing is over.
			if (this.openedActionMode != null) this.openedActionMode.finish();
			this.inActionMode = false;
		} else { // Displaying the Action Overlay.
			PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback par = new PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback() {
				// One toast is kept per action mode session so repeated offset taps update it
				// instead of stacking toasts.
				private Toast showOffsetToast = null;
				
				@Override
				public void toolBarActionModeStarted() {
					// Keeps the action bar from auto-hiding while the tool bar is open.
					inActionMode = true;
				}
				
				@Override
				public void toolBarActionModeFinished() {
					inActionMode = false;
				}

				@Override
				public void toggleMusic(boolean music) {
					// Music is muted by volume 0, not paused, so lyrics timing keeps running.
					mediaPlayer.setVolume(music ?100: 0);
				}

				@Override
				public void toggleLyrics(boolean lyrics) {
					// INVISIBLE keeps the lyrics' space in the layout, so scrolling positions stay
					// valid.
					lyricsContainer.setVisibility(lyrics? View.VISIBLE: View.INVISIBLE);
				}
				
				@Override
				public void offsetPlusClicked() {
					// Each tap shifts the lyrics 500 ms. Non-negative values get a plus sign, e.g.
					// 500 shows "Offset: +500", 0 shows "Offset: +0" and -500 shows "Offset:
					// -500".
					lyricsScroller.setOffsetMs(lyricsScroller.getOffsetMs()+500);
					int offset = lyricsScroller.getOffsetMs();
					CharSequence text = "Offset: "+ (offset < 0? offset: "+" + offset);
					if (this.showOffsetToast != null)
					{						
						// If toast already exists, writing the new message differently.
						this.showOffsetToast.setText(text);
						this.showOffsetToast.show();
					}
					else {
						this.showOffsetToast = Toast.makeText(LRCLyricsPlaybackActivity.this, text, Toast.LENGTH_SHORT);
						this.showOffsetToast.show();
					}
				}
				
				@Override
				public void offsetMinusClicked() {
					// Same as offsetPlusClicked but 500 ms earlier.
					lyricsScroller.setOffsetMs(lyricsScroller.getOffsetMs()-500);
					int offset = lyricsScroller.getOffsetMs();
					CharSequence text = "Offset: "+ (offset < 0? offset: "+" + offset);
					if (this.showOffsetToast != null)
					{						
						// If toast already exists, writing the new message differently.
						this.showOffsetToast.setText(text);
						this.showOffsetToast.show();
					}
					else {
						this.showOffsetToast = Toast.makeText(LRCLyricsPlaybackActivity.this, text, Toast.LENGTH_SHORT);
						this.showOffsetToast.show();
					}
				}
			};

			// The current lyrics visibility is passed so the tool bar starts with the matching
			// toggle state.
			this.openedActionMode = this.startActionMode(
					new PlaybackToolBarActionMode(
						this,
						LRCLyricsPlaybackActivity.fileInfo,
						par,
						this.mediaPlayer,
						lyricsContainer.getVisibility() == View.VISIBLE
					)
			);	
		}
	}

	
	/* *****************************************
	 * END OF ACTION TOOL BAR ACTION MODE CODE
	 * ---------------------------------------*/
	
	
	/* **************************************
	 * SEEK BAR CODE HANDLERS
	 * **************************************/
	
	private int newProgress;
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Records every change, from the user or from setTimeProgress; only the value at release
		// is used.
		this.newProgress = progress;		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Seeded with the current position so a press without any movement seeks to where the
		// thumb already is.
		this.newProgress = seekBar.getProgress();
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking happens only on release, and all lyrics are recoloured because the new position
		// may be before or after the old one.
		this.mediaPlayer.seek(this.newProgress);
		this.lyricsScroller.recolorateAll(this.newProgress);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The views are looked up again and the new container is handed to the scroller before
        // relayout, so later updates reach the views now shown.
        super.onConfigurationChanged(newConfig);
        
        // Re-layouting scrollview
        this.lyricsContainer = ((LinearLayout) findViewById(R.id.mainLyricsLL));
        this.lyricsScroller.setLyricsContainerLL(this.lyricsContainer);
        this.lyricsScroller.invalidateLayout();
        
		View abarCustomView = getSupportActionBar().getCustomView();
        // Setting the time widgets. We use external custom TextViews so that we have single GUI button code.
        this.elapsedTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_ElapsedTimeTV);
        this.totalTimeTV = (TextView) abarCustomView.findViewById(R.id.playbackPanel_TotalTimeTV);
        this.sliderSB = (SeekBar) abarCustomView.findViewById(R.id.playbackPanel_TrackBar);
        
		/* INITIALIZATION COMPLETE */
	    this.sliderSB.setOnSeekBarChangeListener(this);
    }

}
