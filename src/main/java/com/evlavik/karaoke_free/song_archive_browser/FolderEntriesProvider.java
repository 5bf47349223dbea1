package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.evlavik.karaoke_free.KaraokeFileManagingTools;
import com.evlavik.karaoke_free.OptionsFragment;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.SongArchiveFragment.TrackInfo;
import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipFile;

/**
 * This implementation wraps the album and tracks listing provider. Such a provider lists, from a given directory, all the
 * sub-directories and files it contains (without going into further directories up the hierarchy).
 */
public class FolderEntriesProvider extends EntryListProvider {

	// ====> MEMBERS
	/** The starting folder */
	private File startFolder;
	/** The root folder of the song archive; the status string is relative to it */
	private File rootFolder;
	/** The last search query */
	private String lastQuery;
	/** The SQLite handle to the database, if indexing is enabled. */
	private SQLiteDatabase songArchiveDB;
	/** The array of tracks cached from the DB */
	private TrackInfo[] trackArr;
	// <=========================== 
	
	/**
	 * Creates the list provider. These are the only inputs; the provider builds itself.
	 */
	public FolderEntriesProvider(Context c, OnMediaFileClickedListener lstnr, File folder, File archiveRoot, SQLiteDatabase db) {
		super(c, lstnr);
		
		startFolder = folder; 
		rootFolder = archiveRoot;
		songArchiveDB=db;
		// Stays null until the indexed branch of loadTrackList fills it; the directory-scan branch
		// never uses it.
		trackArr=null;
	}
	
	//////////////////////////////////////////////////////////////////////
	private void loadFromDBAndCacheTracksList() {
		
		// 1. Load the data to be displayed into a cache
		File[] entrys = SongArchiveDatabase.getFilesAndSubFoldersInFolder(songArchiveDB, startFolder, rootFolder, true, null);

		// A missing DB result becomes an empty array, so callers can read trackArr.length without
		// a null check.
		if(entrys==null){
			trackArr = new TrackInfo[0];
		}
		else {
			// Same comparator as the directory-scan branch, so both modes list entries in the same
			// order.
			Arrays.sort(entrys, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return SongArchiveFragment.gloablComparatorCompare(lhs,rhs);
				}
			});
			
			trackArr = new TrackInfo[entrys.length];
			for (int i = 0; i < entrys.length; i++) {
				trackArr[i] = new TrackInfo(i, entrys[i].getName(), entrys[i]);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	private ArrayList<TrackInfo> loadTrackList(){
		final ArrayList<TrackInfo> resFiles=new ArrayList<TrackInfo>();
		
		if(songArchiveDB==null){
			/** Set a FileListFilter, for sub-folders and the files the archive lists */
			File[] entrys = startFolder.listFiles( new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return SongArchiveFragment.gloabalFileFilterAccept(pathname);
	    		}
	    	});
			// An unreadable or removed folder lists as empty, as a missing DB result does.
			if(entrys==null) entrys = new File[0];
			Arrays.sort(entrys, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return SongArchiveFragment.gloablComparatorCompare(lhs,rhs);
				}
			});
			TrackInfo resArr[] = new TrackInfo[entrys.length];
			for(int i=0;i<entrys.length;i++)
				resArr[i] = new TrackInfo(i, entrys[i].getName(), entrys[i].getAbsolutePath());
			
			resFiles.ensureCapacity(resArr.length);
			Collections.addAll(resFiles, resArr);
			return resFiles;
		}

		// The cache is rebuilt on every call, so the list follows the current database content.
		loadFromDBAndCacheTracksList();
		resFiles.ensureCapacity(trackArr.length);
		Collections.addAll(resFiles, trackArr);
		return resFiles;
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	public ListAdapter regenerateAdapter(String query) {
		// 1. Check the query
		if(query!=null && query.length()==0) query=null;
		
		if(query!=null) {
			// Quotes become '_' and case is dropped. lastQuery keeps this normalized form, so the
			// contains() test below compares like with like.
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
			// The new query contains the previous, different one, so its matches are a subset of the
			// current results and no reload is needed. The same query again (a resume, a file
			// changed) reloads above.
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
		
		if(track.dataFile.isDirectory()){
			// The nested provider keeps the same root and DB, so its status string stays relative
			// to the archive root.
			propagateAnotherProvider(new FolderEntriesProvider(context, listener, track.dataFile, rootFolder, songArchiveDB));
		}
		else {
			/** Test if the selected file is an archive */
			if(Utils.getPathExtension(track.dataFile.getName()).equalsIgnoreCase(".zip")) {
				try {
					// The open ZipFile is handed to the new provider. If opening fails, only the
					// toast is shown and the current list stays.
					ZipFile za = new ZipFile(track.dataFile);
					propagateAnotherProvider(new ZipEntriesProvider(context, listener, za, track.dataFile.getName()));
				}
				catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ErrorOpening, Toast.LENGTH_LONG).show();
				}
			}
			else {
				/** Autoplay level depends on whether the indexing DB is used */
				if(songArchiveDB!=null) {
					((AlbumsListAdapter)listAdapter).changeAutoplayNextTrack_Level(OptionsFragment.AUTOPLAY_NEXT_TRACK_ONLY_KARAOKE_ARCHIVE_FILES);
				}
				else {
					((AlbumsListAdapter)listAdapter).changeAutoplayNextTrack_Level(OptionsFragment.AUTOPLAY_NEXT_TRACK_ALWAYS);
				}

				playFile(track.dataFile, listAdapter);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	@Override
	public String getStatusString() {
		return Utils.getPathRelativeToParentFolder(rootFolder, startFolder.getAbsolutePath());
	}
	
	//////////////////////////////////////////////////////////////////////
	@Override
	public  boolean onAdapterItemLongClicked(int pos) {
		TrackInfo track = ((AlbumsListAdapter)listAdapter).getItem(pos);
		// Rows without a data file get no file tools; returning false leaves the long click
		// unhandled.
		if(track.dataFile == null) return false;
		KaraokeFileManagingTools filesTools = new KaraokeFileManagingTools((Activity)context,track.dataFile, changedListener);
		return filesTools.OnItemLongClicked(inflater);
	}

}
