package com.evlavik.karaoke_free.midioptions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.AudioFileInfo;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.adapters.TabsAdapter;
import com.evlavik.karaoke_free.lyrics.midi.MidiTimedLyrics;
import com.evlavik.karaoke_free.lyrics.midi.parser.KarParser;
import com.evlavik.karaoke_free.lyrics_scrollers.MIDILyricsScroller;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This activity groups all options about MIDIs files and it is organized in 3 frames (tabs).
 */
public class MIDIOptionsActivity extends SherlockFragmentActivity implements KarParser.MIDIFileCreationProgressListener {
	// Defaults for midi settings stored in memory
	public final static int MIDI_PREFERENCES_CHANNELS_DEFAULT_VALUE = -1; // Set bit of every enabled channel--> 11111111111111111111111111111111
	public final static String MIDI_PREFERENCES_CHARSET_DEFAULT_VALUE = "US-ASCII";
	public final static int MIDI_PREFERENCES_TONE_DEFAULT_VALUE = 0;
	// Identifier for shared preferences file
	private static final String SHARED_PREFERENCES_FILE_NAME = "MIDIOptionsActivity";
	// KEYS PREFIX used to stored sharedpreferences
	private static final String MIDI_PREFERENCES_CHARSET_SETTING_PREFIX="midi_pref_charset_";
	/**
	 * Settings are stored per MIDI file under prefix + file name, so each file keeps its own
	 * charset, channels and tone.
	 */
	private static final String MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX="midi_pref_channels_";
	private static final String MIDI_PREFERENCES_TONE_SETTING_PREFIX="midi_pref_tone_";

	// Info about the midi file to edit, must be set before starting this activity
	public static AudioFileInfo midiInfo;
	// Player of the current opened midi file, switched to the recreated file when creation ends.
	public static RealMediaPlayer playingMediaPlayer;
	// Used to know if a midifile is still opened (to know if some fragments need a factory-reset due to a file change since last usage)
	private static String lastOpenedFileName=null;
	// Can be set before starting activity to request to show the lyrics tab as first tab to the user.
	public static boolean requestShowLyricsFirst=false;
	// Current running instance (null after onDestroy).
	public static MIDIOptionsActivity singleton=null;

	private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private String newFileToPlayAfterCreationConfirm=null;
    private Fragment callingFragment=null;

    /**
     * Returns the shared preferences file that contains all user's supplied options for any midifile
     */
    public static SharedPreferences getMIDIOptionsFile(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

	/**
	 * Gives the default charset when there is no preferences file or the file name is null or
	 * empty, and also when nothing was stored for the file.
	 */
	public static String getMIDICharsetName(SharedPreferences preferencesFile,String fileName) {
		String charsetName;

		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			charsetName=MIDI_PREFERENCES_CHARSET_DEFAULT_VALUE;
		else
			charsetName=preferencesFile.getString(MIDI_PREFERENCES_CHARSET_SETTING_PREFIX+fileName, MIDI_PREFERENCES_CHARSET_DEFAULT_VALUE);
		return charsetName;
	}
	/**
	 * False for a null preferences file or a null or empty name; otherwise true only if a charset
	 * was stored for this file.
	 */
	public static boolean hasMIDICharsetNameValue(SharedPreferences preferencesFile,String fileName) {
		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			return false;
		else {
			return (preferencesFile.contains(MIDI_PREFERENCES_CHARSET_SETTING_PREFIX+fileName));
		}
	}
	
	/**
	 * Gives the default mask (-1, every bit set, all channels enabled) when there is no
	 * preferences file or no file name, or nothing was stored.
	 */
	public static int getMIDIChannelsBitMask(SharedPreferences preferencesFile,String fileName) {
		int selChannelsBitMask;
		
		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			selChannelsBitMask=MIDI_PREFERENCES_CHANNELS_DEFAULT_VALUE;
		else
			selChannelsBitMask=preferencesFile.getInt(MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX+fileName, MIDI_PREFERENCES_CHANNELS_DEFAULT_VALUE);
		return selChannelsBitMask;
	}
	public static boolean hasMIDIChannelsBitMaskValue(SharedPreferences preferencesFile,String fileName) {
		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			return false;
		else {
			return (preferencesFile.contains(MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX+fileName));
		}
	}
	
	/**
	 * Gives the default tone 0 when there is no preferences file or no file name, or nothing was
	 * stored.
	 */
	public static int getMIDIToneValue(SharedPreferences preferencesFile,String fileName) {
		int selToneValue;
		
		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			selToneValue=MIDI_PREFERENCES_TONE_DEFAULT_VALUE;
		else
			selToneValue=preferencesFile.getInt(MIDI_PREFERENCES_TONE_SETTING_PREFIX+fileName, MIDI_PREFERENCES_TONE_DEFAULT_VALUE);
		return selToneValue;
	}
	public static boolean hasMIDIToneValue(SharedPreferences preferencesFile,String fileName) {
		if ((preferencesFile == null) || (fileName == null) || (fileName.length()==0))
			return false;
		else {
			return (preferencesFile.contains(MIDI_PREFERENCES_TONE_SETTING_PREFIX+fileName));
		}
	}

	/**
	 * Removes all stored midi preferences and delete associated keys, excepts any other non-midi-related stored setting on the same file.
	 */
	public static boolean removeAllMIDIStoredPreferences(SharedPreferences preferencesFile) {
		// preferencesFile must not be null here. Keys are gathered first and removed afterwards
		// through one editor, so only keys with the three MIDI prefixes go.
		Iterator<String> it=preferencesFile.getAll().keySet().iterator();
		ArrayList<String> keysToRemove=new ArrayList<String>();
		String nextVal;
		while (it.hasNext()) {
			nextVal=it.next();
			if  (
					nextVal.startsWith(MIDI_PREFERENCES_CHARSET_SETTING_PREFIX) ||
					nextVal.startsWith(MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX) ||
					nextVal.startsWith(MIDI_PREFERENCES_TONE_SETTING_PREFIX)
				)
				keysToRemove.add(nextVal);
		}
		it=keysToRemove.iterator();
		SharedPreferences.Editor spe=preferencesFile.edit();
		while (it.hasNext()) {
			spe.remove(it.next());
		}
		spe.commit();
		// Returns true whatever commit() reported.
		return true;		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so fragments restored during it can already reach this
    	// instance.
    	singleton=this;
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        setContentView(R.layout.midi_options_layout);
        

        final ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setSubtitle(R.string.MIDIOptions_DialogSubTitle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ActionBar.Tab tab1 = ab.newTab().setText(getString(R.string.MIDIOptions_ChannelsTab_TitleLbl));
        final ActionBar.Tab tab2 = ab.newTab().setText(getString(R.string.MIDIOptions_ToneTab_TitleLbl));
        final ActionBar.Tab tab3 = ab.newTab().setText(getString(R.string.MIDIOptions_LyricsTab_TitleLbl));

        mViewPager = (ViewPager)findViewById(R.id.mainMenuViewPager);
        mTabsAdapter = new TabsAdapter(this, ab, mViewPager);
        mTabsAdapter.addTab(tab1, ChannelsSwitcherPanel.class);
        mTabsAdapter.addTab(tab2, ToneChangerPanel.class);
        mTabsAdapter.addTab(tab3, LyricsEditPanel.class);
        
        // An explicit request wins over the restored tab, and it is cleared so it applies to one
        // creation only.
        if (requestShowLyricsFirst) {
        	// Index 2 is the lyrics tab, the third one added above.
        	ab.setSelectedNavigationItem(2); // Start to show lyrics tab as when request
        	requestShowLyricsFirst = false;
        } else if (savedInstanceState != null) {
	        // If "index" is missing, getInt gives 0, the channels tab.
	        ab.setSelectedNavigationItem(savedInstanceState.getInt("index"));
        }

        // Did we opened a different midifile ? Then reset the detected charset..
	    String smidiFName=midiInfo.getFileName();
	    // midiInfo must be set before start. lastOpenedFileName is static, so it survives
	    // recreation; the detected charset is dropped only when the file name changes.
	    if  ((lastOpenedFileName == null) || (!lastOpenedFileName.equals(smidiFName))) {
	        lastOpenedFileName=smidiFName;
	        LyricsEditPanel.detectedCharset=null;
	        LyricsEditPanel.choosedCharsetName=LyricsEditPanel.startCharsetName=midiInfo.getKarParser().getDefaultCharset();
	    }        
    }

	public static void verifyChanges(MIDILyricsScroller lyricsScroller) {
        // Lyrics are rebuilt only when both charsets are known and differ; the scroller then gets
        // a new MidiTimedLyrics from the reparsed parser.
        if ((LyricsEditPanel.startCharsetName != null) && (LyricsEditPanel.choosedCharsetName != null) && (!LyricsEditPanel.startCharsetName.equals(LyricsEditPanel.choosedCharsetName))) {
    		// We really changed the charset, then reset the lyrics and set the new charset value.
	        KarParser kp=midiInfo.getKarParser();
	        kp.recreateLyrics(LyricsEditPanel.choosedCharsetName);
	        LyricsEditPanel.startCharsetName=LyricsEditPanel.choosedCharsetName;
	        midiInfo.updateMidiTimedLyrics();
	        lyricsScroller.setNewMidiTimedLyricsObject(new MidiTimedLyrics(kp));
        }

	}
	        
    @Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.add(R.string.MIDIOptions_SaveSettingsBtn)
		.setIcon(R.drawable.ic_menu_save)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	Utils.showConfirmDialog(MIDIOptionsActivity.this, getString(R.string.MIDIOptions_SaveSettings_ConfirmDialogMsg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// User has confirmed to save settings , do it...
						final SharedPreferences sp=MIDIOptionsActivity.getMIDIOptionsFile(MIDIOptionsActivity.this);
						String fname=midiInfo.getFileName();
						SharedPreferences.Editor spe=sp.edit();
						// Values equal to the defaults are removed, not stored, so the getters
						// fall back to the defaults and the has* checks return false.
						if (MIDI_PREFERENCES_CHARSET_DEFAULT_VALUE.equals(LyricsEditPanel.choosedCharsetName)) {
							// Default value don't need to be stored, also remove it from settings...
							spe.remove(MIDI_PREFERENCES_CHARSET_SETTING_PREFIX+fname);
						} else spe.putString(MIDI_PREFERENCES_CHARSET_SETTING_PREFIX+fname,LyricsEditPanel.choosedCharsetName);
						
						if (ChannelsSwitcherPanel.choosedChannelBitMask == MIDI_PREFERENCES_CHANNELS_DEFAULT_VALUE) {
							// Default value don't need to be stored, also remove it from settings...
							spe.remove(MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX+fname);
						} else spe.putInt(MIDI_PREFERENCES_CHANNELS_SETTING_PREFIX+fname, ChannelsSwitcherPanel.choosedChannelBitMask);
						
						if (ToneChangerPanel.choosedToneValue == MIDI_PREFERENCES_TONE_DEFAULT_VALUE) {
							// Default value don't need to be stored, also remove it from settings...
							spe.remove(MIDI_PREFERENCES_TONE_SETTING_PREFIX+fname);
						} else spe.putInt(MIDI_PREFERENCES_TONE_SETTING_PREFIX+fname, ToneChangerPanel.choosedToneValue);

						// The confirmation toast appears only if commit() succeeded.
						if (spe.commit()) Toast.makeText(MIDIOptionsActivity.this, R.string.MIDIOptions_SaveSettings_SavedMsg, Toast.LENGTH_LONG).show();
					}
				});
            	return true;
            }
        })
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
       switch (item.getItemId()) {
         case android.R.id.home:
        	finish();
        	break;
         }
       // Home closes the activity but is still passed to super.
       return super.onOptionsItemSelected(item);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBar ab = getSupportActionBar();
        // Tab navigation is put back if it was lost, and the pager is looked up again and
        // reattached to the adapter and action bar.
        if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
        	ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        this.mViewPager = (ViewPager)findViewById(R.id.mainMenuViewPager);
        mTabsAdapter.setViewPager(this.mViewPager);
        this.mTabsAdapter.setActionBar(ab);
	}

    @Override
	protected void onDestroy() {
    	singleton=null;
		super.onDestroy();
	}
    
    /**
     * Called by "Tone" or "Channels" Fragment, this set the fragment that asks
     * for (re)creation of the current midi file.
     */
    public void setMIDIFileCreationRequester(Fragment f) {
    	// Remembered so MIDIFileCreated can tell only the requesting panel that creation has
    	// ended.
    	callingFragment=f;
    }

    /**
     * Used to set the path for the newly file to use for playing (after recreation).
     * When MIDIFileCreated() is called, the "newFileToPlayAfterCreationConfirm" value
     * will be checked and set to playingMediaPlayer.changePlayingFile(newFileToPlayAfterCreationConfirm).
     */
    public void setNewMIDIFileToPlayAfterCreationConfirm(String newFile) {
    	newFileToPlayAfterCreationConfirm=newFile;
    }

    /**
     * This method is called while recreating the current midifile due to some user-settings changed (tone or channels).
     * It simply shows the progress bar.
     */
    public void MIDIFileCreationProgress(final int percent) {
        // Progress may arrive off the UI thread, so the update is posted to it.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSupportProgressBarVisibility(true);
				// The window progress runs from 0 to 10000, so percent (0..100) is scaled by 100:
				// 50 becomes 5000.
				setSupportProgress(percent*100);
			}});
    }
    
    /**
     * This method is called after ending recreating the current midi file due to some user-settings changed (tone or channels).
     */
    public void MIDIFileCreated(final boolean success) {
	    runOnUiThread(new Runnable() {
	       
	        @Override
	        public void run() {
	            setSupportProgress(Window.PROGRESS_END);
	            if (callingFragment != null) {
	            	// The panel is told only if it is still alive; its singleton is null after
	            	// onDestroy.
	            	if ((callingFragment instanceof ChannelsSwitcherPanel) && (ChannelsSwitcherPanel.getSingletonInstance() != null)) ChannelsSwitcherPanel.getSingletonInstance().advideMIDIPreparingComplete();
	            	else if ((callingFragment instanceof ToneChangerPanel) && (ToneChangerPanel.getSingletonInstance() != null)) ToneChangerPanel.getSingletonInstance().advideMIDIPreparingComplete();
	            }
	            // On failure the new file is dropped, so playback goes back to midiInfo's file
	            // below.
	            if (!success) {
	            	Toast.makeText(MIDIOptionsActivity.this, R.string.MIDIOptions_MIDIFileCreation_ErrorMsg, Toast.LENGTH_LONG).show();
	            	newFileToPlayAfterCreationConfirm=null;
	            }
	            // An empty path counts as no new file.
	            if ((newFileToPlayAfterCreationConfirm!=null) && (newFileToPlayAfterCreationConfirm.length()>0)) {
	                if (playingMediaPlayer != null) playingMediaPlayer.changePlayingFile(newFileToPlayAfterCreationConfirm);
	            } else {
		            if (playingMediaPlayer != null) playingMediaPlayer.changePlayingFile(midiInfo.getOriginalFile().getAbsolutePath());
	            }
	        }
	    });
    }

	/**
	 * Listener callbacks from KarParser are passed on to the methods above.
	 */
	@Override
	public void OnMIDIFileCreationProgress(final int percent) {
		MIDIFileCreationProgress(percent);
	}

	@Override
	public void OnMIDIFileCreationComplete(final boolean success) {
		MIDIFileCreated(success);
	}

}
