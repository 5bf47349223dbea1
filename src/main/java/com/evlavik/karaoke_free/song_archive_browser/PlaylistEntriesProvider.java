package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.KaraokeFileManagingTools;
import com.evlavik.karaoke_free.OptionsFragment;
import com.evlavik.karaoke_free.SongArchiveFragment.Playlist;
import com.evlavik.karaoke_free.SongArchiveFragment.TrackInfo;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsManager;

import java.util.ArrayList;

/**
 * Much like the genre entries, lists the tracks of a playlist
 */
public class PlaylistEntriesProvider extends EntryListProvider {

	// ====> MEMBERS
	/** The playlist */
	private Playlist playlistToBrowse;
	/** The last search query */
	private String lastQuery;
	// <=========================== 
	
	/**
	 * Creates the list provider. These are the only inputs; the provider builds itself.
	 */
	public PlaylistEntriesProvider(Context c, OnMediaFileClickedListener lstnr, Playlist playlist) {
		super(c, lstnr);
		
		playlistToBrowse = playlist;
		lastQuery=null;
	}
	
	//////////////////////////////////////////////////////////////////////
	private ArrayList<TrackInfo> loadTrackList(){

		// This is read from the playlists file on every call, so edits show up on the next
		// regeneration.
		SharedPreferences plsp = PlaylistsManager.getPlaylistsFile(context);
		ArrayList<TrackInfo> res = PlaylistsManager.getAllPlaylistTracks(plsp, playlistToBrowse.Id);
		// Side effect: the count shown by getStatusString is only as fresh as the last load. A
		// null list counts as 0.
		playlistToBrowse.NumberOfTracks = res==null?0:res.size();
		return res;
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	public ListAdapter regenerateAdapter(String query) {
		// 1. Check the query
		if(query!=null && query.length()==0) query=null;
		
		if(query!=null) {
			query = query.replace('\'', '_').replace('\"', '_').toLowerCase();
		}
		ListAdapter res;
		
		if(query==null){ // Not in filter mode
			lastQuery=null;
			/** If there's an existing AlbumListAdapter, load into it */
			if(listAdapter!=null && listAdapter instanceof AlbumsListAdapter) {
				((AlbumsListAdapter)listAdapter).changeTracksList(loadTrackList());
				res = listAdapter;
			} else {
				res=new AlbumsListAdapter(loadTrackList(), inflater);
				listAdapter=res;
			} 
		}
		else if(query.equals(lastQuery) || lastQuery!=null && query.contains(lastQuery)==false || listAdapter==null || (listAdapter instanceof AlbumsListAdapter)==false){
			lastQuery = query;
			
			/** If there's an existing AlbumListAdapter, load into it */
			if(listAdapter!=null && listAdapter instanceof AlbumsListAdapter) {
				((AlbumsListAdapter)listAdapter).changeTracksList(loadTrackList());
				((AlbumsListAdapter)listAdapter).advanceSearchWithQuery(lastQuery);
				res = listAdapter;
			} else {
				res = new AlbumsListAdapter(loadTrackList(), inflater);
				((AlbumsListAdapter)res).advanceSearchWithQuery(lastQuery);
				listAdapter=res;
			}
		}
		else{ // Search in smaller domain: enhance performance
			// The query contains the previous, different one, so only the current results are
			// filtered. The same query again (a resume, a track changed) reloads above.
			lastQuery=query;
			((AlbumsListAdapter)listAdapter).advanceSearchWithQuery(lastQuery);
			res=listAdapter;
		}
		
		return res;
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	public void onAdapterItemClicked(int pos) {
		TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		if(track.dataFile!=null){
			((AlbumsListAdapter)listAdapter).changeAutoplayNextTrack_Level(OptionsFragment.AUTOPLAY_NEXT_TRACK_ONLY_PLAYLISTS);
			// The autoplay level is set just above, before playFile, so the adapter handed to the
			// listener already carries it.
			playFile(track.dataFile, listAdapter);
		}
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	public String getStatusString() {
		// E.g. a playlist named Party with 12 tracks shows "Party (12)".
		return playlistToBrowse==null?"UNNAMED PLAYLIST":playlistToBrowse.Name+" ("+playlistToBrowse.NumberOfTracks+")";
	}
	
	//////////////////////////////////////////////////////////////////////
	@Override
	public  boolean onAdapterItemLongClicked(int pos) {
		TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		if(track.dataFile == null) return false;
		KaraokeFileManagingTools filesTools = new KaraokeFileManagingTools((Activity)context,track.dataFile, changedListener);
		return filesTools.OnItemLongClicked(inflater);
	}

}
