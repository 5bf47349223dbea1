package com.evlavik.karaoke_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.karaoke_free.listener.FontChooserPreferenceListener;
import com.evlavik.karaoke_free.listener.NotifiableListener;
import com.evlavik.karaoke_free.listener.OnPreferenceValueChangedListener;
import com.evlavik.karaoke_free.listener.SeekBarPreferenceListener;
import com.evlavik.karaoke_free.listener.SpinnerPreferenceListener;
import com.evlavik.karaoke_free.listener.SwitchBoxPreferenceListener;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundChooserPreferenceListener;
import com.evlavik.karaoke_free.listener.background_chooser.BackgroundDescriptor;
import com.evlavik.karaoke_free.listener.folder_selection.FolderSelectionPreferenceListener;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * This fragment builds the options screen in code and mirrors the stored preferences into static
 * fields. It registers itself as the change listener, so each edit updates the matching static
 * field at once.
 */
public class OptionsFragment extends Fragment implements OnPreferenceValueChangedListener {
	
	private int currentId;
	
	//Preferences storage
	public SharedPreferences preferences;
	/**
	 * These are the listeners that wait for an activity result. They are matched by row id in
	 * onActivityResult.
	 */
	private ArrayList<NotifiableListener> notifiableListeners = new ArrayList<NotifiableListener>(); 

	//Preferences values (all static)

	/**
	 * Time between the note highlighting and the effective music playback
	 */
	public static int playDelay;
	
	/**
	*  Whether or not the app should search automatically on the web for lyrics.
	*/
	public static boolean autoWebSearchForLyrics;
	
	/**
	 * Defines the foreground color for the highlighted lyrics
	 */
	public static int lyricsHighlightedColor;
	
	/**
	 * Defines the foreground color for the unhighlighted lyrics
	 */
	public static int lyricsUnHighlightedColor;
	
	/**
	 * Defines the font scale size for the lyrics
	 */
	public static int lyricsTextSizeScale;
	
	/**
	 * Defines what to show in the background here
	 */
	public static BackgroundDescriptor playbackBackgroundDescriptor;
	
	/**
	* Layer that will downscale the background luminance to improve contrast between lyrics and background. Default value on.
	*/
	public static boolean protectiveLayerForLyrics;
	
	public static int autoplayMode;
	/**
	 * These are the values stored under PREFERENCES_KEY_AUTOPLAY_MODE. The default, 1, is
	 * AUTOPLAY_NEXT_TRACK_ONLY_PLAYLISTS.
	 */
	public static final int AUTOPLAY_NEXT_TRACK_NEVER=0;
	public static final int AUTOPLAY_NEXT_TRACK_ONLY_PLAYLISTS=1;
	public static final int AUTOPLAY_NEXT_TRACK_ONLY_KARAOKE_ARCHIVE_FILES=2;
	public static final int AUTOPLAY_NEXT_TRACK_ALWAYS=3;
	
	//Preference keys
	
	public static final String PREFERENCES_KEY_CURRENT_VERSION					="pref_CurrentVersion";
	public static final String PREFERENCES_KEY_ARCHIVE_FOLDER_NAME				="pref_ArchiveFolderName";
	@Deprecated
	public static final String PREFERENCES_KEY_USE_ONLY_ARCHIVE_FOLDER			="pref_UseOnlyArchiveFolder"; //This is just there for legacy purposes, it's used just to make the preference
															//from the older versions erased as it is completely probably not needed
															//anymore
	public static final String PREFERENCES_KEY_PLAY_DELAY=                     "pref_PlayDelay";
	public static final String PREFERENCES_KEY_AUTO_WEB_SEARCH_ENABLED=        "pref_AutoWebSearchEnabled";
	public static final String PREFERENCES_KEY_LYRICS_COLOR=                   "pref_LyricsColor";
	public static final String PREFERENCES_KEY_BACKGROUND_CHOOSER				="pref_PlaybackBackground";
	public static final String PREFERENCES_KEY_PROTECTIVE_SHADE				="pref_ProtectiveShade";
	public static final String PREFERENCES_KEY_AUTOPLAY_MODE					="pref_AutoplayMode";

	public static final int PREFERENCES_CURRENT_VERSION=					1;
	public static final int PREFERENCES_DEF_VAL_VERSION_0=					0;
	public static final int PREFERENCES_DEF_VAL_VERSION_1=					1;
	
	//Preference default values
	public static final String PREFERENCES_DEF_VAL_ARCHIVE_FOLDER_NAME="Karaoke Sing Me Archive";
	public static final boolean PREFERENCES_DEF_VAL_USE_ONLY_ARCHIVE_FOLDER=	false;
	public static final int PREFERENCES_DEF_VAL_PLAY_DELAY=			        1;
	public static final boolean PREFERENCES_DEF_VAL_AUTO_WEB_SEARCH_ENABLED=	true;
	public static final int PREFERENCES_DEF_VAL_LYRICS_HIGHLIGHTED_COLOR=		0xFFFF0000; //red
	public static final int PREFERENCES_DEF_VAL_LYRICS_UNHIGHLIGHTED_COLOR=	0xFFFFFFFF; //white
	public static final int PREFERENCES_DEF_VAL_LYRICS_SIZE_SCALE=				0;
	public static final boolean PREFERENCES_DEF_VAL_PROTECTIVE_SHADE=			true;
	public static final int PREFERENCES_DEF_VAL_LYRICS_FROM_COLOR=				0;
	public static final int PREFERENCES_DEF_VAL_LYRICS_TO_COLOR=				2;
	public static final int PREFERENCES_DEF_VAL_AUTOPLAY_MODE=					1;


	//Preferences values (all static)
	
	public static final int[] PREFERENCES_VALUES_LYRICS_COLOR={0xffffffff, 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 
																0xffff00ff, 0xffffff00, 0xff888888	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The preferences come from the hosting activity's own private preferences file.
		preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);

		/*Updating version; i need to check this as a preferences value could be deleted or added during the versions; i won't
		 * control preferences default values from here but on the specific code that reads them. If an update needs to change
		 * the values of an already valued preference here it is the moment to control the upgrade and run it. */
		int current_stored_version=preferences.getInt(PREFERENCES_KEY_CURRENT_VERSION, 0); //always zero when first asking the preference value.
		// The upgrade must run before initializeStaticValues. The static read uses the
		// "_FontColorFrom" and "_FontColorTo" keys, and the migration only creates those keys from
		// the old value during the upgrade.
		onUpgradePreferences(current_stored_version, PREFERENCES_CURRENT_VERSION);

		/* once upgraded, and so the preferences are valid, read them in static values for easy of use */
		initializeStaticValues(preferences);
	}
	
	/*
	 * The function that should handle the upgrade migrations
	 * 
	 * */
	public void onUpgradePreferences(int old_version, int new_version){
		// When the versions are equal, nothing is edited or committed.
		if (old_version==new_version) {
			//Nothing to do
			return;
		}

		int curr_version=old_version;
		
		// All changes go through one editor and are committed together at the end. Until the
		// commit, the contains and getInt calls on preferences still see the stored state from
		// before the upgrade.
		SharedPreferences.Editor spedit=preferences.edit();
		
		//1st version update
		if (curr_version<PREFERENCES_DEF_VAL_VERSION_1) {
			if (preferences.contains(PREFERENCES_KEY_LYRICS_COLOR)) {
				//Need to convert the old integer into separate entries
				
				int oldint=preferences.getInt(PREFERENCES_KEY_LYRICS_COLOR, PREFERENCES_DEF_VAL_LYRICS_FROM_COLOR);

				// The two tables turn the old single lyrics-color value into a FROM/TO pair. Both
				// have 16 entries, so the old value is used as an index from 0 to 15. For example,
				// old value 4 gives FROM 2 and TO 3, and old value 12 gives 0 and 0. The results
				// are indices into PREFERENCES_VALUES_LYRICS_COLOR, and all of them are below its
				// length of 8.
				int[] firstColArr={0,0,0, 2,2,2, 3,3,3, 6,6,6, 0, 2,3,6 };
				int[] secondColArr={2,3,6, 0,3,6, 0,2,6, 0,2,3, 0, 2,3,6 };

				spedit.putInt(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorFrom", firstColArr[oldint]);
				spedit.putInt(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorTo", secondColArr[oldint]);
				
				spedit.remove(PREFERENCES_KEY_LYRICS_COLOR); //Not needed anymore
			}
			
			if (preferences.contains(PREFERENCES_KEY_USE_ONLY_ARCHIVE_FOLDER)) {
				//This value is just there to clean up the old versions
				spedit.remove(PREFERENCES_KEY_USE_ONLY_ARCHIVE_FOLDER);
			}

			// The version is advanced here so that any later step can chain on curr_version and
			// run in order.
			curr_version=PREFERENCES_DEF_VAL_VERSION_1;
		}


		//Set the most recent version available
		spedit.putInt(PREFERENCES_KEY_CURRENT_VERSION, curr_version);
		
		//Done
		spedit.commit();
	}
	
	/**
	 * This method reads every preference into the static fields, using the same defaults as the
	 * option rows. It is static so it can be called with any SharedPreferences holding these keys.
	 */
	public static void initializeStaticValues(SharedPreferences preferences){
		playDelay=                      preferences.getInt     (PREFERENCES_KEY_PLAY_DELAY, 									PREFERENCES_DEF_VAL_PLAY_DELAY						);
		autoWebSearchForLyrics=			preferences.getBoolean (PREFERENCES_KEY_AUTO_WEB_SEARCH_ENABLED, 						PREFERENCES_DEF_VAL_AUTO_WEB_SEARCH_ENABLED			);
		// The stored value is an index into PREFERENCES_VALUES_LYRICS_COLOR, which has 8 entries
		// (0 to 7). An index outside that range throws here. The defaults 0 and 2 select the first
		// and third entries.
		lyricsHighlightedColor=			PREFERENCES_VALUES_LYRICS_COLOR[preferences.getInt(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorFrom", 	PREFERENCES_DEF_VAL_LYRICS_FROM_COLOR)];
		lyricsUnHighlightedColor=		PREFERENCES_VALUES_LYRICS_COLOR[preferences.getInt(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorTo", 		PREFERENCES_DEF_VAL_LYRICS_TO_COLOR)];
		// The font size is stored under the lyrics color key with a "_FontSize" suffix. It is an
		// offset, not an absolute size: the font chooser shows it as progress sizeValue+10 on a 0
		// to 20 bar, so it ranges from -10 to +10.
		lyricsTextSizeScale=			preferences.getInt     (PREFERENCES_KEY_LYRICS_COLOR+"_FontSize", 				PREFERENCES_DEF_VAL_LYRICS_SIZE_SCALE				);
		
		// The descriptor is created first and then filled from the preferences stored under the
		// background key.
		playbackBackgroundDescriptor=	new BackgroundDescriptor();playbackBackgroundDescriptor.readFromSharedPreferences(preferences, PREFERENCES_KEY_BACKGROUND_CHOOSER);
		protectiveLayerForLyrics=		preferences.getBoolean (PREFERENCES_KEY_PROTECTIVE_SHADE, 								PREFERENCES_DEF_VAL_PROTECTIVE_SHADE				);
		autoplayMode=					preferences.getInt     (PREFERENCES_KEY_AUTOPLAY_MODE, 									PREFERENCES_DEF_VAL_AUTOPLAY_MODE				);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// The ids restart at 300 on every view creation and rise by one per row. The rows must be
    	// created in the same order each time, because the folder and background listeners keep
    	// their row id and compare it with the activity request code.
    	currentId=300;
    	notifiableListeners.clear();
    	
    	Activity activity=getActivity();
    	Resources resources=activity.getResources();
    	
    	View prefContainer=inflater.inflate(R.layout.preferences_panel, container, false);
    	
    	//container for all options
    	LinearLayout ll=(LinearLayout)prefContainer.findViewById(R.id.preferencesList);

    	View category=null;
    	LinearLayout catll=null;
    	
    	//Category online
    	category=createPreferenceCategoryView(inflater, ll, resources.getString(R.string.preferencesScreen_OnlineArchiveCategory));
    	catll=getCategoryPanelContentView(category);
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceSwitchBox(inflater, catll, resources.getString(R.string.preferencesScreen_AutoWebSearchEnabled_Title), resources.getString(R.string.preferencesScreen_AutoWebSearchEnabled_Desc), 
    			resources.getString(R.string.preferencesScreen_AutoWebSearchEnabled_Off_Desc), this.getString(R.string.preferencesScreen_AutoWebSearchEnabled_On_Desc),
    			PREFERENCES_KEY_AUTO_WEB_SEARCH_ENABLED, PREFERENCES_DEF_VAL_AUTO_WEB_SEARCH_ENABLED, this));
    	
    	ll.addView(category);
    	
    	//Category playing
    	category=createPreferenceCategoryView(inflater, ll, resources.getString(R.string.preferencesScreen_PlayingCategory));
    	catll=getCategoryPanelContentView(category);
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceSeekBar(inflater, catll, resources.getString(R.string.preferencesScreen_PlayDelay_Title), resources.getString(R.string.preferencesScreen_PlayDelay_Desc), 
    			PREFERENCES_KEY_PLAY_DELAY, 0, 5, PREFERENCES_DEF_VAL_PLAY_DELAY, this));
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceFontChooser(inflater, catll, resources.getString(R.string.preferencesScreen_LyricsFontChooser_Title), resources.getString(R.string.preferencesScreen_LyricsFontChooser_Desc),
    			resources.getStringArray(R.array.preferencesScreen_LyricsFontChooser_ColorValues),
    			PREFERENCES_KEY_LYRICS_COLOR, PREFERENCES_DEF_VAL_LYRICS_FROM_COLOR, PREFERENCES_DEF_VAL_LYRICS_TO_COLOR, PREFERENCES_DEF_VAL_LYRICS_SIZE_SCALE, resources.getString(R.string.preferencesScreen_LyricsFontChooser_TextSizeLabel), this));
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceBackgroundChooser(inflater, catll, resources.getString(R.string.preferencesScreen_BackgroundChooser_Title), resources.getString(R.string.preferencesScreen_BackgroundChooser_Desc),
    			PREFERENCES_KEY_BACKGROUND_CHOOSER, this));
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceSwitchBox(inflater, catll, resources.getString(R.string.preferencesScreen_LyricsProtectiveLayer_Title), resources.getString(R.string.preferencesScreen_LyricsProtectiveLayer_Desc), 
    			this.getString(R.string.preferencesScreen_LyricsProtectiveLayer_Off_Desc), this.getString(R.string.preferencesScreen_LyricsProtectiveLayer_On_Desc),
    			PREFERENCES_KEY_PROTECTIVE_SHADE, PREFERENCES_DEF_VAL_PROTECTIVE_SHADE, this));

    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceDropDown(inflater, catll, resources.getString(R.string.preferencesScreen_AutoplayMode_Title), resources.getString(R.string.preferencesScreen_AutoplayMode_Desc),
    			resources.getStringArray(R.array.preferencesScreen_AutoplayMode_ModeOptions),
    			PREFERENCES_KEY_AUTOPLAY_MODE, PREFERENCES_DEF_VAL_AUTOPLAY_MODE, this));

    	ll.addView(category);
    	
    	//Category music archive
    	category=createPreferenceCategoryView(inflater, ll, resources.getString(R.string.preferencesScreen_MusicArchiveCategory));
    	catll=getCategoryPanelContentView(category);
    	
    	catll.addView(createPreferencesSeparator(inflater, catll));
    	catll.addView(createPreferenceSelectFolder(inflater, catll, resources.getString(R.string.preferencesScreen_ArchiveFolderName_Title), resources.getString(R.string.preferencesScreen_ArchiveFolderName_Desc), 
    			this.getString(R.string.preferencesScreen_ArchiveFolderName_SelectBtn), PREFERENCES_KEY_ARCHIVE_FOLDER_NAME, PREFERENCES_DEF_VAL_ARCHIVE_FOLDER_NAME, this));
    	
    	ll.addView(category);

    	return prefContainer;
    }
	    
    /**
     * Each category gets its name as a tag and the next sequential id.
     */
    private View createPreferenceCategoryView(LayoutInflater inflater, View parent, String catName){
    	View rl=inflater.inflate(R.layout.preferences_category, (ViewGroup)parent, false);
    	
    	rl.setTag(catName);
    	rl.setId(currentId++);

    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.preference_category_title));
    	titleView.setText(catName);
    	
    	return rl;
    }
    
    private final static LinearLayout getCategoryPanelContentView(View categoryPanelView){
    	return (LinearLayout)categoryPanelView.findViewById(R.id.preference_category_expander_content);
    }
    
    public final static View createPreferencesSeparator(LayoutInflater inflater, View parent){
    	return inflater.inflate(R.layout.preferences_separator, (ViewGroup)parent, false);
    }
    
    /**
     * The current value is read using currvalue as the default, and it is expected to lie between
     * min and max.
     */
    private View createPreferenceSeekBar(LayoutInflater inflater, View parent, String prefName, String prefDesc, 
    		String prefKey, int min, int max, int currvalue, OnPreferenceValueChangedListener listener){
    	//Read the current value from the preferences
    	int value=preferences.getInt(prefKey, currvalue);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_seek_bar, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);

    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.seek_bar_preference_title));
    	titleView.setText(prefName);

    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.seek_bar_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the current value
    	TextView valueView=((TextView)rl.findViewById(R.id.seek_bar_preference_current_value));
    	valueView.setText(Integer.toString(value));
    	
    	//Set the max and initial value and set the listener
    	SeekBar seekBar=((SeekBar)rl.findViewById(R.id.seek_bar_preference_bar));
    	// A SeekBar always starts at 0, so the range min..max is shifted down by min. For example,
    	// with min 2, max 5 and value 4, the bar max is 3 and the progress is 2. The listener
    	// receives min so it can add it back.
    	seekBar.setMax(max-min);
    	seekBar.setProgress(value-min);
    	seekBar.setOnSeekBarChangeListener(new SeekBarPreferenceListener(preferences, prefKey, min, value, valueView, listener));
    	
    	//Set the min and max values
    	TextView minView=((TextView)rl.findViewById(R.id.seek_bar_preference_min_value));
    	minView.setText(Integer.toString(min));
    	
    	TextView maxView=((TextView)rl.findViewById(R.id.seek_bar_preference_max_value));
    	maxView.setText(Integer.toString(max));
    	
    	return rl;
    }
    
    private View createPreferenceSelectFolder(LayoutInflater inflater, View parent, String prefName, String prefDesc, 
    		String prefSelectBtn, String prefKey, String currvalue, final OnPreferenceValueChangedListener listener){

    	//Read the current value from the preferences
    	String folderPath=preferences.getString(prefKey, currvalue);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_select_folder, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);

    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.select_folder_preference_title));
    	titleView.setText(prefName);

    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.select_folder_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the current path and try to make it relative to the external storage if it is the case; if it is not it will use the full path instead
    	EditText pathField=((EditText)rl.findViewById(R.id.select_folder_preference_text_field));
    	pathField.setText(Utils.getPathRelativeToExternalStorage(folderPath));
    	
    	//Set the select folder btn
    	FolderSelectionPreferenceListener folderListener=new FolderSelectionPreferenceListener(preferences, prefKey, folderPath, pathField, this, rl.getId(), listener);
    	notifiableListeners.add(folderListener);
    	Button selBtn=((Button)rl.findViewById(R.id.select_folder_preference_select_btn));
    	// When the button text is null, the text from the layout is kept.
    	if(prefSelectBtn!=null) selBtn.setText(prefSelectBtn);
    	selBtn.setOnClickListener(folderListener);
    	
    	return rl;
    }
    
    /**
     * The switch state comes from the stored boolean, falling back to currvalue when the key is
     * absent.
     */
    private View createPreferenceSwitchBox(LayoutInflater inflater, View parent, String prefName, String prefDesc, String state0Text, String state1Text,
    		String prefKey, boolean currvalue, OnPreferenceValueChangedListener listener){
    	//Read the current value from the preferences
    	boolean isOn=preferences.getBoolean(prefKey, currvalue);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_switch_box, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);
    	
    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.switch_box_preference_title));
    	titleView.setText(prefName);

    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.switch_box_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the selection box layout elements
    	RelativeLayout sbrl=(RelativeLayout)rl.findViewById(R.id.switch_box_preference_box);
    	
    	TextView state0View=((TextView)sbrl.findViewById(R.id.switch_box_preference_state0_lbl));
    	state0View.setText(state0Text);
    	// The label for the inactive state is drawn with alpha 0x40, so only the current state's
    	// label is fully opaque.
    	state0View.setTextColor(isOn?SwitchBoxPreferenceListener.SWITCH_BOX_STATE_0_TEXT_COLOR:SwitchBoxPreferenceListener.SWITCH_BOX_STATE_1_TEXT_COLOR);
    	
    	TextView state1View=((TextView)sbrl.findViewById(R.id.switch_box_preference_state1_lbl));
    	state1View.setText(state1Text);
    	state1View.setTextColor(isOn?SwitchBoxPreferenceListener.SWITCH_BOX_STATE_1_TEXT_COLOR:SwitchBoxPreferenceListener.SWITCH_BOX_STATE_0_TEXT_COLOR);
    	
    	sbrl.setBackgroundResource(isOn?R.drawable.preferences_panel_switcher_bkg_state1:R.drawable.preferences_panel_switcher_bkg_state0);
    	
    	//Set the click listener
    	sbrl.setOnClickListener(new SwitchBoxPreferenceListener(preferences, prefKey, listener));
    	//Set on or off status
    	sbrl.setTag(Boolean.valueOf(isOn));
    	
    	return rl;
    }
    
    /**
     * The stored int is used both as the listener's starting value and as the selected position.
     */
    private View createPreferenceDropDown(LayoutInflater inflater, View parent, String prefName, String prefDesc, String[] options,
    		String prefKey, int currvalue, OnPreferenceValueChangedListener listener){
    	//Read the current value from the preferences
    	int value=preferences.getInt(prefKey, currvalue);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_dropdown, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);
    	
    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.dropdown_preference_title));
    	titleView.setText(prefName);

    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.dropdown_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the spinner
    	Spinner spinner=(Spinner)rl.findViewById(R.id.dropdown_preference_spinner_field);
    	spinner.setOnItemSelectedListener(new SpinnerPreferenceListener(preferences, prefKey, value, listener));
    	ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, options);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	// The stored int is used directly as the spinner position. The order of the options array
    	// therefore defines what each stored value means, and for autoplay it has to line up with
    	// the AUTOPLAY_* constants.
    	spinner.setSelection(value);
    	
    	return rl;
    }
    
    /**
     * The two color indices and the size offset are read from three keys that all derive from
     * prefKey.
     */
    private View createPreferenceFontChooser(LayoutInflater inflater, View parent, String prefName, String prefDesc,
    		String colorOptions[], String prefKey, int colorSpinnerFromCurrValue, int colorSpinnerToCurrValue, int sizeBarCurrValue, String textSizeLabel, OnPreferenceValueChangedListener listener){
    	//Read the current values from the preferences
    	int fromValue=	preferences.getInt(prefKey+"_FontColorFrom",colorSpinnerFromCurrValue); 	
    	int toValue=	preferences.getInt(prefKey+"_FontColorTo",colorSpinnerToCurrValue);	
    	int sizeValue=	preferences.getInt(prefKey+"_FontSize",sizeBarCurrValue);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_font_chooser, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);

    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.font_chooser_preference_title));
    	titleView.setText(prefName);

    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.font_chooser_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the font size TextView instance as i will need it to change its font. I use its parent as a measure for how much i can raise the TextView size when the instance size changes
    	TextView fontSizeLbl=((TextView)rl.findViewById(R.id.font_chooser_preference_textview_font_size));
    	
    	//Set the spinner listener
    	FontChooserPreferenceListener fontListener=new FontChooserPreferenceListener(preferences, prefKey, fromValue, toValue, sizeValue, fontSizeLbl, textSizeLabel, listener);
    	
    	Spinner fromSpinner=(Spinner)rl.findViewById(R.id.font_chooser_preference_spinner_field_from);
    	//Set the tag to know it's the FROM spinner
    	fromSpinner.setTag(Boolean.TRUE);
    	fromSpinner.setOnItemSelectedListener(fontListener);
    	ArrayAdapter<CharSequence> fromAdapter=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, colorOptions);
    	fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	fromSpinner.setAdapter(fromAdapter);
    	fromSpinner.setSelection(fromValue);

    	Spinner toSpinner=(Spinner)rl.findViewById(R.id.font_chooser_preference_spinner_field_to);
    	toSpinner.setOnItemSelectedListener(fontListener);
    	ArrayAdapter<CharSequence> toAdapter=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, colorOptions);
    	toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	toSpinner.setAdapter(toAdapter);
    	toSpinner.setSelection(toValue);

    	//Set the font size seekbar
    	SeekBar sizeSeekBar=((SeekBar)rl.findViewById(R.id.font_chooser_preference_seekbar_font_size));
    	// A bar from 0 to 20 with progress sizeValue+10 covers offsets from -10 to +10. For
    	// example, an offset of -3 shows as progress 7.
    	sizeSeekBar.setMax(20);
    	sizeSeekBar.setProgress(sizeValue+10);
    	sizeSeekBar.setOnSeekBarChangeListener(fontListener);
    	
    	//Set the actual font size label
    	String newval=Integer.toString(sizeValue);
    	StringBuilder labelBuilder=new StringBuilder(String.valueOf(textSizeLabel));
    	// Offsets of zero and above get an explicit plus sign. So 0 shows as "+0", 4 as "+4", and
    	// -3 stays "-3".
    	if(sizeValue>=0)newval="+"+newval;
    	fontSizeLbl.setText(labelBuilder.append(newval).toString());
    	
    	//Temporarily enlarge the label by ten to measure how much room the container needs
    	float originalSize=Utils.spFromPx(getActivity(), fontSizeLbl.getTextSize());
    	// The label is set to the original size plus 10 sp, which is the largest offset the bar
    	// allows, before the container height is read.
    	fontSizeLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F+originalSize);
    	
    	LinearLayout fontSizeLblContainer=((LinearLayout)rl.findViewById(R.id.font_chooser_preference_textview_font_size_container));
    	// No layout pass has run yet, so the container is measured here to know its height.
    	fontSizeLblContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    	int maxsize=fontSizeLblContainer.getMeasuredHeight();
    	//Set the max of the font size label container
    	fontSizeLblContainer.setMinimumHeight(maxsize);
    	
    	
    	//finally show the label at the stored scale relative to the original size
        fontSizeLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeValue+originalSize);
    	
    	// The listener gets the unscaled size so that later offsets are applied to the base size,
    	// not to the size shown at that moment.
    	fontListener.setTextViewOriginalSize(originalSize);
    	return rl;
    }
    
    private View createPreferenceBackgroundChooser(LayoutInflater inflater, View parent, String prefName, String prefDesc,
    		String prefKey, OnPreferenceValueChangedListener listener){
    	//Read the current value from the preferences
    	BackgroundDescriptor currvalue=new BackgroundDescriptor(); currvalue.readFromSharedPreferences(preferences, prefKey);
    	
    	RelativeLayout rl=(RelativeLayout)inflater.inflate(R.layout.preferences_background_chooser, (ViewGroup)parent, false);
    	
    	rl.setTag(prefKey);
    	rl.setId(currentId++);
    	
    	//Set the title
    	TextView titleView=((TextView)rl.findViewById(R.id.background_chooser_preference_title));
    	titleView.setText(prefName);
    	
    	//Set the desc
    	TextView descView=((TextView)rl.findViewById(R.id.background_chooser_preference_desc));
    	descView.setText(prefDesc);
    	
    	//Set the description of the current choice, initially the "not selected" text
    	TextView choosedView=((TextView)rl.findViewById(R.id.background_chooser_preference_choosed_description));
    	
    	// The same "not selected" text is passed to the listener, so it can show that text again.
    	String noDirSelectedString=getString(R.string.preferencesScreen_BackgroundChooser_DirNotSelected);
    	choosedView.setText(noDirSelectedString);
    	
    	//Set the listener
    	BackgroundChooserPreferenceListener backgroundListener=new BackgroundChooserPreferenceListener(preferences, prefKey, currvalue, this, choosedView, noDirSelectedString, getString(R.string.preferencesScreen_BackgroundChooser_ImagePickerTitle), rl.getId(), listener);
    	notifiableListeners.add(backgroundListener);
    	Spinner spinner=(Spinner)rl.findViewById(R.id.background_chooser_preference_spinner);
    	spinner.setOnItemSelectedListener(backgroundListener);
    	
    	//Set the spinner elements
    	String[] options=getActivity().getResources().getStringArray(R.array.preferencesScreen_BackgroundChooser_BackgroundModeTypes);
    	ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, options);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	
    	// The spinner position is the background type read from the descriptor, so the order of
    	// the mode-type array must match those type values.
    	spinner.setSelection(currvalue.getBackgroundType());
    	
    	//Set the select button
    	Button selBtn=((Button)rl.findViewById(R.id.background_chooser_preference_select_btn));
    	selBtn.setOnClickListener(backgroundListener);
    	
    	return rl;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//Notify listeners
    	for (NotifiableListener nl : notifiableListeners) {
    		// Each notifiable listener holds the view id of its own row. Only the listener whose
    		// id equals the request code receives the result. Any other request code reaches no
    		// listener.
    		if(nl.getLayoutId()==requestCode){
    			nl.onActivityResult(resultCode, data);
    		}
    	}
    }
    
	//Interface methods
	
	@Override
	public boolean onPreferenceValueBeingChanged(SharedPreferences sharedPref,
			String sharedPrefKey, Object value) {

		if(sharedPrefKey.equals(PREFERENCES_KEY_ARCHIVE_FOLDER_NAME)){
			//the value contained in the Object value is a String and is my path
		}
		
		// Every change is accepted, including changes to the archive folder.
		return true;
	}

	@Override
	public void onPreferenceValueChanged(SharedPreferences sharedPref,
			String sharedPrefKey, Object value) {
		if(sharedPrefKey.equals(PREFERENCES_KEY_ARCHIVE_FOLDER_NAME)){
			//the value contained in the Object value is a String and is my path
			String newDir=value.toString();
			// The static archive folder is set before the reload, because
			// reloadTheEntireSongArchive reads SongArchiveFragment.archiveFolder when it starts
			// the analysis.
			File saveFolder=MainMenuActivity.getNewKaraokeArchiveFolder(newDir);
			SongArchiveFragment.archiveFolder=saveFolder;
			
			reloadTheEntireSongArchive();
			
		} else if(sharedPrefKey.equals(PREFERENCES_KEY_PLAY_DELAY)){
			// Each branch casts value to the type stored under its key: Integer, Boolean or
			// BackgroundDescriptor. A value of another type throws ClassCastException.
			OptionsFragment.playDelay=((Integer)value).intValue();
        } else if(sharedPrefKey.equals(PREFERENCES_KEY_AUTO_WEB_SEARCH_ENABLED)){
        	OptionsFragment.autoWebSearchForLyrics=((Boolean)value).booleanValue();
        } else if(sharedPrefKey.equals(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorFrom")){
        	int colorIndex=((Integer)value).intValue();
        	// colorIndex must be between 0 and 7, or this array access throws.
        	OptionsFragment.lyricsHighlightedColor=PREFERENCES_VALUES_LYRICS_COLOR[colorIndex];
        } else if(sharedPrefKey.equals(PREFERENCES_KEY_LYRICS_COLOR+"_FontColorTo")){
        	int colorIndex=((Integer)value).intValue();
        	OptionsFragment.lyricsUnHighlightedColor=PREFERENCES_VALUES_LYRICS_COLOR[colorIndex];
        } else if(sharedPrefKey.equals(PREFERENCES_KEY_LYRICS_COLOR+"_FontSize")){
        	OptionsFragment.lyricsTextSizeScale=((Integer)value).intValue();
        }else if(sharedPrefKey.equals(PREFERENCES_KEY_BACKGROUND_CHOOSER)){
        	//a BackgroundDescriptor
        	OptionsFragment.playbackBackgroundDescriptor=(BackgroundDescriptor)value;
        }else if(sharedPrefKey.equals(PREFERENCES_KEY_PROTECTIVE_SHADE)){
        	OptionsFragment.protectiveLayerForLyrics=((Boolean)value).booleanValue();
        }else if(sharedPrefKey.equals(PREFERENCES_KEY_AUTOPLAY_MODE)){
        	OptionsFragment.autoplayMode=((Integer)value).intValue();
        }
	}

	/**
	 * This method re-analyses the archive folder in the background and shows a blocking progress
	 * dialog until the analysis finishes.
	 */
	private final void reloadTheEntireSongArchive() {
		// The activity is captured once, because the callbacks run after this method has returned.
		final Activity activity=getActivity();
		SongArchiveDatabase dbop=SongArchiveFragment.getSongArchiveDatabaseOpener(activity);
    	
        final ProgressDialog prd=new ProgressDialog(activity);
        prd.setTitle(getString(R.string.songArchiveBrowser_LoadingMsg));
        prd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prd.setIndeterminate(false);
        // The dialog runs from 0 to 100, so the analysis progress is treated as a percentage and
        // truncated. For example, 42.7 shows as 42.
        prd.setMax(100);
        prd.setProgress(0);
        // The dialog cannot be dismissed by the user. Only the completion and error callbacks
        // close it.
        prd.setCancelable(false);
        prd.show();
        
		dbop.analyseNewFolderAsynch(SongArchiveFragment.archiveFolder, new FileFilter() {
			@Override
			public boolean accept(File archiveFile) {
				return SongArchiveFragment.gloabalFileFilterAccept_AcceptAssociated(archiveFile);
			}
		}, new SongArchiveDatabase.FolderAnalysingThreadListener() {
			//Skips progress updates while one is still pending on the UI thread
			private boolean UIOverloadingLock=false;
			@Override
			public void onAnalysisComplete(SQLiteDatabase db) {
				// The database is stored before any UI work, so it is set even when activity is
				// null.
				SongArchiveFragment.songArchiveDB=db;
				if(activity!=null){
				    // The dialog and the refresh flag are updated on the UI thread through
				    // runOnUiThread. The refresh flag is raised only after the dialog has been
				    // cancelled.
				    activity.runOnUiThread(new Runnable() {
		    			public void run() {
		    				prd.cancel();
		    	    		SongArchiveFragment.notifyFileListChangedOnResume=true;
		    			}
		    		});
				} else{
		    		prd.cancel();
				}
			}
			
			@Override
			public void onAnalysisExceptionThrown(final Exception e, SQLiteDatabase db) {
				// On error, the database passed to the callback is still kept, and the list is
				// flagged for refresh just as on success.
				SongArchiveFragment.songArchiveDB=db;
				if(activity!=null){
				    activity.runOnUiThread(new Runnable() {

		    			public void run() {
		    				Toast.makeText(activity, "SongArchiveDB Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		    				prd.cancel();
		    				SongArchiveFragment.notifyFileListChangedOnResume=true;
		    			}
		    		});
				} else{
		    		prd.cancel();
				}
			}
			
			@Override
			public void onAnalysisProgress(final float progress) {
				if(!UIOverloadingLock){
					// The lock is set before posting and cleared only when the posted update has
					// run. Progress values that arrive in between are dropped, not queued.
					UIOverloadingLock=true;
					activity.runOnUiThread(new Runnable() {
		    			public void run() {
		    				prd.setProgress((int)progress);
		    				UIOverloadingLock=false;
		    			}
		    		});
				}
			}
		});
	}

}
