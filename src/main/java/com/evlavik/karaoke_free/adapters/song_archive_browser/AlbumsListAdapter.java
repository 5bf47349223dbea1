package com.evlavik.karaoke_free.adapters.song_archive_browser;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlavik.karaoke_free.OptionsFragment;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.SongArchiveFragment.Playlist;
import com.evlavik.karaoke_free.SongArchiveFragment.TrackInfo;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/** This class abstracts a tracks list, optionally headed by a group title.
 * Contains methods to filter the list and to find playable items
 */
public class AlbumsListAdapter implements ListAdapter{
    private ArrayList<TrackInfo> tracksList;
    private LayoutInflater inflater;
    private ArrayList<DataSetObserver> observers=new ArrayList<DataSetObserver>();
    private int autoplayNextTrack_Level;
    
    /**
     * Position 0 is a header entry built from the playlist name, followed by the given tracks; the
     * list itself is a new one.
     */
    public AlbumsListAdapter(Playlist playlist, ArrayList<TrackInfo> tracks, LayoutInflater inf){
        tracksList = new ArrayList<TrackInfo>();
        inflater = inf;
        tracksList.add(new SongArchiveFragment.TrackInfo(playlist.Name));
        tracksList.addAll(tracks);
        autoplayNextTrack_Level = OptionsFragment.AUTOPLAY_NEXT_TRACK_ALWAYS;
    }

    /**
     * Keeps the caller's list itself, so advanceSearchWithQuery removes entries from that list
     * too.
     */
    public AlbumsListAdapter(ArrayList<TrackInfo> tracks, LayoutInflater inf){
        this.tracksList = tracks;
        inflater = inf;
        autoplayNextTrack_Level = OptionsFragment.AUTOPLAY_NEXT_TRACK_ALWAYS;
    }
    
    /**
     * Each file becomes a TrackInfo with its array index, its name and the file; a null or empty
     * array gives an empty list.
     */
    public AlbumsListAdapter(File[] tracks, LayoutInflater inf){
        tracksList = new ArrayList<TrackInfo>();
        inflater = inf;
        if (tracks != null && tracks.length > 0) {
            tracksList.ensureCapacity(tracks.length);
            // Starting at -1 with a pre-increment visits indices 0 to length-1.
            for (int i=-1, length=tracks.length;
                    ++i<length;){
                tracksList.add(new TrackInfo(i, tracks[i].getName(), tracks[i]));
            }
        }
        autoplayNextTrack_Level = OptionsFragment.AUTOPLAY_NEXT_TRACK_ALWAYS;
    }

    /**
     * If you don't want to autoloop the folder, you can change the autoplay
     * level
     * @param newLevel the autoplay level to set
     */
    public void changeAutoplayNextTrack_Level(int newLevel) {
        this.autoplayNextTrack_Level = newLevel;
    }

    public int getAutoplayNextTrack_Level() {
        return autoplayNextTrack_Level;
    }

    public void changeTracksList(ArrayList<TrackInfo> newTracksList) {
        this.tracksList = newTracksList;
    }

    /**
     * Removes in place every file entry whose track name and file name both lack the query;
     * headers (null dataFile) always stay. Only the names are lowercased, so "love" keeps "Love
     * Song.kar" but "Love" drops it.
     */
    public void advanceSearchWithQuery(String query){
        TrackInfo tf;
        for (Iterator<TrackInfo> it = tracksList.iterator(); it.hasNext();){
            tf = it.next();
            if (tf.dataFile != null
                    && ( ! tf.trackName.toLowerCase().contains(query))
                    && ( ! tf.dataFile.getName().toLowerCase().contains(query)))
                it.remove();
        }
    }

    /**
     * Returns a new adapter over a filtered list with the same autoplay level. && binds tighter
     * than ||, so headers are always kept and the file checks (exists, not a directory, playable
     * type) apply only to file entries.
     */
    public AlbumsListAdapter createPlayableCopy() {
        ArrayList<TrackInfo> newTracksList = new ArrayList<TrackInfo>();
        newTracksList.ensureCapacity(tracksList.size());
        File f;
        for (TrackInfo ti : tracksList){
            // Group headers are kept, files only if they are playable
            if (    ti.dataFile == null
                    || (f = ti.dataFile).isDirectory() == false
                    && f.exists()
                    && (f instanceof SongArchiveDatabase.TrueKaraokeFile ?
                            ((SongArchiveDatabase.TrueKaraokeFile)f).getMediaFileType() != 127
                            :
                            SongArchiveFragment.isAllowedKaraokeFormat(f.getName())))
                    newTracksList.add(ti);
        }
        AlbumsListAdapter res = new AlbumsListAdapter(
                newTracksList,
                inflater);
        res.changeAutoplayNextTrack_Level(autoplayNextTrack_Level);
        return res;
    }
    
    @Override
    public int getCount() {
        return tracksList.size();
    }

    @Override
    public TrackInfo getItem(int position) {
        return tracksList.get(position);
    }

    /**
     * 
     * @param f
     * @return the index of the specified file, or -1
     */
    public int getIndexByFile(File f){
        // Matches by File.equals on paths; the returned index counts header rows too.
        if (f != null) {
            int curr=0;
            File itemFile;
            for (Iterator<TrackInfo> it = tracksList.iterator();
                    it.hasNext();
                    curr++) {
                if ((itemFile = it.next().dataFile) != null
                        && itemFile.equals(f))
                    return curr;
            }
        }
        return -1;
    }
    
    /** This method check if the list provides at least one TrackInfo
     * with a valid file
     * @return true only if at least one item is valid, else false
     */
    public boolean hasValidItems(){
        // Checks only isFile and the file name's format, not the TrueKaraokeFile type test used by
        // createPlayableCopy.
        if (tracksList != null){
            File nextFile;
            for (Iterator<TrackInfo> iter = tracksList.iterator();
                    iter.hasNext();)
                if ((nextFile = iter.next().dataFile) != null
                        && nextFile.isFile()
                        && SongArchiveFragment.isAllowedKaraokeFormat(nextFile.getName()))
                    return true;
        }
        return false;
    }
    
    /** This method check is the specified index in the tracklist is the 
     * last one containing a valid song<br>
     * Also returns true if the tracklist is null.
     * @param index the index to check
     * @return true only if the track at index [index] is the last one 
     * containing a valid song or if the tracklist is null, else false
     */
    public boolean isIndexLastValidItem(int index){
        // Also true when no valid item follows, including when the list has none at all.
        return (tracksList == null) || (getNextValidItemIndex(index) == -1);
    }

    /** This method check is the specified index in the tracklist is the 
     * first one containing a valid song<br>
     * Also returns true if the tracklist is null.
     * @param index the index to check
     * @return true only if the track at index [index] is the first one 
     * containing a valid song or if the tracklist is null, else false
     */
    public boolean isIndexFirstValidItem(int index){
        return (tracksList == null) || (getPreviousValidItemIndex(index) == -1);
    }

    /** This method returns the next list index containing a valid playable file
     * 
     * @param currIndex the list index to use as offset
     * @return -1 if there is no later valid index or if the list is null, else returns 
     * the next valid index
     */
    public int getNextValidItemIndex(int currIndex){
        if (tracksList != null){
            int nextIndex = currIndex;
            File nextFile;
            // Search starts at currIndex+1, so passing -1 finds the first valid item.
            for (int length = tracksList.size(); ++nextIndex<length;){
                if ((nextFile=tracksList.get(nextIndex).dataFile) != null
                            && nextFile.isFile()
                        && SongArchiveFragment.isAllowedKaraokeFormat(nextFile.getName()))
                    return nextIndex;
            }
        }
        return -1;
    }

    /** This method returns the previous list index containing a valid playable file
     * 
     * @param currIndex the list index to use as offset
     * @return -1 if there is no earlier valid index or if the list is null, else returns 
     * the previous valid index
     */
    public int getPreviousValidItemIndex(int currIndex){
        if (tracksList != null){
            int prevIndex = currIndex;
            File prevFile;
            // Search starts at currIndex-1, so passing getCount() finds the last valid item.
            while (--prevIndex>=0){
                if ((prevFile=tracksList.get(prevIndex).dataFile) != null
                            && prevFile.isFile() 
                        && SongArchiveFragment.isAllowedKaraokeFormat(prevFile.getName()))
                    return prevIndex;
            }
        }
        return -1;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private View getTrackView(TrackInfo currInfo, View convertView) {
        return SongArchiveFragment.inflateFileBrowserListItem(
                inflater, 
                currInfo.dataFile, 
                convertView);
    }

    private View getAlbumView(TrackInfo currInfo, View convertView) {
        View resView;
        // Tag 12 marks a group-title row; a recycled view is reused only if it carries that tag,
        // otherwise a fresh one is inflated.
        if ( convertView == null
                || !convertView.getTag().equals(12))
            resView = inflater.inflate(R.layout.song_archive_group_list_item_layout, null);
        else
            resView = convertView;
        TextView txt = (TextView)resView.findViewById(R.id.listItemText);
        txt.setText(currInfo.trackName);
        resView.setTag(12);
        return resView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions outside the list give null.
        if (position < 0
            || position >= tracksList.size())
            return null;
        else {
            TrackInfo currInfo = tracksList.get(position);
            return currInfo.dataFile == null?
                   getAlbumView(currInfo, convertView)
                   :
                   getTrackView(currInfo, convertView);
            }
    }
    
    @Override
    public int getItemViewType(int position) {
        // 1 for header rows and 0 for track rows; both must stay below getViewTypeCount().
        return (tracksList.get(position).dataFile == null ? 
                1
                :
                0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when a search removes entries.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return tracksList.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so they cannot be clicked.
        return tracksList.get(position).dataFile != null;
    }

}
