/*
 * Wraps another song archive adapter and adds one extra group at position 0, which lists all
 * tracks from a file array held here. Every other group position is shifted down by one and handed
 * to the inner adapter. getInternalChildsList and changeInternalChildsList keep the all-tracks
 * list locally and route every other type identifier to the inner adapter. advanceSearchWithQuery
 * narrows all seven lists in place with a substring match on names, so repeated calls can only
 * shrink them. Notification toggles are forwarded to the inner adapter, so both layers can be
 * silenced together.
 */
package com.evlavik.karaoke_free.adapters.song_archive_browser.main_expandable_list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.SongArchiveFragment.Album;
import com.evlavik.karaoke_free.SongArchiveFragment.Artist;
import com.evlavik.karaoke_free.SongArchiveFragment.Genre;
import com.evlavik.karaoke_free.SongArchiveFragment.Playlist;
import com.evlavik.karaoke_free.cloud.CloudService;

import java.io.File;
import java.util.ArrayList;

public class OnSearchSongArchiveListAdapter extends SongArchiveBaseListAdapter{
	/* Il Tab di Ricerca comprende i gruppi del songArchiveBrowser per la musica, più un nuovo gruppo per l'archivio 
	 * generale di tutte le tracce */
	
	/* Costanti interne */
	// Gruppo
	public static final int SEARCH_TAB_GROUP_ID = 0;
	/**
	 * getGroupCount returns this constant instead of asking the inner adapter, so positions 1 to 6
	 * are assumed to map onto inner groups 0 to 5.
	 */
	public static final int GROUPS_COUNT = 7;
	// Tipi dei figli
	public static final int ALL_TRACKS_FILE_TYPE_ID = 0x06;


	/* Variabili interne */
	private File[] allTracksFilesList = null;
	/**
	 * Receives every call for group positions other than SEARCH_TAB_GROUP_ID, with the position
	 * reduced by one; it can be replaced through changeInnerAdapter.
	 */
	private SongArchiveBaseListAdapter innerAdapter;
	
	
	/* Liste di lavoro */
	private String searchTabLbl;

	
	/**
	 * The arrays are stored by reference, and the label gets the same two-tab padding that the
	 * inner adapter uses for its own group labels.
	 */
	public OnSearchSongArchiveListAdapter(Activity parentActivity, File[] allTracks, SongArchiveBaseListAdapter innerAdapter){
		super(parentActivity);
		this.innerAdapter = innerAdapter;
		this.allTracksFilesList = allTracks;
		
		// Liste di lavoro
		searchTabLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_SearchTabGroup);
	}
	
	public void changeInnerAdapter(SongArchiveBaseListAdapter newInnerAdapter){
		this.innerAdapter = newInnerAdapter;
		notifyObservers();
	}
	

	/**
	 * Forwarding is needed because filtered lists other than all tracks are written into the inner
	 * adapter, which notifies its own observers rather than this adapter's.
	 */
	@Override
	public void setAreNotificationsToObserversEnabled(boolean state) {
		super.setAreNotificationsToObserversEnabled(state);
		innerAdapter.setAreNotificationsToObserversEnabled(state);
	}
	
	/**
	 * Names are lowercased before the contains check but the query is not, so the caller must pass
	 * it in lowercase: "Love" never matches, while "love" does. For example, files "Song.kar" and
	 * "Other.kar" with query "so" leave only "Song.kar". Lists that are already null are skipped.
	 */
	public void advanceSearchWithQuery(String query){
		// Tracce...
		File[] list = (File[]) getInternalChildsList(ALL_TRACKS_FILE_TYPE_ID);
		if (list != null){
			ArrayList<File> filteredList = new ArrayList<File>();
			for(File currentFile : list){
				// Cerchiamo col minuscolo
				if (currentFile.getName().toLowerCase().contains(query))
					filteredList.add(currentFile);
			}
			
			// A search with no matches stores null instead of an empty array. getChildrenCount
			// counts null as zero, and later searches skip that list entirely.
			if (filteredList.size() == 0)
				changeInternalChildsList(null, ALL_TRACKS_FILE_TYPE_ID);
			else{
				File[] finalList = filteredList.toArray(new File[filteredList.size()]);
				changeInternalChildsList(finalList, ALL_TRACKS_FILE_TYPE_ID);
			}
		}
		
		// Karaoke Files...
		File[] karaokeFileslist = (File[]) getInternalChildsList(SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
		if (karaokeFileslist != null){
			ArrayList<File> filteredList = new ArrayList<File>();
			for(File currentFile : karaokeFileslist){
				// Cerchiamo col minuscolo
				if (currentFile.getName().toLowerCase().contains(query))
					filteredList.add(currentFile);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
			else{
				File[] finalList = filteredList.toArray(new File[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
			}
		}
		
		// Playlists...
		Playlist[] playlistsList = (Playlist[]) getInternalChildsList(SongArchiveListAdapter.PLAYLIST_TYPE_ID);
		if (playlistsList != null){
			ArrayList<Playlist> filteredList = new ArrayList<Playlist>();
			for(Playlist currentPlaylist : playlistsList){
				// Cerchiamo col minuscolo
				if (currentPlaylist.Name.toLowerCase().contains(query))
					filteredList.add(currentPlaylist);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.PLAYLIST_TYPE_ID);
			else {
				Playlist[] finalList = filteredList.toArray(new Playlist[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.PLAYLIST_TYPE_ID);
			}
		}
		
		// Cloud Services...
		CloudService[] servicesList = (CloudService[]) getInternalChildsList(SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);
		if (servicesList != null){
			ArrayList<CloudService> filteredList = new ArrayList<CloudService>();
			for(CloudService currentService : servicesList){
				// Cerchiamo col minuscolo
				if (currentService.getServiceName().toLowerCase().contains(query))
					filteredList.add(currentService);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);
			else {
				CloudService[] finalList = filteredList.toArray(new CloudService[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);
			}
		}
		
		// Artisti...
		Artist[] artistsList = (Artist[]) getInternalChildsList(SongArchiveListAdapter.ARTIST_TYPE_ID);
		if (artistsList != null){
			ArrayList<Artist> filteredList = new ArrayList<Artist>();
			for(Artist currentArtist : artistsList){
				// Cerchiamo col minuscolo
				if (currentArtist.Name.toLowerCase().contains(query))
					filteredList.add(currentArtist);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.ARTIST_TYPE_ID);
			else {
				Artist[] finalList = filteredList.toArray(new Artist[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.ARTIST_TYPE_ID);
			}
		}	
		
		// Album...
		Album[] albumsList = (Album[]) getInternalChildsList(SongArchiveListAdapter.ALBUM_TYPE_ID);
		if (albumsList != null){
			ArrayList<Album> filteredList = new ArrayList<Album>();
			for(Album currentAlbum : albumsList){
				// Cerchiamo col minuscolo
				if (currentAlbum.Name.toLowerCase().contains(query))
					filteredList.add(currentAlbum);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.ALBUM_TYPE_ID);
			else {
				Album[] finalList = filteredList.toArray(new Album[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.ALBUM_TYPE_ID);
			}
		}	
		
		// Generi...
		Genre[] genresList = (Genre[]) getInternalChildsList(SongArchiveListAdapter.GENRE_TYPE_ID);
		if (genresList != null){
			ArrayList<Genre> filteredList = new ArrayList<Genre>();
			for(Genre currentGenre : genresList){
				// Cerchiamo col minuscolo
				if (currentGenre.Name.toLowerCase().contains(query))
					filteredList.add(currentGenre);
			}
			
			if (filteredList.size() == 0)
				changeInternalChildsList(null, SongArchiveListAdapter.GENRE_TYPE_ID);
			else{
				Genre[] finalList = filteredList.toArray(new Genre[filteredList.size()]);
				changeInternalChildsList(finalList, SongArchiveListAdapter.GENRE_TYPE_ID);
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Only the all-tracks list lives here. Every other identifier is passed unchanged to the inner
	 * adapter, which stores the new list and does its own notification.
	 */
	@Override
	public void changeInternalChildsList(Object[] newList, int childsTypeIdentifierToChange) {
		// L'unica lista su cui siamo autonomi è ovviamente quella globale delle tracce
		if (childsTypeIdentifierToChange == ALL_TRACKS_FILE_TYPE_ID) {
			this.allTracksFilesList = (File[]) newList;
			notifyObservers();
		}
		else{
			// Tutto il resto è scomponibile con i rispettivi gruppi, quindi li delego
			innerAdapter.changeInternalChildsList(newList, childsTypeIdentifierToChange);
		}
	}

	@Override
	public Object[] getInternalChildsList(int childsTypeIdentifier) {
		return childsTypeIdentifier == ALL_TRACKS_FILE_TYPE_ID ? allTracksFilesList : innerAdapter.getInternalChildsList(childsTypeIdentifier);
	}

	/**
	 * Group 3 here becomes inner group 2, which the inner adapter maps directly to
	 * CLOUD_SERVICE_TYPE_ID.
	 */
	@Override
	public int getChildTypeIdentifierByGroupPosition(int groupPosition) {
		return groupPosition == SEARCH_TAB_GROUP_ID ? ALL_TRACKS_FILE_TYPE_ID : innerAdapter.getChildTypeIdentifierByGroupPosition(groupPosition - 1);
	}

	@Override
	public int getChildTypeByGroupPosition(int groupPosition) {
		// The search group reports child type 0, the same as the inner file group. Both are drawn
		// with the same file list item, so recycled views stay compatible.
		return groupPosition == SEARCH_TAB_GROUP_ID ? 0 : innerAdapter.getChildTypeByGroupPosition(groupPosition - 1);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Negative child positions fall through and return null, as do search-group positions past
		// the end of the array.
		Object child = null;
		if (childPosition >= 0){
			if (groupPosition == SEARCH_TAB_GROUP_ID){
				if (childPosition < allTracksFilesList.length)
					child = allTracksFilesList[childPosition];
			}
			else
				child = innerAdapter.getChild(groupPosition - 1, childPosition);
		}
		
		return child;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The search group uses the base-class file item builder on the inner adapter, but passes
		// this adapter's filtered all-tracks array.
		return groupPosition == SEARCH_TAB_GROUP_ID ? innerAdapter.getKaraokeArchiveListItemView(allTracksFilesList, childPosition, convertView, parent) : 
										innerAdapter.getChildView(groupPosition - 1, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null all-tracks list, which advanceSearchWithQuery stores when nothing matches, counts
		// as zero children.
		return groupPosition == SEARCH_TAB_GROUP_ID ? (allTracksFilesList == null ? 0 : allTracksFilesList.length) : 
										innerAdapter.getChildrenCount(groupPosition - 1);
	}

	@Override
	public Object getGroup(int groupPosition) {
		// For a group, this returns the whole backing array of that group rather than a single
		// item.
		return groupPosition == SEARCH_TAB_GROUP_ID ? allTracksFilesList : innerAdapter.getGroup(groupPosition - 1);
	}

	@Override
	public int getGroupCount() {
		return GROUPS_COUNT;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Only group 0 uses the local label; every other header is drawn by the inner adapter for
		// the shifted position.
		return groupPosition == SEARCH_TAB_GROUP_ID ? SongArchiveFragment.inflateFileBrowserGroupListItem(inflater, searchTabLbl, convertView) : 
										innerAdapter.getGroupView(groupPosition - 1, isExpanded, convertView, parent);
	}

}
