/*
 * Feeds a fixed array of ZippedTrackInfo entries to a list view. An entry without a dataFile is
 * shown as a title row for its archive, and any other entry as a track row. Title rows use the
 * group layout tagged 12 and are disabled. Track rows are built by SongArchiveFragment with the
 * karaoke list item layout. The array is kept by reference and is never changed here.
 */
package com.evlavik.karaoke_free.adapters.song_archive_browser;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.SongArchiveFragment.ZippedTrackInfo;

import java.util.ArrayList;

public class ZippedTracksListAdapter implements ListAdapter{
    
    /**
     * getCount and isEmpty treat a null array as empty, but getItem, getView, getItemViewType and
     * isEnabled index it directly, so they expect a non-null array.
     */
    private ZippedTrackInfo[] tracksList;
    private LayoutInflater inflater;
    private ArrayList<DataSetObserver> observers=new ArrayList<DataSetObserver>();
    
    public ZippedTracksListAdapter(
                ZippedTrackInfo[] tracks,
                LayoutInflater inf){
        inflater = inf;
        tracksList = tracks;
    }

    @Override
    public int getCount() {
        return tracksList == null ? 0 : tracksList.length;
    }

    @Override
    public ZippedTrackInfo getItem(int position) {
        return tracksList[position];
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private View getTrackView(ZippedTrackInfo currInfo, View convertView) {
        return SongArchiveFragment.inflateZippedKaraokeFileBrowserListItem(
                inflater, 
                currInfo, 
                convertView, 
                R.layout.song_archive_karaoke_list_item_layout);
    }

    private View getZipTitleView(String zipName, View convertView) {
        View resView;
        // A recycled view is reused only when it carries tag 12, the tag this method sets, so a
        // track row is never rewritten as a title.
        if ( convertView == null
                || !convertView.getTag().equals(12))
            resView = inflater.inflate(R.layout.song_archive_group_list_item_layout, null);
        else
            resView = convertView;
        TextView txt = (TextView)resView.findViewById(R.id.listItemText);
        txt.setText(zipName);
        resView.setTag(12);
        return resView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 0
            || position >= tracksList.length)
            return null;
        else {
            // A null dataFile selects the title view. getItemViewType applies the same test (1 for
            // a title, 0 for a track), so the list recycles each kind separately, matching
            // getViewTypeCount of 2.
            return tracksList[position].dataFile == null ?
                   getZipTitleView(tracksList[position].trackName, convertView)
                   :
                   getTrackView(tracksList[position], convertView);
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        return tracksList[position].dataFile == null ?
               1
               :
               0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and they stay stable because nothing here reorders or replaces the
        // array.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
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
        // Returns false because title rows, those without a dataFile, are disabled by isEnabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return tracksList[position].dataFile != null;
    }

}
