/*
 * Builds a search page with two expandable sections: one opens an external MIDI search web page
 * for a typed query, and the other looks up LRC lyric files by title and artist. onCreateView
 * inflates the layout, wires each button to its handler and moves each section's form out of the
 * page body into that section's expandable panel. The LRC search runs on a worker thread that
 * shows a search-and-download dialog and waits for the user's choice. It saves the chosen file in
 * the archive's LRC download folder, then hands it to playFile on the UI thread, which opens
 * PlayPanelActivity.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.karaoke_free.karaoke_web_getter.KaraokeWebGetterDialog;
import com.evlavik.karaoke_free.widgets.ExpandablePanel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class WebSearchFragment extends Fragment {
    
    /**
     * Bound in onCreateView and read by the click handlers, so they stay null until the view has
     * been created.
     */
    private EditText MIDISearchET, LRCTitleSearchET, LRCArtistSearchET;
    private CheckBox MIDISearchOnlyLyricsCB;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container itself.
        View v = inflater.inflate(R.layout.search_panel, container, false);
        
        // Both section headers include the same category layout with a generic title view, so each
        // label is set here per section.
        View sectionHeader = v.findViewById(R.id.searchPanel_MIDISearch_CatLayout);
        TextView sectionLabel = (TextView) sectionHeader.findViewById(R.id.preference_category_title);
        sectionLabel.setText(R.string.searchPanel_MIDISearch_CatLbl);
        
        MIDISearchET = (EditText) v.findViewById(R.id.searchPanel_MIDISearch_TextField);
        MIDISearchOnlyLyricsCB = (CheckBox) v.findViewById(R.id.searchPanel_MIDISearch_OnlyWithLyricsCB);
        Button btn = (Button) v.findViewById(R.id.searchPanel_MIDISearch_Btn);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onMIDISearchButtonClicked();
            }
        });

        LRCTitleSearchET = (EditText) v.findViewById(R.id.searchPanel_LRCSearch_Title_TextField);
        LRCArtistSearchET = (EditText) v.findViewById(R.id.searchPanel_LRCSearch_Artist_TextField);
        sectionHeader = v.findViewById(R.id.searchPanel_LRCSearch_CatLayout);
        sectionLabel = (TextView) sectionHeader.findViewById(R.id.preference_category_title);
        sectionLabel.setText(R.string.searchPanel_LRCSearch_CatLbl);
        btn = (Button) v.findViewById(R.id.searchPanel_LRCSearch_Btn);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onLRCSearchButtonCLicked();
            }
        });

        LinearLayout pageContent = (LinearLayout) v.findViewById(R.id.searchPanel_PageContent);
        
        // Recall panel for MIDI tracks search
        View categoryPanel 
                = pageContent.findViewById(R.id.searchPanel_MIDISearch_CatLayout);
        LinearLayout categoryPanelContent 
                = (LinearLayout) 
                categoryPanel.findViewById(R.id.preference_category_expander_content);
        // Remove view from old hierarchy
        View searchPanel = pageContent.findViewById(R.id.searchPanel_MIDISearch_CatContent);
        // Detaching first is required because a View can have only one parent; adding it to the
        // panel while it is still in pageContent would throw IllegalStateException.
        pageContent.removeView(searchPanel);
        // Add a separator, then move the search content into the panel
        categoryPanelContent.addView(OptionsFragment.createPreferencesSeparator(inflater, categoryPanelContent));
        categoryPanelContent.addView(searchPanel);
        
        // Now repeat for LRC tracks search
        categoryPanel 
                = pageContent.findViewById(R.id.searchPanel_LRCSearch_CatLayout);
        categoryPanelContent 
                = (LinearLayout)
                categoryPanel.findViewById(R.id.preference_category_expander_content);
        // Remove view from old hierarchy
        searchPanel = pageContent.findViewById(R.id.searchPanel_LRCSearch_CatContent);
        pageContent.removeView(searchPanel);
        // Add a separator, then move the search content into the panel
        categoryPanelContent.addView(OptionsFragment.createPreferencesSeparator(inflater, categoryPanelContent));
        categoryPanelContent.addView(searchPanel);
        
        return v;
    }
    
    /**
     * Relies on getView(), so it only works after onCreateView has returned a view, and the MIDI
     * section layout must be an ExpandablePanel for the cast to hold.
     */
    public void presentationAnimationStart(){
        ExpandablePanel categoryPanel
        = (ExpandablePanel) getView().findViewById(R.id.searchPanel_MIDISearch_CatLayout);
        categoryPanel.expand();
        categoryPanel.findViewById(R.id.searchPanel_MIDISearch_TextField).requestFocus();
    }
    
    final void onMIDISearchButtonClicked(){
        // Trimming makes input made only of spaces count as empty, so it shows the toast instead
        // of starting a search.
        String toSearch = MIDISearchET.getText().toString().trim();
        if (toSearch == null || toSearch.length() == 0){
            Toast.makeText(getActivity(), R.string.searchPanel_NoValueInsertedMsg, Toast.LENGTH_LONG).show();
        }
        else{
            try {
                // The query is form-encoded as UTF-8, so "a b&c" is sent as "a+b%26c"; results per
                // page are fixed at 50 and the lyrics flag is appended only when the checkbox is
                // ticked.
                Utils.goToUri(
                        getActivity(), 
                        "http://www.vanbasco.com/it/search.html?q="+
                        URLEncoder.encode(toSearch, "UTF-8")+"&resultsperpage=50"+
                        (MIDISearchOnlyLyricsCB.isChecked()?"&lyrics=on":""));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    final void onLRCSearchButtonCLicked(){
        final String titleToSearch = LRCTitleSearchET.getText().toString().trim();
        final String artistToSearch = LRCArtistSearchET.getText().toString().trim();
        // The search goes ahead when either field has text; only both empty shows the toast.
        if ((titleToSearch == null || titleToSearch.length() == 0) && (artistToSearch == null || artistToSearch.length() == 0)){
            Toast.makeText(getActivity(), R.string.searchPanel_NoValueInsertedMsg, Toast.LENGTH_LONG).show();
        }
        else{
            // Taken while the page is attached: the worker may outlive it (screen turned or left).
            final Activity activity = getActivity();
            // Runs off the UI thread because waitForChoose waits for the user's choice in the
            // dialog before it returns.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    String[] metaInfoNames = activity.getResources().getStringArray(R.array.playPanelActivity_MetaInfoName);
                    KaraokeWebGetterDialog getter = KaraokeWebGetterDialog.getInstance();
                    getter.showSearchNDownloadDialog(
                            activity, 
                            metaInfoNames, 
                            titleToSearch, 
                            artistToSearch);
                    // A null URL means nothing was chosen, and the thread then ends without
                    // downloading.
                    URL lrcUrl = getter.waitForChoose();
                    if (lrcUrl != null){
                        // The user has chosen some file
                        // Make sure the download folder exists
                        File downloadFolder = new File(SongArchiveFragment.archiveFolder.getAbsolutePath()+File.separatorChar+SongArchiveFragment.DOWNLOAD_FOLDER_FOR_LRC);
                        // mkdir creates only the last folder level, so the archive folder itself
                        // must already exist.
                        if (!downloadFolder.exists())
                            downloadFolder.mkdir();
                        String tts, ats, tot;
                        // An empty part becomes a single space, so title "Yesterday" with no
                        // artist gives "  - Yesterday" before stripping, and the file is saved
                        // with ".lrc" appended.
                        tts = (titleToSearch==null||titleToSearch.length()==0)?" ":titleToSearch;
                        ats = (artistToSearch==null||artistToSearch.length()==0)?" ":artistToSearch;
                        tot = ats+" - "+tts;
                        // Each character listed in Utils.FILE_PATH_ILLEGAL_CHARACTERS is deleted
                        // so the text can serve as a file name.
                        for (char illegalChar : Utils.FILE_PATH_ILLEGAL_CHARACTERS)
                            tot = tot.replace(""+illegalChar, "");
                        // getDownloadedFile is read only after downloadChoosedFile reports
                        // success.
                        if (getter.downloadChoosedFile(downloadFolder, tot+".lrc")){
                            // The user has choosed and has downloaded some file
                            final File f = getter.getDownloadedFile();
                            // playFile starts an activity, so it is posted to the UI thread of the
                            // activity captured before the thread began.
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // A page detached meanwhile starts nothing; the file stays in DownloadedLRC.
                                    if (getActivity() != null)
                                        playFile(f);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * Hands the file to the player through static fields rather than intent extras, and clears
     * playingListAdapter so no earlier list stays set. A null file does nothing. getActivity()
     * must be non-null here, which the posted runnable checks first.
     */
    public final void playFile(File f){
        if (f != null){
            PlayPanelActivity.selectedFile=f;
            PlayPanelActivity.playingListAdapter = null;
            Intent newactivity=new Intent(getActivity(), PlayPanelActivity.class);
            startActivity(newactivity);
        }
    }
}
