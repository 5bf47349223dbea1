/*
 * List adapter for a playlist's tracks, backed by a plain array and a list of data set observers
 * that it keeps itself. SongArchiveFragment inflates each row from the track's data file. Each
 * row's delete, up and down buttons get the listeners shared across all rows, plus the row
 * position as their tag. setNewTracksList swaps the array and calls onChanged on every observer,
 * which is how the list redraws after an edit.
 */
package com.evlavik.karaoke_free.playlists_mngr;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;

import java.util.ArrayList;

public class PlaylistElementsListAdapter implements ListAdapter
{
    private LayoutInflater inflater;
	private SongArchiveFragment.TrackInfo[] tracksList;
    /**
     * Filled by registerDataSetObserver. The ListView registers here when the adapter is set,
     * which lets setNewTracksList trigger a redraw.
     */
    private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private View.OnClickListener deleteBtnListener;
    private View.OnClickListener upBtnListener;
    private View.OnClickListener downBtnListener;
    
    
    public PlaylistElementsListAdapter(SongArchiveFragment.TrackInfo[] tracks, LayoutInflater inf, View.OnClickListener delListener, View.OnClickListener upListener, View.OnClickListener downListener)
    {
    	inflater = inf;
    	tracksList = tracks;
    	deleteBtnListener = delListener;
    	upBtnListener = upListener;
    	downBtnListener = downListener;
    }
   
    
    /** actions **/
    
    // Replaces the shown tracks and notifies all registered observers.
    public void setNewTracksList(SongArchiveFragment.TrackInfo[] tracks)
    {
    	tracksList = tracks;
    	
    	for(DataSetObserver obs : observers) obs.onChanged();
    }
    
    
    /** getters/setters **/
    
	@Override
	public int getCount()
	{
		return tracksList == null ? 0 : tracksList.length;
	}
	
	@Override
	public Object getItem(int position)
	{
		return (tracksList != null && position >= 0 && position < tracksList.length) ? tracksList[position] : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Returns the track's Id, or the position itself when there is no array or the position is
		// out of range. hasStableIds reports these ids as stable.
		return (tracksList != null && position >= 0 && position < tracksList.length) ? tracksList[position].Id : position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// All elements share a single view type.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // convertView is passed on so a row view can be reused. The array is indexed directly, so
	    // position must be a valid index.
	    View v = SongArchiveFragment.inflateEditKaraokeFileBrowserListItem(inflater, tracksList[position].dataFile, convertView);
	
	    // If no view comes back, null is returned as is and no buttons are wired.
	    if(v != null)
	    {
	    	ImageButton deleteBtn = (ImageButton)v.findViewById(R.id.listItemDeleteBtn);
	    	deleteBtn.setOnClickListener(deleteBtnListener);
	    	// The tag holds the current position, which the activity reads back as an index into
	    	// its track list. It is reset on every call, so a reused row never keeps an old
	    	// position.
	    	deleteBtn.setTag(Integer.valueOf(position));
	    	ImageButton moveUpBtn = (ImageButton)v.findViewById(R.id.listItemMoveUpBtn);
	    	moveUpBtn.setOnClickListener(upBtnListener);
	    	moveUpBtn.setTag(Integer.valueOf(position));
	    	ImageButton moveDownBtn = (ImageButton)v.findViewById(R.id.listItemMoveDownBtn);
	    	moveDownBtn.setOnClickListener(downBtnListener);
	    	moveDownBtn.setTag(Integer.valueOf(position));
	    }
	    
	    return v;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	@Override
	public boolean isEmpty()
	{
		return tracksList == null || tracksList.length == 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		observers.add(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		observers.remove(observer);
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
    
}
