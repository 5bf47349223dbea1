package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.KaraokeFileManagingTools;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;

import java.util.ArrayList;

/**
 * Lists an artist's tracks from MediaStore, grouped under an album header entry, with the same
 * incremental search as the album view.
 */
public class ArtistEntriesProvider extends EntryListProvider
{
	private String artistName;
	private SongArchiveFragment.Artist artistToBrowse;
	private String lastQuery;	

	
	
	@Override
	public String getStatusString()
	{
		return artistName;
	}
	
	
	
	public ArtistEntriesProvider(Context c, OnMediaFileClickedListener lstnr, SongArchiveFragment.Artist artist)
	{
		super(c, lstnr);
		
		artistToBrowse = artist;
		artistName = artist.Name;
		lastQuery = null;
		if(artistName==null ||artistName.length()==0 )
			artistName="UNNAMED ARTIST";
	}
	
	
	private ArrayList<SongArchiveFragment.TrackInfo> queryMediaStore()
	{
		final Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // IS_MUSIC != 0 excludes non-music audio; the artist id is a number joined into the
        // selection.
        final String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + android.provider.MediaStore.Audio.Media.ARTIST_ID + " = " + artistToBrowse.Id;
        final String[] proj = 
        {
        	android.provider.MediaStore.Audio.Media.TITLE,
        	android.provider.MediaStore.Audio.Media.DATA,
        	android.provider.MediaStore.Audio.Media.ALBUM       	
        };
        
		// Sorting by ALBUM first keeps each album's tracks contiguous, so one header per album is
		// enough. Column indexes 0, 1 and 2 follow proj: TITLE, DATA and ALBUM.
		final Cursor musiccursor = ((Activity)context).managedQuery(allsongsuri, proj, selection, null, android.provider.MediaStore.Audio.Media.ALBUM + " ASC" + ", " + android.provider.MediaStore.Audio.Media.TRACK + " ASC");
        		
		
		SongArchiveFragment.TrackInfo currTrack;
		ArrayList<SongArchiveFragment.TrackInfo> tracksList = new ArrayList<SongArchiveFragment.TrackInfo>();			
		
		String currAlbum = null;
		while(musiccursor.moveToNext())
		{
			//creating track itself
			currTrack = new SongArchiveFragment.TrackInfo(musiccursor.getString(0), musiccursor.getString(1));
			
			//adding album, if needed
			final String newAlbum = musiccursor.getString(2);
			// A header is inserted whenever the album name changes. A null album leaves currAlbum
			// null, so each such track gets its own header.
			if(currAlbum==null || !currAlbum.equals(newAlbum))
			{
				currAlbum = newAlbum;
				tracksList.add(new SongArchiveFragment.TrackInfo(newAlbum));
			}
			
			//finally, adding track itself
			tracksList.add(currTrack);
		}
		
		return tracksList;
	}
	
	
	
	@Override
	public ListAdapter regenerateAdapter(String query)
	{
		// An empty query is treated like null, which means non-search mode.
		if(query!=null && query.length()==0)
			query = null;
		
		if(query!=null)
		{
			//punch the quotes for sanitizing the provided query
			query = query.replace('\'','_');
			query = query.replace('"','_');
			// Quotes become '_' and the text is lowercased before searching.
			query = query.toLowerCase();
		}
		
		ListAdapter newListAdapter;
		
		/*
		 *  four scenes are possible:
		 *  (1) non-search mode, with or without list change		 	
		 *	(2) new search, with or without list change
		 *	(3) advancing search, without list change
		 *	(4) advancing search, with list change
		 *
		 *	(1), (2), (3) and (4) - all of them should end up with displaying current browser mode results
		 */
		
		
		if(query==null)
		{
			//cleanup variables to work in non-search mode (1)
			lastQuery=null;
			
			
			if(listAdapter==null || !(listAdapter instanceof AlbumsListAdapter))
			{
				//there was no good list adapter, creating a new one (1.1)
				newListAdapter = new AlbumsListAdapter(queryMediaStore(), inflater);
				listAdapter = newListAdapter;
			}
			else
			{
				//the list adapter might be in the search mode, or can have old content
				//changing it's list of tracks (1.2)
				((AlbumsListAdapter)listAdapter).changeTracksList(queryMediaStore());
			}
		}
		else
		if(query.equals(lastQuery) || (lastQuery!=null && !query.contains(lastQuery)) ||  //same query again, or no last query prefix (2)
			listAdapter==null || !(listAdapter instanceof AlbumsListAdapter)) //no existing adapter to work on (2)
		{
			lastQuery = query;
			//search adapter needs to perform full search and therefore needs a full list to search in (2)
			if(listAdapter!=null && listAdapter instanceof AlbumsListAdapter)
			{
				//changing list in existing adapter, and try searching in it
				((AlbumsListAdapter)listAdapter).changeTracksList(queryMediaStore());
				((AlbumsListAdapter)listAdapter).advanceSearchWithQuery(lastQuery);
			}
			else
			{					
				newListAdapter = new AlbumsListAdapter(queryMediaStore(), inflater);
				
				//search adapter needs to perform full search and therefore needs a full list to search in (2)
				((AlbumsListAdapter)newListAdapter).advanceSearchWithQuery(lastQuery);
				listAdapter = newListAdapter;
			}				
		}
		else
		{
			//search adapter needs to perform only advancing search - therefore it needs to have needed list to search in  (3)
			lastQuery = query;
			((AlbumsListAdapter)listAdapter).advanceSearchWithQuery(lastQuery);
		}
		
		
		return listAdapter;
	}
	
	
	
	
	@Override
	public void onAdapterItemClicked(final int pos)
	{
		// Header rows and broken items have no data file and are ignored on click.
		final SongArchiveFragment.TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		if(track.dataFile!=null)
		{
			playFile(track.dataFile, listAdapter);
		}
	}
	
	
	
	
	@Override
	public boolean onAdapterItemLongClicked(final int pos)
	{
		final SongArchiveFragment.TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		
		//some broken track item
		if(track.dataFile==null)
			return false;

		// Needs an Activity context; list changes are reported through changedListener.
		final KaraokeFileManagingTools filesTools = new KaraokeFileManagingTools((Activity)context, track.dataFile, changedListener);
		return filesTools.OnItemLongClicked(inflater);
	}
}
