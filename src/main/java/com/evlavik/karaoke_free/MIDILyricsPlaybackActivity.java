/*
 * Runs the full-screen karaoke playback screen for the file held in the static fileInfo: it picks
 * a media player, builds a lyrics scroller and wires a seek bar and time labels into an action bar
 * that overlays the content. With audio present and enabled, a RealMediaPlayer either starts on
 * the original file at once or waits empty until a converted file arrives through a callback;
 * lyric-only playback uses a NullMediaPlayer timed to the last lyric. The player reports progress,
 * start, stop and finish through the listener methods, which post to the UI thread to move the
 * slider, scroll lyrics and swap the play/pause icon. fileInfo and audioActive must be set before
 * the activity is created, and goingToMIDIOptions marks a trip to the options screen so playback
 * keeps running and edits are applied on resume.
 */
package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.evlavik.karaoke_free.lyrics.midi.LyricEvents;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;
import com.evlavik.karaoke_free.lyrics_scrollers.LyricsColorator;
import com.evlavik.karaoke_free.lyrics_scrollers.LyricsColoratorFactory;
import com.evlavik.karaoke_free.lyrics_scrollers.MIDILyricsScroller;
import com.evlavik.karaoke_free.mediaplayer.AbstractMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.NullMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;
import com.evlavik.karaoke_free.midioptions.ChannelsSwitcherPanel;
import com.evlavik.karaoke_free.midioptions.MIDIOptionsActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MIDILyricsPlaybackActivity extends SherlockFragmentActivity implements AbstractMediaPlayer.MediaPlayerEventsListener, SeekBar.OnSeekBarChangeListener, KarParser.MIDIFileCreationProgressListener {
	
	/**
	 * Read in onCreate with no null check, so the caller must set it before starting the activity;
	 * it is also handed to MIDIOptionsActivity and to the toolbar action mode.
	 */
	public static AudioFileInfo fileInfo;
	/**
	 * When false, a file with lyrics falls back to silent lyric timing, and a file without lyrics
	 * ends at the exit dialog.
	 */
	public static boolean audioActive;

	private AbstractMediaPlayer mediaPlayer;
	private TextView elapsedTimeTV, totalTimeTV;
	private SeekBar sliderSB;
	private MIDILyricsScroller lyricsScroller = null;
	private LinearLayout lyricsContainer = null;
	/**
	 * Set by openMIDIOptions; while true, onPause leaves playback running and progress goes to the
	 * channels panel; onResume applies the option changes and then clears it.
	 */
	private boolean goingToMIDIOptions = false; 
	private Drawable playDraw, pauseDraw;
	private MenuItem playPauseBtn;
	/**
	 * Path returned by getFile; compared case-insensitively with the original file's path to
	 * decide whether the player can start on it immediately.
	 */
	private String fileToPlay = null;
	
	/**
	 * Replaced on every user interaction, so only the most recent 3 s hide countdown is live;
	 * cancelled in onDestroy.
	 */
	private Timer opacityFader = null;
	private TimerTask opacityFaderTask;
	
	/**
	 * While true, the inactivity timer leaves the action bar visible; kept in step by the action
	 * mode callbacks.
	 */
	private boolean inActionMode = false;
	private ActionMode openedActionMode = null;
	
	/**
	 * Set when a progress update is posted and cleared once it has run, so progress events
	 * arriving in between are dropped instead of piling up on the UI thread.
	 */
	private boolean UIOverloadingToken = false;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Window features must be requested before content is set, hence before super.onCreate;
		// overlay mode lets the bar float above the lyrics rather than pushing them down.
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY); //Action bar overlaying the content
		super.onCreate(savedInstanceState);
		
		ActionBar abar = getSupportActionBar();
        abar.setCustomView(R.layout.playback_panel);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.playback_panel_ab_bkg));
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN ); //Full screen
		
		View abarCustomView = abar.getCustomView();
		elapsedTimeTV = (TextView)abarCustomView.findViewById( R.id.playbackPanel_ElapsedTimeTV );
		totalTimeTV = (TextView)abarCustomView.findViewById( R.id.playbackPanel_TotalTimeTV );
		sliderSB = (SeekBar)abarCustomView.findViewById( R.id.playbackPanel_TrackBar );
		sliderSB.setOnSeekBarChangeListener( this );
		
		// Shows the bar and starts the first auto-hide countdown.
		onUserInteraction();
		
		// A file with lyrics can play without audio; the no-lyrics branch below requires audio.
		if (fileInfo.hasLyrics()) {
			setContentView( R.layout.txt_lyrics_panel );
			
			//Set globals
			LyricEvents.IntroductionText = getString( R.string.MIDILyricsPlaybackActivity_IntroductionLyricString );
			LyricEvents.ConclusionText = getString( R.string.MIDILyricsPlaybackActivity_ConclusionLyricString );
			
			try {
				//Set media content
				if (fileInfo.hasAudio() && audioActive) {
					// The callback only swaps the player's file when conversion produced a new
					// file. If getFile returned the original path, the player already started with
					// it. It runs on the UI thread, so after this onCreate has set fileToPlay and
					// mediaPlayer.
					fileToPlay = fileInfo.getFile( new KarParser.MIDIFileCreationProgressListener() { //Get inlined-audio midi file (if audio available)
						public void OnMIDIFileCreationComplete( final boolean result ) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (result
											&& mediaPlayer instanceof RealMediaPlayer
											&& fileToPlay != null
											&& fileToPlay.equalsIgnoreCase( fileInfo.getOriginalFile().getAbsolutePath()) == false
												) {
										((RealMediaPlayer)mediaPlayer).startMediaPlayerThread( fileToPlay ); //Now change player's file (for audio)
									}
								}
							});
						}
						public void OnMIDIFileCreationProgress(int percent) {} //Don't care
					});
					// Example: if getFile returns "/sd/Song.MID" and the original is
					// "/sd/song.mid", they match ignoring case and playback starts at once; any
					// other path means a conversion is pending, so the player starts empty and the
					// callback above starts it on the converted file.
					if (fileToPlay.equalsIgnoreCase( fileInfo.getOriginalFile().getAbsolutePath() ) ) { //'Instant' case of already-good .mid file
						mediaPlayer = new RealMediaPlayer( this, fileToPlay ).isMidiWithLyrics(); //Play 'for real'
					}
					else {
						mediaPlayer = new RealMediaPlayer( this ).isMidiWithLyrics(); //*Not* already-good .mid file: Preload simple midi (without audio) until something better arrives
						Toast.makeText( this, R.string.MIDIOptions_MIDIFileCreation_WaitMsg, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Silent timing lasts until one second after the last lyric starts, e.g. a
					// last lyric at 183500 ms gives a 184500 ms run, so the final line still gets
					// time on screen; any failure here lands in the catch below.
					LyricEvents.LyricEvent last = fileInfo.getMidiLyrics().getLyricsSet().last();
					mediaPlayer = new NullMediaPlayer( this, last.getStarting() + 1000L); //Plain-out karaoke... play the notes and the pauses
				}
			}
			catch (Exception e) {
				// The dialog cannot be cancelled and its OK finishes the activity; the return
				// skips the scroller setup, so lyricsScroller stays null and later code checks for
				// that.
				alertBoxForExit(getResources().getString(R.string.alert_MediaPlayerFailedStarting_Title), getResources().getString(R.string.alert_MediaPlayerFailedStarting_Desc) + e.getLocalizedMessage());
				return;
			}

			lyricsContainer = (LinearLayout)findViewById( R.id.mainLyricsLL );
			ScrollView scrollView = (ScrollView)lyricsContainer.getParent();
			// Consuming touches while playing stops the user from scrolling against the automatic
			// scroll; once paused, the lyrics can be browsed by hand.
			scrollView.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (mediaPlayer.isPlaying() == true) {
						return true; //Consume event
					}
					else { //Scrolling is allowed
						return false;
					}
				}
			});
			
			// Colors come from OptionsFragment's static settings at creation time; onResume may
			// change them later through verifyChanges.
			LyricsColorator colorator = LyricsColoratorFactory.getAToBColorator( OptionsFragment.lyricsHighlightedColor, OptionsFragment.lyricsUnHighlightedColor );
			
			lyricsScroller = new MIDILyricsScroller(
					lyricsContainer,
					R.layout.scrollable_lyrics_tv,
					(LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE ),
					fileInfo.getMidiLyrics(),
					colorator
					);
			// Runs only when no charset has been saved for this file name; the whole lyric text is
			// decoded with the parser's default charset, and a U+FFFD replacement character
			// suggests wrongly decoded bytes, so the user is asked to pick an encoding.
			if (MIDIOptionsActivity.hasMIDICharsetNameValue( MIDIOptionsActivity.getMIDIOptionsFile( this ), fileInfo.getFileName() ) == false) { //Not yet set -> do a visual charset check
				KarParser kp = fileInfo.getKarParser();
				String allLyricsText = kp.getCompletePreviewString( kp.getDefaultCharset() );
				if (allLyricsText.contains("\uFFFD") ) { //Heuristics
					//Seems some unwanted characters have been substituted... Ask user!
					DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Set before opening the options screen so it shows the lyrics tab
							// first.
							MIDIOptionsActivity.requestShowLyricsFirst = true;
							openMIDIOptions( null );
						}
					};
					Utils.showAlertDialog( this, getString(R.string.MIDIOptions_LyricsTab_SelectEncodingDialog), selectListener );
				}
			}
		} //hasLyrics

		else { //No lyrics: switch to the no-lyrics layout
			// Without lyrics there is nothing to show without sound, so missing or disabled audio
			// is thrown as an error and reported by the same exit dialog.
			setContentView( R.layout.no_lyrics_panel );
			try {
				//Set media content
				if (fileInfo.hasAudio() && audioActive) {
					fileToPlay = fileInfo.getFile( new KarParser.MIDIFileCreationProgressListener() { //Get inlined-audio midi file (if audio available)
						// Same check as the lyrics branch, but called directly on whichever thread
						// delivers the callback rather than posted to the UI thread.
						public void OnMIDIFileCreationComplete( boolean result ) {
							if (result
									&& mediaPlayer instanceof RealMediaPlayer
									&& fileToPlay != null
									&& fileToPlay.equalsIgnoreCase( fileInfo.getOriginalFile().getAbsolutePath()) == false
										) {
								((RealMediaPlayer)mediaPlayer).startMediaPlayerThread( fileToPlay ); //Now change player's file (for audio)
							}
						}
						public void OnMIDIFileCreationProgress(int percent) {} //Don't care
					});
					if (fileToPlay.equalsIgnoreCase( fileInfo.getOriginalFile().getAbsolutePath() ) ) { //'Instant' case of already-good .mid file
						mediaPlayer = new RealMediaPlayer( this, fileToPlay ).isMidiWithLyrics(); //Play 'for real'
					}
					else {
						mediaPlayer = new RealMediaPlayer( this ).isMidiWithLyrics(); //*Not* already-good .mid file: Preload simple midi (without audio) until something better arrives
						Toast.makeText( this, R.string.MIDIOptions_MIDIFileCreation_WaitMsg, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					throw new IllegalArgumentException( "No audio to play!" );
				}
			}
			catch (Exception e) {
				alertBoxForExit(getResources().getString(R.string.alert_MediaPlayerFailedStarting_Title), getResources().getString(R.string.alert_MediaPlayerFailedStarting_Desc) + e.getLocalizedMessage());
				return;
			}
		}
		
		// Reached only when a player was created; both early returns above skip it and the
		// background load.
		findViewById(R.id.MIDIOptionsShowBtn).setVisibility( View.VISIBLE );
		// Load background
		BackgroundFactory.setBackgroundByDescriptor( OptionsFragment.playbackBackgroundDescriptor, findViewById(R.id.playback_root_view), 10000L, 1000 );
	}

	/**
	 * Caches both icons for the media callbacks; playPauseBtn stays null until this runs, which is
	 * why onMediaStart checks it.
	 */
	@Override //Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		playDraw = getResources().getDrawable( R.drawable.ic_media_play );
		pauseDraw = getResources().getDrawable( R.drawable.ic_media_pause );
		playPauseBtn = menu.add( "Play/Pause" ).setIcon( playDraw );
		playPauseBtn.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home simply finishes; onDestroy then cancels the timer and closes the player.
		if (id == android.R.id.home) {
			onBackButtonPressed();
		}
		else if (id == playPauseBtn.getItemId() ) {
			onPlayButtonClicked();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The flag is set before startActivity so the onPause that follows keeps the music playing;
	 * the player is shared only when it is a RealMediaPlayer, otherwise null.
	 */
	public void openMIDIOptions( View dummy ) {
		goingToMIDIOptions = true;
		Intent midiOptions = new Intent( this, MIDIOptionsActivity.class );
		MIDIOptionsActivity.midiInfo = fileInfo;
		MIDIOptionsActivity.playingMediaPlayer = (mediaPlayer instanceof RealMediaPlayer) ? (RealMediaPlayer)mediaPlayer : null;
		startActivity( midiOptions );
	}
	
	public void openToolBarActionMode( View dummy ) {
		// A second tap closes the open toolbar; the callbacks below keep inActionMode right when
		// the mode is closed by other means.
		if (inActionMode) { //Discard eventual contextual toolbar
			if (openedActionMode != null) {
				openedActionMode.finish();
			}
			inActionMode = false;
		}
		else { //Open contextual toolbar
			PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback listener = new PlaybackToolBarActionMode.PlaybackToolBarActionModeCallback() {
				private Toast showOffsetToast = null;
				
				@Override
				public void toolBarActionModeStarted() {
					inActionMode = true;
				}
				@Override
				public void toolBarActionModeFinished() {
					inActionMode = false;
				}
				@Override
				public void toggleMusic(boolean enabled) {
					// Full volume or silence; there is no level in between.
					mediaPlayer.setVolume( (enabled == true) ? 100 : 0 );
				}
				@Override
				public void toggleLyrics(boolean enabled) {
					if (lyricsContainer != null) {
						lyricsContainer.setVisibility( (enabled == true) ? View.VISIBLE : View.INVISIBLE );
					}
				}
				@Override
				public void offsetPlusClicked() {
					if (lyricsScroller != null) {
						// Each tap shifts lyrics 500 ms later; from 0 one tap shows "Offset:
						// +500", while after two minus taps the value prints its own sign as
						// "Offset: -1000". One toast is reused so rapid taps update its text
						// instead of stacking new ones.
						lyricsScroller.setOffsetMs( lyricsScroller.getOffsetMs() + 500);
						int offMs = lyricsScroller.getOffsetMs();
						CharSequence c = "Offset: " + ((offMs < 0) ? offMs : ("+" + offMs));
						if (showOffsetToast != null) {
							showOffsetToast.setText(c);
							showOffsetToast.show();
						}
						else {
							showOffsetToast = Toast.makeText( MIDILyricsPlaybackActivity.this, c, Toast.LENGTH_SHORT );
							showOffsetToast.show();
						}
					}
				}
				@Override
				public void offsetMinusClicked() {
					if (lyricsScroller != null) {
						// Mirror of the plus button, 500 ms earlier per tap.
						lyricsScroller.setOffsetMs( lyricsScroller.getOffsetMs() - 500);
						int offMs = lyricsScroller.getOffsetMs();
						CharSequence c = "Offset: " + ((offMs < 0) ? offMs : ("+" + offMs));
						if (showOffsetToast != null) {
							showOffsetToast.setText(c);
							showOffsetToast.show();
						}
						else {
							showOffsetToast = Toast.makeText( MIDILyricsPlaybackActivity.this, c, Toast.LENGTH_SHORT );
							showOffsetToast.show();
						}
					}
				}
			};
			// The current lyrics visibility is passed in so the toolbar's lyrics toggle starts in
			// the matching state.
			openedActionMode = startActionMode( new PlaybackToolBarActionMode( this, fileInfo, listener, mediaPlayer, 
					lyricsContainer != null && lyricsContainer.getVisibility() == View.VISIBLE ) );
		}		
	}
	
	@Override
	public void onUserInteraction() { //Shows the ActionBar and hides it again after inactivity
		// Cancelling the old timer stops a stale countdown from hiding the bar soon after a fresh
		// interaction.
		if (opacityFader != null) {
			opacityFader.cancel();
		}
		opacityFader = new Timer();
		opacityFaderTask = new TimerTask() {
			public void run() {
				// Timer tasks run on a background thread, so hiding the bar is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (inActionMode == false) {
							getSupportActionBar().hide();
						}
					}
				});
			}
		};
		opacityFader.schedule( opacityFaderTask, 3000 ); //Hide after 3s inactivity
		getSupportActionBar().show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving for the options screen keeps the music going; any other pause of the activity
		// pauses playback.
		if (mediaPlayer != null && mediaPlayer.isPlaying() && goingToMIDIOptions == false) {
			mediaPlayer.pause();
		}
	}
	
	public final void reSynchAudioNLyrics() {
		// Seeks 100 ms back from the current time, e.g. 42000 ms goes to 41900 ms, forcing player
		// and lyrics to realign from one point.
		mediaPlayer.seek( mediaPlayer.getCurrentTime() - 100 );
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only after returning from options and only when lyrics exist: changes are applied first,
		// then every line is recolored for the current time even if paused, then playback is
		// resynced.
		if (goingToMIDIOptions && mediaPlayer != null && lyricsScroller != null) {
			MIDIOptionsActivity.verifyChanges( lyricsScroller ); //Eventually shift 'em to left/right, or change color, but first: Do it even if paused!
			lyricsScroller.recolorateAll( mediaPlayer.getCurrentTime() );
			reSynchAudioNLyrics();
		}
		
		// Cleared on every resume so later pauses behave normally.
		goingToMIDIOptions = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps it from posting a bar hide after the activity is gone.
		if (opacityFader != null) {
			opacityFader.cancel(); //Stop light-fading
		}
		if (mediaPlayer != null) {
			mediaPlayer.close(); //Stop playback
		}
		
		BackgroundFactory.ensureBackgroundJobClosing( findViewById(R.id.playback_root_view) );
	}

	public void onBackButtonPressed() {
		finish();
	}

	public void onPlayButtonClicked() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		else {
			mediaPlayer.play();
		}
	}

	public void setTimeProgress( final int ems, final int tms ) {
		// Skipped while the user holds the slider so a drag is not overwritten; max and progress
		// are both milliseconds, the same values formatted for the labels.
		if (sliderSB.isPressed() == false) {
			runOnUiThread( new Runnable() { //Purty important to make it run on UI thread
				public void run() {
					sliderSB.setMax( tms );
					sliderSB.setProgress( ems );
					elapsedTimeTV.setText( msToTime(ems) );
					totalTimeTV.setText( msToTime(tms) );
				}
			});
		}
	}

	@Override
	public void onMediaProgressEvent(final long ems, final long tms) {
		// Progress arrives from the player; during an options visit only the channels panel is
		// updated, and lyrics catch up in onResume.
		if (goingToMIDIOptions) { //Show ProgressBar on MIDI Channels switcher
			ChannelsSwitcherPanel chpanel = ChannelsSwitcherPanel.getSingletonInstance();
			if (chpanel != null) {
				chpanel.setMediaProgress( ems );
			}
		}
		else {
			if (UIOverloadingToken == false) { //Skip updates while the previous one is still pending
				UIOverloadingToken = true;
				runOnUiThread(new Runnable() { //Time consuming, needs GUI thread
					public void run() {
						setTimeProgress( (int)ems, (int)tms ); //Updates sliderSb and relevant Textviews on title
						if (lyricsScroller != null) {
							lyricsScroller.executeScroll( ems );
						}
						UIOverloadingToken = false;
					}
				});
			}
		}
	}

	@Override
	public void onMediaStart() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (playPauseBtn != null) {
					playPauseBtn.setIcon( pauseDraw );
				}
			}
		});
	}

	@Override
	public void onMediaStop() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Unlike onMediaStart, this uses playPauseBtn without a null check.
				playPauseBtn.setIcon( playDraw );
			}
		});
	}

	@Override
	public void onMediaFinish() {
		runOnUiThread(new Runnable() {
			public void run() {
				playPauseBtn.setIcon( playDraw );
				// The request flag is left in PlayPanelActivity's static field for that screen to
				// read after this one finishes.
				if (PlayPanelActivity.autoplayNextTrack) {
					PlayPanelActivity.autoplayNextTrackRequested = 1;
					finish();
				}
			}
		});
	}

	/**
	 * Used when playback cannot start; the only way out is OK, which finishes the activity.
	 */
	private void alertBoxForExit( String title, String mymessage ) {
		new AlertDialog.Builder(this)
		.setMessage(mymessage)
		.setTitle(title)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish(); //Exit (but GUI-friendly)
			}
		}
				)
				.show();
	}

	/**
	 * Example: 125400 ms gives 125 s, so 2 min and 5 s, printed as "02:05"; minutes never roll
	 * into hours, so 3725000 ms prints "62:05".
	 */
	public static String msToTime( int ms ) {
		int sec = ms / 1000;
		int min = sec / 60;
		String Min;
		if (min < 10) {
			Min = "0" + min;
		}
		else {
			Min = min + "";
		}
		sec = sec % 60;
		String Sec;
		if (sec < 10) {
			Sec = "0" + sec;
		}
		else {
			Sec = sec + "";
		}
		return Min + ":" + Sec;
	}
	
	/**
	 * Holds the latest slider position; the player is seeked only once, when the drag ends.
	 */
	private int newProgress;
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		newProgress = progress;
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
		newProgress = seekBar.getProgress();
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		// One seek on release, followed by recoloring every lyric line for the new position so
		// past and upcoming lines show the right colors at once.
		mediaPlayer.seek( newProgress );
		if (lyricsScroller != null) {
			lyricsScroller.recolorateAll( newProgress );
		}
	}
	
	@Override //Rebinds the views after a configuration change
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The container exists only in the lyrics layout; when found, the scroller is pointed at
		// it and told to lay out again, and the action bar views are looked up afresh and the
		// listener attached again.
		lyricsContainer = (LinearLayout)findViewById( R.id.mainLyricsLL );
		if (lyricsContainer != null) {
			lyricsScroller.setLyricsContainerLL( lyricsContainer );
			lyricsScroller.invalidateLayout();
		}
		View abarCustomView = getSupportActionBar().getCustomView();
		elapsedTimeTV = (TextView)abarCustomView.findViewById( R.id.playbackPanel_ElapsedTimeTV );
		totalTimeTV = (TextView)abarCustomView.findViewById( R.id.playbackPanel_TotalTimeTV );
		sliderSB = (SeekBar)abarCustomView.findViewById( R.id.playbackPanel_TrackBar );
		sliderSB.setOnSeekBarChangeListener( this );
		
		findViewById(R.id.MIDIOptionsShowBtn).setVisibility( View.VISIBLE );
	}

	@Override
	public void OnMIDIFileCreationComplete( boolean result ) {
		if (MIDIOptionsActivity.singleton != null) {
			MIDIOptionsActivity.singleton.MIDIFileCreated(result);
		}
	}

	@Override
	public void OnMIDIFileCreationProgress( int percent ) {
		if (MIDIOptionsActivity.singleton != null) {
			MIDIOptionsActivity.singleton.MIDIFileCreationProgress( percent );
		}
	}
}
