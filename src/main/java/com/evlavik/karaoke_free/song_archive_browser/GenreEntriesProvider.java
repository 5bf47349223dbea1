/*
 * Lists the music tracks of one MediaStore genre under artist–album header rows, and plays or
 * manages them on click. queryMediaStore reads the genre's members, sorted by album and then by
 * track number, and adds a header row before each run of rows with the same album and artist.
 * regenerateAdapter hands that list to an AlbumsListAdapter. It reloads from MediaStore when there
 * is no query, when the query repeats, when it does not extend lastQuery, or when there is no
 * adapter; otherwise it only narrows the current results. Click handlers act only on entries that
 * have a data file.
 */
package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.KaraokeFileManagingTools;
import com.evlavik.karaoke_free.SongArchiveFragment.Genre;
import com.evlavik.karaoke_free.SongArchiveFragment.TrackInfo;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;

import java.util.ArrayList;

/**
 * In case of android internal media search, browse album/music by genre.
 */
public class GenreEntriesProvider extends EntryListProvider {

	// ====> MEMBERS
	/** The genre name */
	private String genreName;
	/** The genre to browse */
	private Genre genreToBrowse;
	/** The last search query */
	private String lastQuery;
	// <=========================== 
	
	public GenreEntriesProvider(Context c, OnMediaFileClickedListener lstnr, Genre genre) {
		super(c, lstnr);
		genreToBrowse = genre;
		genreName = genre.Name;
		lastQuery=null;
		// An empty or missing genre name falls back to a fixed label, so getStatusString never
		// returns null or an empty subtitle.
		if(genreName==null || genreName.length()==0){
			genreName = "UNNAMED GENRE";
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	private static final Uri makeGenreUri(String genreId){
        // Appends the genre id and the members directory to the external genres URI, giving the
        // content URI for that genre's tracks.
        return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() + "/" + genreId+"/"+MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY);
	}

	//////////////////////////////////////////////////////////////////////
	private ArrayList<TrackInfo> queryMediaStore(){
         String selection = Media.IS_MUSIC + " != 0";
         String[] proj = new String[] { Media.TITLE, Media.DATA, Media.ALBUM, Media.ARTIST };
         // managedQuery requires the context to be an Activity; the cursor columns 0 to 3 follow
         // the order of proj.
         Cursor musiccursor =((Activity)this.context).managedQuery(makeGenreUri(Long.toString(genreToBrowse.Id)), proj, selection, null, Media.ALBUM + " ASC, "+Media.TRACK+" ASC");
         
         ArrayList<TrackInfo>tracksList=new ArrayList<TrackInfo>();
         String currAlbum = null;
         String currArtist = null;
         while(musiccursor.moveToNext()){
             TrackInfo currTrack = new TrackInfo(musiccursor.getString(0),musiccursor.getString(1));
             String newAlbum = musiccursor.getString(2);
             String newArtist = musiccursor.getString(3);
             // A header is added on the first row and whenever album or artist changes: rows
             // (X,A),(X,A),(X,B) give "X - A", two tracks, "X - B", one track; a null album or
             // artist leaves currAlbum or currArtist null, so the next row adds a header again.
             if(currAlbum==null || currArtist==null || currAlbum.equals(newAlbum)==false || currArtist.equals(newArtist)==false){
            	 tracksList.add(new TrackInfo(newArtist+" - "+newAlbum));
            	 currAlbum = newAlbum;
            	 currArtist = newArtist;
             } 
             tracksList.add(currTrack);
         }
         return tracksList;
	}

	
	//////////////////////////////////////////////////////////////////////
	@Override
	public ListAdapter regenerateAdapter(String query) {
		// 1. Check the query
		if(query!=null && query.length()==0) query=null;
		
		if(query!=null) {
			// Quotes become '_' and case is lowered before the query is compared with lastQuery.
			query = query.replace('\'', '_').replace('\"', '_').toLowerCase();
		}
		ListAdapter res;
		
		if(query==null){ // Not in filter mode
			lastQuery=null;
			/** If there's an existing AlbumListAdapter, load into it */
			if(listAdapter!=null && listAdapter instanceof AlbumsListAdapter) {
				((AlbumsListAdapter)listAdapter).changeTracksList(queryMediaStore());
				res = listAdapter;
			} else {
				res=new AlbumsListAdapter(queryMediaStore(), inflater);
				listAdapter=res;
			}
		}
		else if(query.equals(lastQuery) || lastQuery!=null && query.contains(lastQuery)==false || listAdapter==null || (listAdapter instanceof AlbumsListAdapter)==false){
			lastQuery = query;
			/** If there's an existing AlbumListAdapter, load into it */
			if(listAdapter!=null && listAdapter instanceof AlbumsListAdapter) {
				((AlbumsListAdapter)listAdapter).changeTracksList(queryMediaStore());
				((AlbumsListAdapter)listAdapter).advanceSearchWithQuery(lastQuery);
				res = listAdapter;
			} else {
				res=new AlbumsListAdapter(queryMediaStore(), inflater);
				((AlbumsListAdapter)res).advanceSearchWithQuery(lastQuery);
				listAdapter=res;
			}
		}
		else { // Search in smaller dataset
			// This branch runs only with a non-null lastQuery that the new query contains, or with
			// no earlier query, and with an existing AlbumsListAdapter.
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
			playFile(track.dataFile, listAdapter);
		}
	}

	@Override
	public  boolean onAdapterItemLongClicked(int pos) {
		TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		// Entries without a data file return false, so the long click is not consumed.
		if(track.dataFile == null) return false;
		KaraokeFileManagingTools filesTools = new KaraokeFileManagingTools((Activity)context,track.dataFile, changedListener);
		return filesTools.OnItemLongClicked(inflater);
	}
	//////////////////////////////////////////////////////////////////////
	@Override
	public String getStatusString() {
		return genreName;
	}

}
