package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;
import com.evlavik.karaoke_free.karaoke_web_getter.KaraokeWebGetterDialog;
import com.evlavik.karaoke_free.listener.SwitchBoxListener;
import com.evlavik.karaoke_free.midioptions.MIDIOptionsActivity;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Caller state arrives through the public static fields below, which must be set before this
 * activity is started. Exception: an ACTION_VIEW intent, where the file comes from the intent data
 * instead.
 */
public class PlayPanelActivity extends SherlockFragmentActivity implements KaraokeFileManagingTools.OnFilesListChangeListener, SwitchBoxListener.SwitchBoxSwitchedListener {
    /**
     * Autoplay state kept in autoplayNextTrackRequested. onResume only moves REQUESTED to
     * AUTOPLAY_REQUESTED, loadingSuccess only consumes AUTOPLAY_REQUESTED by starting playback,
     * and every failure or cancel path drops back to NOT_REQUESTED.
     */
    public final static byte NEXT_TRACK_NOT_REQUESTED = 0;
    public final static byte NEXT_TRACK_REQUESTED = 1;
    public final static byte NEXT_TRACK_AUTOPLAY_REQUESTED = 2;

    //variables from calling activity
    public static File selectedFile = null;
    public static int currentlySelectedFileIndex = 0;
    public static AlbumsListAdapter playingListAdapter = null;
    public static boolean autoplayNextTrack = false;
    public static byte autoplayNextTrackRequested = NEXT_TRACK_NOT_REQUESTED;

    //object to be queried
    private AudioFileInfo audioFileInfo;

    //graphical objects
    ImageButton playBtn;
    SwitchBoxListener musicToggleBtn;
    SwitchBoxListener lyricsToggleBtn;
    TextView metaDataTxt;
    KaraokeFileManagingTools filesTools;

    private AlertDialog shownCurrPlaylistAlertDialog = null;

    ProgressDialog loadingDialog;
    public boolean loadingInterrupted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_panel);
        final ActionBar abar = getSupportActionBar();
        abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayUseLogoEnabled(true);

    //Check if this activity was opened from an external application possibly.
        if ((getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_VIEW)) ) {
            //load preferences, as they may be needed later and this is an entry point for this activity
            SharedPreferences sp = getSharedPreferences(MainMenuActivity.class.getSimpleName(), MODE_PRIVATE);
            MainMenuActivity.loadKaraokeArchiveFolderPathFromSP(sp);
            OptionsFragment.initializeStaticValues(sp);
            //trying to get the file to open with
            File file = null;
            try {
                Uri receivedUri = getIntent().getData();
                if (receivedUri != null) {
                    String uriPath = receivedUri.getPath();
                    if (uriPath != null) {
                        file = new File(uriPath);
                        if (!file.exists())
                            file = new File(Utils.getRealPathFromURI(this, receivedUri));
                    }
                }
            } catch (Exception e) { file = null; }
            if ((file != null) && (file.exists())) {
                //if in some way we got a valid full path to the file, get it.
                selectedFile = file;
            }
            else {
                // Returns before initLayoutStuff, so all controls are still null here.
                // loadingFailed therefore falls back to a Toast, and the screen closes.
                loadingFailed();
                finish();
                return;
            }
        }

        if (selectedFile == null) {
            // Started with no file: as above, the error shows as a Toast and the screen closes.
            loadingFailed();
            finish();
        }
        else {
        //load filename in the titlebar
            abar.setTitle(selectedFile.getName());
        //now that we should have the selected file, we need to read if a copy is present in the
        //Karaoke folder, and if so we should read metadata from THAT one in order to support
        //external changes.
            File archivedCopy = new File(SongArchiveFragment.archiveFolder.getAbsolutePath() + File.separatorChar + selectedFile.getName());
            // A same-named copy in the archive folder takes precedence, so metadata reflects edits
            // made to that copy.
            if (archivedCopy.exists())
                selectedFile = archivedCopy;
        //now initialize all the control interface
            initLayoutStuff();
        //and execute the loading sequence.
            startLoading();
        }
    }

    //Initialize on-screen buttons and texts
    private final void initLayoutStuff() {
        //now we need to set all the on-screen buttons
        playBtn = (ImageButton) findViewById(R.id.playBtn);
        musicToggleBtn = new SwitchBoxListener(findViewById(R.id.include2), true);
        lyricsToggleBtn = new SwitchBoxListener(findViewById(R.id.include1), true);
        metaDataTxt = (TextView) findViewById(R.id.metaDataLbl);
        if (metaDataTxt != null)
        {    metaDataTxt.setMaxHeight(metaDataTxt.getHeight());
             metaDataTxt.setMovementMethod(new ScrollingMovementMethod()); }
        TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
        if (tabs!=null) {
            tabs.setup();
            TabHost.TabSpec tsp;
            // Before API 14 the tab labels are uppercased and the tab widget is styled by hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tsp = tabs.newTabSpec("MetadataTab");
                tsp.setContent(R.id.metaDataTab);
                tsp.setIndicator(getString(R.string.playPanelActivity_MetaDataLbl).toUpperCase());
                tabs.addTab(tsp);
                tsp = tabs.newTabSpec("PlaylistTab");
                tsp.setContent(R.id.currentPlaylistTab);
                tsp.setIndicator(getString(R.string.playPanelActivity_CurrPlaylistLbl).toUpperCase());
                tabs.addTab(tsp);
        //Before ICS the tab widget background and indicators are styled manually.
                tabs.getTabWidget().setBackgroundColor(0xFF33B5E5);
                tabs.getTabWidget().setStripEnabled(false);
                for (int i1=0, c1=tabs.getTabWidget().getChildCount(); i1<c1; i1++)
                    tabs.getTabWidget().getChildAt(i1).setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
            }
            else {
                tsp = tabs.newTabSpec("MetadataTab");
                tsp.setContent(R.id.metaDataTab);
                tsp.setIndicator(getString(R.string.playPanelActivity_MetaDataLbl));
                tabs.addTab(tsp);
                tsp = tabs.newTabSpec("PlaylistTab");
                tsp.setContent(R.id.currentPlaylistTab);
                tsp.setIndicator(getString(R.string.playPanelActivity_CurrPlaylistLbl));
                tabs.addTab(tsp);
            }
        }
        final ImageButton nextBtn = (ImageButton) findViewById(R.id.playPanel_GoToNextSongBtn);
        final ImageButton prevBtn = (ImageButton) findViewById(R.id.playPanel_GoToPrevSongBtn);
        if (playingListAdapter != null) {
            final ListView currPlaylistBrowser = (ListView) findViewById(R.id.currentPlaylistListView);
            if (currPlaylistBrowser != null) {
                currPlaylistBrowser.setAdapter(playingListAdapter);
                currPlaylistBrowser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        playTrackAtPos(position);
                    }
                });
                SwitchBoxListener autoplayEnabledSwitchBox = new SwitchBoxListener(findViewById(R.id.currentPlaylistAutoplaySwitchBtn), autoplayNextTrack);
                autoplayEnabledSwitchBox.setSwitchedListener(this);
            }
        }
        // Without valid playlist items, all playlist navigation is hidden and the autoplay switch
        // is disabled.
        if ( (playingListAdapter == null) || (!playingListAdapter.hasValidItems()) ){
            nextBtn.setVisibility(View.GONE);
            prevBtn.setVisibility(View.GONE);
            View switchBox = findViewById(R.id.currentPlaylistAutoplaySwitchBtn);
            // A temporary wrapper is created only to disable the switch.
            if (switchBox!=null) new SwitchBoxListener(switchBox, false).setEnabled(false);
            View showPlaylistBtn = findViewById(R.id.playPanel_ShowCurrPlaylistBtn);
            if (showPlaylistBtn!=null) showPlaylistBtn.setVisibility(View.GONE);
        }
        else {
            // At either end of the valid items the matching arrow is hidden, so the adapter's -1
            // result is normally not reached from the UI.
            if (playingListAdapter.isIndexFirstValidItem(currentlySelectedFileIndex))
                prevBtn.setVisibility(View.GONE);
            if (playingListAdapter.isIndexLastValidItem(currentlySelectedFileIndex))
                nextBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSwitchBoxSwitched(boolean newValue) {
        autoplayNextTrack = newValue;
    }

    /**
     * Switching track finishes this instance and starts a fresh one. The choice travels only
     * through the static selectedFile and currentlySelectedFileIndex, and
     * autoplayNextTrackRequested is left untouched so the new instance can pick it up.
     */
    private void playTrackAtPos(int position) {
        final SongArchiveFragment.TrackInfo track = playingListAdapter.getItem(position);
        selectedFile = track.dataFile;
        currentlySelectedFileIndex = position;
        finish();
        Intent newactivity = new Intent(this,PlayPanelActivity.class);
        startActivity(newactivity);
    }

    public void showFileInfosBtn_Clicked(View _unused) {
        // Nothing is shown while the file is loading or after it failed to load.
        if (audioFileInfo != null)
            new AlertDialog.Builder(this).setTitle(R.string.playPanelActivity_MetaDataLbl)
                    .setMessage( audioFileInfo.getCompleteAudioInfo() )
                    .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showCurrPlaylistBtn_Clicked(View _unused) {
        if (playingListAdapter!=null) {
            View currPlaylistDialog = ((LayoutInflater)(getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.play_panel_current_playlist_panel, null);
            SwitchBoxListener autoplayEnabledSwitchBox = new SwitchBoxListener(currPlaylistDialog.findViewById(R.id.currentPlaylistAutoplaySwitchBtn), autoplayNextTrack);
            autoplayEnabledSwitchBox.setSwitchedListener(this);
            final ListView currPlaylistBrowser = (ListView)currPlaylistDialog.findViewById(R.id.currentPlaylistListView);
            currPlaylistBrowser.setAdapter(playingListAdapter);
            currPlaylistBrowser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    playTrackAtPos(position);
                    if (shownCurrPlaylistAlertDialog != null)
                    {   shownCurrPlaylistAlertDialog.dismiss();
                        shownCurrPlaylistAlertDialog = null;
                    }
                }
            });
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(R.string.playPanelActivity_CurrPlaylistLbl)
                    .setView(currPlaylistDialog).setPositiveButton(android.R.string.ok, null);
            // The reference is kept so an item click can close the dialog. It is cleared after
            // dismissal.
            shownCurrPlaylistAlertDialog = bld.show();
        }
    }

    public void onNextTrackBtn_Clicked(View _unused) {
    //prepare the necessary to play the next track if possible
        if ((playingListAdapter!=null)&&(playingListAdapter.hasValidItems())) {
            // -1 means no later valid item.
            int newindex = playingListAdapter.getNextValidItemIndex(currentlySelectedFileIndex);
            if (newindex == -1) {
                autoplayNextTrackRequested = NEXT_TRACK_NOT_REQUESTED;
            } else {
                playTrackAtPos(newindex);
            }
        }
    }

    public void onPrevTrackBtn_Clicked(View _unused) {
        if ((playingListAdapter!=null)&&(playingListAdapter.hasValidItems())) {
            int newindex = playingListAdapter.getPreviousValidItemIndex(currentlySelectedFileIndex);
            if (newindex != -1) {
                playTrackAtPos(newindex);
            }
        }
    }

    @Override
    public void onMainPageFilesListChanged() {
        // Tells the archive list to reload when it is next resumed.
        SongArchiveFragment.notifyFileListChangedOnResume = true;
        //check if the file still exists. If not, close this activity since the file was deleted
        if (!selectedFile.exists())
            finish();
    }

    @Override
    public void onCurrentFilesListChanged() {
        // Changes inside the archive folder itself also affect the main archive list.
        if (selectedFile.getParentFile().equals(SongArchiveFragment.archiveFolder))
            onMainPageFilesListChanged();
        //check if the file still exists. If not, close this activity, since the file was deleted
        if (!selectedFile.exists())
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectedFile != null)
        {   //common file managing menu options
            // Created only once a file is selected. This activity is passed as the listener for
            // file list changes.
            filesTools = new KaraokeFileManagingTools(this, selectedFile, this);
            filesTools.onCreateOptionsMenu(menu);
            return true;
        }
        else
          return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The file may have been deleted or renamed while this screen was paused.
        if (!selectedFile.exists())
            finish();
        else {
            if (filesTools != null) filesTools.onResume();
            // For MIDI files the KAR parser tools are reset on every resume, including the
            // return from a playback screen.
            if ((audioFileInfo!=null) && (audioFileInfo.getFileType() == AudioFileInfo.AUDIO_FILE_MIDI))
                audioFileInfo.resetKarParserTools(this);
            if (autoplayNextTrack) {
                if (autoplayNextTrackRequested == NEXT_TRACK_REQUESTED) {
                    // Moving the flag from REQUESTED to AUTOPLAY_REQUESTED before advancing is
                    // what makes the next instance start playback on its own once loaded; if there
                    // is no next track, onNextTrackBtn_Clicked resets it to NOT_REQUESTED and the
                    // chain stops.
                    autoplayNextTrackRequested = NEXT_TRACK_AUTOPLAY_REQUESTED;
                    onNextTrackBtn_Clicked(null);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(mi);
    }

    private final void startLoading() {
        loadingInterrupted = false;
        // Cancelling the dialog sets loadingInterrupted, which the loader thread polls, and closes
        // the activity.
        loadingDialog = ProgressDialog.show( this, "", getString(R.string.playPanelActivity_LoadingDialog_Lbl), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                loadingInterrupted = true;
                finish();
            }
        } );

        new Thread( new Runnable() {
            @Override
            public void run() {
                final String[] infoNames = getResources().getStringArray(R.array.playPanelActivity_MetaInfoName);
                // Snapshot the request before loading, because loadingSuccess and loadingFailed
                // reset the static field. The copy is used below to skip the web lyrics dialog
                // while autoplaying, so an automatic advance is never held up waiting for user
                // input.
                byte nextTrackAutoplayReq = autoplayNextTrackRequested;
                try {
                    audioFileInfo = new AudioFileInfo(selectedFile, infoNames, PlayPanelActivity.this);
                    // After a cancel the activity is already finishing, so return without touching
                    // the dialog or the UI, and drop any pending autoplay.
                    if (loadingInterrupted) { autoplayNextTrackRequested=NEXT_TRACK_NOT_REQUESTED; return; }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingInterrupted) { autoplayNextTrackRequested=NEXT_TRACK_NOT_REQUESTED; return; }
                    // The assignment above never ran, so audioFileInfo stays null and every later
                    // step is guarded by a null check. The dialog is still dismissed below.
                    loadingFailed();
                }
                loadingDialog.dismiss();
            //if this is KAR file with lyrics and no charset is registered in the MIDI options file,
            //detect the correct encoding.
                if ( (audioFileInfo!=null) && (audioFileInfo.getFileType()==AudioFileInfo.AUDIO_FILE_MIDI) && (audioFileInfo.hasLyrics())
                        && (!MIDIOptionsActivity.hasMIDICharsetNameValue(MIDIOptionsActivity.getMIDIOptionsFile(PlayPanelActivity.this), audioFileInfo.getFileName())) ) {
                //now we have to find a charset which matches the loaded lyrics
                    String chname = audioFileInfo.detectCorrectEncoding(PlayPanelActivity.this);
                //and finally update the lyrics encoding
                    audioFileInfo.getKarParser().recreateLyrics(chname);
                    // The timed lyrics are built from the parser's lyrics, so they must be
                    // refreshed after recreateLyrics changes the encoding.
                    audioFileInfo.updateMidiTimedLyrics();
                }
                if (audioFileInfo != null)
                    loadingSuccess();
                // The web search for lyrics is offered only for mp3-only files, only when the option
                // is on, and never during autoplay.
                if ((nextTrackAutoplayReq!=NEXT_TRACK_AUTOPLAY_REQUESTED) &&
                        (audioFileInfo!=null) && (OptionsFragment.autoWebSearchForLyrics) &&
                        ((audioFileInfo.getFileType()==AudioFileInfo.AUDIO_FILE_MP3)) ) {
                    //Now shows the web search panel to retrieve lyrics
                    KaraokeWebGetterDialog d = KaraokeWebGetterDialog.getInstance();
                    d.showSearchNDownloadDialog(PlayPanelActivity.this, infoNames, audioFileInfo.getMP3Title(), audioFileInfo.getMP3Artist());
                    // Waits on this background thread until the user picks a result; null means
                    // nothing was chosen and the rest is skipped.
                    final URL chosenUrl = d.waitForChoose();
                    if (chosenUrl!=null) {
                        ArrayList<File> toAddToDB = new ArrayList<File>();
                //create folder for saving downloaded files
                        File downloadFolder = new File(SongArchiveFragment.archiveFolder.getAbsolutePath()+File.separatorChar+"DownloadedLRC");
                        // The folder is added to the database only if this call created it, so an
                        // existing folder is never added twice.
                        if (!downloadFolder.exists()) {
                            if (downloadFolder.mkdir()) toAddToDB.add(downloadFolder);
                        }
                //download the chosen file into the download folder
                        if (d.downloadChoosedFile(downloadFolder, selectedFile)) {
                            File downloadedFile = d.getDownloadedFile();
                //try to reparse the file and update loaded infos
                            try {
                                audioFileInfo.updateMp3WithLrc(downloadedFile, infoNames);
                //Now adds the downloaded files to the song database
                                toAddToDB.add(downloadedFile);
                                if (!loadingInterrupted)
                                    loadingSuccess();
                            } catch (Exception e) { e.printStackTrace();
                                if (!loadingInterrupted)
                                    loadingFailed();
                            }
                            // If reparsing failed, this list may hold only the new folder. The
                            // downloaded file is added only after a successful update.
                            if (toAddToDB.size() > 0)
                            {//add the new files to the database
                                    SQLiteDatabase wdb = SongArchiveFragment.getSongArchiveDatabaseOpener( PlayPanelActivity.this ).getWritableDatabase();
                                    for (File archivedFileName : toAddToDB) {
                                            SongArchiveDatabase.addToDB( wdb, archivedFileName, SongArchiveFragment.archiveFolder);
                                    }
                                    toAddToDB.clear();
                                    // Ask the archive list to reload when it next resumes, so the
                                    // new entries show up.
                                    SongArchiveFragment.notifyFileListChangedOnResume = true;
                            }
                        }
                    }

                }
            }
        } ).start();
    }

    private final void loadingSuccess() {
        // Called from the loader thread, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (metaDataTxt != null) {
                    metaDataTxt.setText(audioFileInfo.getCompleteAudioInfo() );
                    metaDataTxt.setTextColor(Color.WHITE);
                }
            //enables buttons if specified file can be played in some ways
                final boolean hasMusic = audioFileInfo.hasAudio();
                final boolean hasLyrics = audioFileInfo.hasLyrics();
                // With neither audio nor lyrics the file cannot be played at all, so a pending
                // autoplay is dropped here rather than left to fire later.
                if ((!hasMusic)&&(!hasLyrics)) {
                    setPlayable(false);
                    autoplayNextTrackRequested = NEXT_TRACK_NOT_REQUESTED;
                }
                else {
                    if (!hasMusic) {
                        musicToggleBtn.setEnabled(false);
                        musicToggleBtn.setChecked(false);
                    }
                    else {
                        musicToggleBtn.setEnabled(true);
                        musicToggleBtn.setChecked(true);
                    }
                    if (!hasLyrics) {
                        lyricsToggleBtn.setEnabled(false);
                        lyricsToggleBtn.setChecked(false);
                    }
                    else {
                        lyricsToggleBtn.setEnabled(true);
                        lyricsToggleBtn.setChecked(true);
                    }
            //all done. Start playback if autoplay was requested
                    if (autoplayNextTrackRequested == NEXT_TRACK_AUTOPLAY_REQUESTED) {
                        autoplayNextTrackRequested = NEXT_TRACK_NOT_REQUESTED;
                        onPlayBtn_Clicked(null);
                    }
                }
            }
        });
    }

    private final void loadingFailed() {
        // Reset happens at once, not in the posted Runnable, so a check made before the UI thread
        // runs already sees no request.
        autoplayNextTrackRequested = NEXT_TRACK_NOT_REQUESTED;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //the layout controls may not be initialized yet
                if (playBtn != null)
                    setPlayable(false);
                if (metaDataTxt != null) {
                    metaDataTxt.setText( getResources().getString( R.string.playPanelActivity_ErrorLoading ) );
                    metaDataTxt.setTextColor(Color.RED);
                }
                else {
                    Toast.makeText(PlayPanelActivity.this, R.string.playPanelActivity_ErrorLoading, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Needs initLayoutStuff to have run; the buttons are dereferenced without checks.
     */
    public final void setPlayable(boolean playable)
    {
        playBtn.setEnabled(playable);
        musicToggleBtn.setEnabled(playable);
        musicToggleBtn.setChecked(playable);
        lyricsToggleBtn.setEnabled(playable);
        lyricsToggleBtn.setChecked(playable);
    }

    public void onPlayBtn_Clicked(View v) {
    //check if need to play audio and/or lyrics
        boolean musicChecked = musicToggleBtn.isChecked();
        boolean lyricsChecked = lyricsToggleBtn.isChecked();
        byte audiotype = audioFileInfo.getFileType();
        // MIDI files always go to the MIDI player, even with lyrics off. Other types with lyrics
        // off use the no-lyrics player. MP3-only and unknown files with lyrics on start nothing.
        if ( (!musicChecked) &&(!lyricsChecked) )
            alertBox(getResources().getString(R.string.alert_MusicAndLyricsDisabled_Title),
                     getResources().getString(R.string.alert_MusicAndLyricsDisabled_Desc));
        else if ( (!lyricsChecked)&&(audiotype!=AudioFileInfo.AUDIO_FILE_MIDI) ) {
            // Players receive the loaded info through static fields set just before startActivity.
            NoLyricsPlaybackActivity.fileInfo = audioFileInfo;
            Intent newactivity = new Intent(this,NoLyricsPlaybackActivity.class);
            startActivity(newactivity);
        }
        else
            switch (audiotype) {
                case AudioFileInfo.AUDIO_FILE_MP3_G:
                case AudioFileInfo.AUDIO_FILE_CDG_ONLY:
                    CDGLyricsPlaybackActivity.fileInfo = audioFileInfo; CDGLyricsPlaybackActivity.audioActive = musicChecked;
                    Intent newactivity = new Intent(this,CDGLyricsPlaybackActivity.class);
                    startActivity(newactivity);
                    break;
                case AudioFileInfo.AUDIO_FILE_MP3_LRC:
                case AudioFileInfo.AUDIO_FILE_LRC_ONLY:
                    LRCLyricsPlaybackActivity.fileInfo = audioFileInfo; LRCLyricsPlaybackActivity.audioActive = musicChecked;
                    newactivity = new Intent(this,LRCLyricsPlaybackActivity.class);
                    startActivity(newactivity);
                    break;
                case AudioFileInfo.AUDIO_FILE_MIDI:
                    MIDILyricsPlaybackActivity.fileInfo = audioFileInfo; MIDILyricsPlaybackActivity.audioActive = musicChecked;
                    newactivity = new Intent(this,MIDILyricsPlaybackActivity.class);
                    startActivity(newactivity);
                    break;
            }
    }

    /**
     * The layout is inflated again, so all controls are rebuilt and the metadata text and the
     * controls' state are restored from the already-loaded info without reloading.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.play_panel);
        initLayoutStuff();
        if (metaDataTxt != null) {
            if (audioFileInfo!=null)
                metaDataTxt.setText( audioFileInfo.getCompleteAudioInfo() );
            metaDataTxt.setTextColor(Color.WHITE);
        }
        // The rebuilt controls start enabled and checked, so they are set again from the loading's
        // outcome; while the loading dialog shows, the loader thread still does it.
        if (audioFileInfo != null)
            loadingSuccess();
        else if (!loadingDialog.isShowing())
            loadingFailed();
    }

    private void alertBox(String title,String mymessage) {
            new AlertDialog.Builder(this)
            .setMessage(mymessage)
            .setTitle(title)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, null)
            .show();
    }

}
