/*
 * Serves a fixed array of playlists to a list view, with one view type and every row enabled. A
 * null array counts as empty in getCount and isEmpty, while getItem and getItemId fall back to
 * null and to the position when asked outside the array. Each row is drawn by the song archive
 * fragment's shared playlist row inflater, which may reuse the given convertView.
 */
package com.evlavik.karaoke_free.playlists_mngr;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.SongArchiveFragment;

import java.util.ArrayList;

/**
 * Implements ListAdapter directly over a fixed array of playlists. Row ids are the playlists' Ids,
 * which keep their gaps after a deletion.
 */
public class PlaylistsListAdapter implements ListAdapter
{
    private LayoutInflater inflater;
	private SongArchiveFragment.Playlist[] playlistsList;
    private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    
    
    public PlaylistsListAdapter(SongArchiveFragment.Playlist[] playlists, LayoutInflater inf)
    {
    	inflater = inf;
    	playlistsList = playlists;
    }
    
    
    /** getters/setters **/
    
	@Override
	public int getCount()
	{
		return playlistsList == null ? 0 : playlistsList.length;
	}
	
	@Override
	public SongArchiveFragment.Playlist getItem(int position)
	{
		return (playlistsList != null && position >= 0 && position < playlistsList.length) ? playlistsList[position] : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Outside the array the position stands in as the id: with two playlists, position 5
		// yields id 5.
		return (playlistsList != null && position >= 0 && position < playlistsList.length) ? playlistsList[position].Id : position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Never called with null: a null playlist would draw the 'edit playlists' row.
		return SongArchiveFragment.inflateFileBrowserPlaylistListItem(inflater, playlistsList[position], convertView);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids come from each playlist's Id, not its position, so a row keeps its id while the
		// array stays the same.
		return true;
	}
	
	@Override
	public boolean isEmpty()
	{
		return playlistsList == null || playlistsList.length == 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Registered observers are kept in a list here.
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
