/*
 * Drives the song-archive screen: an expandable list whose groups hold karaoke files from the
 * archive database, playlists, enabled cloud services, and the device's MediaStore artists, albums
 * and genres, with child taps routed to a sub-browser or to the play panel. onCreateView finds the
 * list and search box before refreshList fills the six groups, so that order must hold. Static
 * flags set elsewhere are checked in onResume through checkChanges, which reloads single groups or
 * everything. Search-box input goes through a delayed input manager that swaps in a filtered or
 * search adapter. Static helpers share the archive database handle and folder, filter and order
 * files, find MP3 companion lyric files, and fill list rows for the adapters.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;
import com.evlavik.karaoke_free.adapters.song_archive_browser.main_expandable_list.OnSearchSongArchiveListAdapter;
import com.evlavik.karaoke_free.adapters.song_archive_browser.main_expandable_list.SongArchiveBaseListAdapter;
import com.evlavik.karaoke_free.adapters.song_archive_browser.main_expandable_list.SongArchiveListAdapter;
import com.evlavik.karaoke_free.cloud.CloudService;
import com.evlavik.karaoke_free.cloud.CloudServicesEditorActivity;
import com.evlavik.karaoke_free.playlists_mngr.EditPlaylistsActivity;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsManager;
import com.evlavik.karaoke_free.song_archive_browser.AlbumEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.ArtistEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.EntryListProvider;
import com.evlavik.karaoke_free.song_archive_browser.FolderEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.GenreEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.OnMediaFileClickedListener;
import com.evlavik.karaoke_free.song_archive_browser.PlaylistEntriesProvider;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveBrowser;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;
import com.evlavik.karaoke_free.song_archive_browser.ZipEntriesProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SongArchiveFragment extends Fragment implements FileFilter, Comparator<File>, OnMediaFileClickedListener
															, KaraokeFileManagingTools.OnFilesListChangeListener {
	
	/**
	 * Kept from onCreateView; the karaoke click and long-click handlers hand it to
	 * AlbumsListAdapter and KaraokeFileManagingTools.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Top-level entries of the archive folder, folders first and then files, by name; it is the
	 * karaoke group's content and what an emptied search restores.
	 */
	private File[] orderedFilesList = null;
	/**
	 * Full, unfiltered MediaStore artists; null if the query threw, an empty array if the cursor
	 * had no rows. Search filters copies and never changes this array.
	 */
	private Artist[] artistsList = null;
	private Album[] albumsList = null;
	private Genre[] genresList = null;
	/**
	 * Null when there are no playlists or reading them failed, never an empty array, so the
	 * adapter gets null for an empty group.
	 */
	private Playlist[] playlistsList = null;
	private CloudService[] servicesList = null;
	private EditText localSearchET = null;
	/**
	 * Created on the first refreshList and then updated in place, so the same instance survives
	 * refreshes and searches.
	 */
	private SongArchiveBaseListAdapter musicArchiveListAdapter = null;
	/**
	 * Created by the first full search; later searches narrow or refill this same instance.
	 */
	private OnSearchSongArchiveListAdapter musicArchiveOnSearchListAdapter = null;
	public static final String DOWNLOAD_FOLDER_FOR_MIDI = "DownloadedMIDI";
	/**
	 * Subfolder of archiveFolder that the companion-file lookups probe as a last location, for
	 * .cdg files as well as .lrc ones.
	 */
	public static final String DOWNLOAD_FOLDER_FOR_LRC = "DownloadedLRC";

	/**
	 * Shared by all instances and static helpers; refreshList loads it through MainMenuActivity
	 * when null, and the file-probing lookups below dereference it without a null check.
	 */
	public static File archiveFolder = null;
	public static SQLiteDatabase songArchiveDB = null;
	public static SongArchiveDatabase songArchiveDBOpener = null;

	/**
	 * Creates the opener on first use and reopens the handle if it was closed, so callers share
	 * one readable database.
	 */
	public static SQLiteDatabase getReadableSongArchiveDatabase (Context c)
	{
		if(songArchiveDB==null || !songArchiveDB.isOpen())
		{
			if(songArchiveDBOpener==null)
			{
				songArchiveDBOpener = new SongArchiveDatabase(c);
			}
			songArchiveDB = songArchiveDBOpener.getReadableDatabase();
		}
		
		return songArchiveDB;
	}

	/**
	 * Unlike the context variant, this cannot create the opener: it returns null until someone
	 * else has built it, and the static companion-file lookups use that null to switch to plain
	 * path probing.
	 */
	public static SQLiteDatabase getReadableSongArchiveDatabase ()
	{
		if(songArchiveDB==null || !songArchiveDB.isOpen())
		{
			if(songArchiveDBOpener==null)
				return null;
			
			songArchiveDB = songArchiveDBOpener.getReadableDatabase();
		}
		
		return songArchiveDB;
	}

	/**
	 * Creates the opener only, without opening a database; a later getReadableSongArchiveDatabase
	 * call opens it.
	 */
	public static SongArchiveDatabase getSongArchiveDatabaseOpener (Context c)
	{
		if(songArchiveDBOpener==null)
		{
			songArchiveDBOpener = new SongArchiveDatabase(c);
		}
		return songArchiveDBOpener;
	}

	/**
	 * Set in onCreate and used as the sort comparator inside notifyChangedFolder's runnable; any
	 * instance sorts the same because compare only calls the static comparator.
	 */
	public static SongArchiveFragment mySingleton = null;
	
	///Data types/////////////////
	
	public static class TrackInfo {
		/**
		 * Track record: the string-path constructors wrap the path in a File, the name-only
		 * constructor leaves dataFile null, and entryType stays 0 in all four.
		 */
		public int Id = 0;
		public String trackName = null;
		public byte entryType = 0;
		public File dataFile = null;

		public TrackInfo(String name, String fname) {
			trackName = name;
			dataFile = new File(fname);
		}

		public TrackInfo(int id, String name, String fname) {
			Id = id;
			trackName = name;
			dataFile = new File(fname);
		}

		public TrackInfo(int id, String name, File fname) {
			Id = id;
			entryType = 0;
			trackName = name;
			dataFile = fname;
		}

		public TrackInfo(String name) {
			Id = 0;
			entryType = 0;
			trackName = name;
			dataFile = null;
		}
	}
	
	/**
	 * Entry of a ZIP archive: dataFile is the track's entry; sideFile starts null in both
	 * constructors.
	 */
	public static class ZippedTrackInfo {
		public String trackName = null;
		public ZipEntry dataFile = null;
		public ZipEntry sideFile = null;
		
		/**
		 * Read by inflateZippedKaraokeFileBrowserListItem, where codes 0 to 5 pick the row's icon
		 * and label; the default 0 shows as MP3.
		 */
		public byte entryType = 0;
		public ZippedTrackInfo(String name, ZipEntry data) {
			trackName = name;
			dataFile = data;
			sideFile = null;
		}

		public ZippedTrackInfo(String name) {
			trackName = name;
			dataFile = null;
		}
	}
	
	public static class Artist {
		/**
		 * Filled in refreshList from the MediaStore artist columns, in projection order: id, name,
		 * album count, track count.
		 */
		public String Name = null;
		public long Id = 0;
		public int NumberOfAlbums = 0;
		public int NumberOfTracks = 0;
		
		public Artist(long id, String name, int albumsNumb, int tracksNumb)
		{
			Id = id;
			Name = name;
			NumberOfAlbums = albumsNumb;
			NumberOfTracks = tracksNumb;
		}
	}
	public static class Album {
		/**
		 * Filled in refreshList from MediaStore albums; ArtistName comes from the album's artist
		 * column.
		 */
		public String Name = null;
		public long Id = 0;
		public String ArtistName = null;
		public int NumberOfTracks = 0;
		
		public Album(long id, String name, int tracksNumb, String artistName)
		{
			Id = id;
			Name = name;
			NumberOfTracks = tracksNumb;
			ArtistName = artistName;
		}
	}
	
	public static class Genre {
		/**
		 * Name is the MediaStore genre name; search matches against it lowercased.
		 */
		public String Name = null;
		public long Id = 0;
		
		public Genre(long id, String name)
		{
			Id = id;
			Name = name;
		}
	}

	public static class Playlist {
		/**
		 * Built by PlaylistsManager; a null Playlist child in the playlists group stands for the
		 * edit entry, both in clicks and in row inflation.
		 */
		public String Name = null;
		public int Id = 0;
		public int NumberOfTracks = 0;
		
		public Playlist(int id, String name, int tracksNumb)
		{
			Id = id;
			Name = name;
			NumberOfTracks = tracksNumb;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Published before any view exists, because notifyChangedFolder sorts with this instance.
    	mySingleton = this;
    }

	/**
	 * Assigned in onCreateView; refreshList, the notify methods and updateUI all use it without a
	 * null check, so they must run after onCreateView.
	 */
	private ExpandableListView musicArchiveList = null;
	/**
	 * Inflates the layout, wires search and click listeners, stores the inflater and then calls
	 * refreshList, which needs musicArchiveList and localSearchET already found.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.song_archive_browser, container, false);
        
        // Local search box 
        localSearchET = (EditText)v.findViewById(R.id.localSearchET);
        // Each keystroke, and also refreshList's own setText(""), reaches
        // onLocalSearchET_TextChanged, which hands the text to the delayed input manager.
        localSearchET.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {

    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			onLocalSearchET_TextChanged();
    		}
        });
        
        
        musicArchiveList = (ExpandableListView)v.findViewById(R.id.musicArchiveList);
        // Tap dispatch by the group's type id: file groups pass the group object, which is the
        // whole File[], plus the child index; other groups cast the child itself. Unknown types
        // return false so the list keeps its default handling.
        musicArchiveList.setOnChildClickListener (new ExpandableListView.OnChildClickListener(){        	
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, 
                    int groupPosition, int childPosition, long id)
            {
            	boolean managed = true;
            	
            	// Reads whichever adapter is current, main or search, so the same handler serves
            	// both.
            	SongArchiveBaseListAdapter currentAdapter = (SongArchiveBaseListAdapter)musicArchiveList.getExpandableListAdapter();
            	Object childClicked = currentAdapter.getChild(groupPosition, childPosition);
            	Object parentGroup = currentAdapter.getGroup(groupPosition);
            	int typeID = currentAdapter.getChildTypeIdentifierByGroupPosition(groupPosition);
            	// 0: karaoke files, 6: tracks found on the device
            	if(typeID==SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID
            	|| typeID==OnSearchSongArchiveListAdapter.ALL_TRACKS_FILE_TYPE_ID)
            	{
            		onMusicArchiveList_KaraokeItemClicked((File[])parentGroup, childPosition, typeID);
            	}
            	else if(typeID==SongArchiveListAdapter.PLAYLIST_TYPE_ID)
            	{
            		onMusicArchiveList_PlaylistItemClicked((Playlist)childClicked);
            	}
            	else if(typeID==SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID)
            	{
            		onMusicArchiveList_CloudServiceItemClicked((CloudService)childClicked);
            	}
            	else if(typeID==SongArchiveListAdapter.ARTIST_TYPE_ID)
            	{
            		onMusicArchiveList_ArtistItemClicked((Artist)childClicked);
            	}
            	else if(typeID==SongArchiveListAdapter.ALBUM_TYPE_ID)
            	{
            		onMusicArchiveList_AlbumItemClicked((Album)childClicked);
            	}
            	else if(typeID==SongArchiveListAdapter.GENRE_TYPE_ID)
            	{
            		onMusicArchiveList_GenreItemClicked((Genre)childClicked);
            	}
            	else
            		managed = false;
            	
            	return managed;
            }
        });
        // Long presses act only on child rows whose group is a file array and whose child is a
        // regular file; folders and group headers fall through to false.
        musicArchiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view,
        			int position, long id) {

        		// For an ExpandableListView the id here is a packed position, decoded into group
        		// and child indexes below.
        		if(ExpandableListView.getPackedPositionType(id)== ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        			
                	SongArchiveBaseListAdapter currentAdapter = (SongArchiveBaseListAdapter)musicArchiveList.getExpandableListAdapter();
        			int groupPosition = ExpandableListView.getPackedPositionGroup(id);
        			int childPosition = ExpandableListView.getPackedPositionChild(id);
                	Object childClicked = currentAdapter.getChild(groupPosition, childPosition);
                	Object parentGroup = currentAdapter.getGroup(groupPosition);
                	
                	// The File[] check on the group comes first, which makes the cast of the child
                	// to File hold for the groups this branch accepts.
                	if(parentGroup instanceof File[] && ((File)childClicked).isFile())
                	{
                		return onMusicArchiveList_KaraokeItemLongClicked((File)childClicked);
                	}
        		}
        		
        		return false;
        	}
        });

        this.inflater = inflater;
        refreshList();
        
        return v;
    }

	/** Collapses every group of the list. Returns true if at least one group was collapsed,
	 * meaning the back button press has been handled here. */
	public boolean onBackButtonPressed() {
		boolean managed = false;
		
		if(musicArchiveList!=null)
		{
			ExpandableListAdapter adp = musicArchiveList.getExpandableListAdapter();
			if(adp!=null)
			{
				
				int s = adp.getGroupCount();
				for(int i=0 ; i<s ; i++)
				{
					// collapseGroup reports whether the group was expanded, so a list with nothing
					// open leaves managed false and the back press goes elsewhere.
					if(musicArchiveList.collapseGroup (i))
						managed = true ;
				}
				
			}
		}
		
		return managed;
	}
	
	/***
	* Support a standard order of folders and files:
	* 1) ALL folders in alphabetical order
	* 2) ALL files in alphabetical order
	*/
	public static int gloablComparatorCompare (File f1, File f2) {
		// Folders sort before files, otherwise names compare ignoring case. Example: folder "zz"
		// versus file "a.mp3" gives -1; files "b.kar" and "A.mid" compare as "b" against "a", a
		// positive result, so "A.mid" comes first.
		return f1.isDirectory() && f2.isFile() ? -1 :
											f2.isDirectory() && f1.isFile() ? 1 :
																			 f1.getName().compareToIgnoreCase(f2.getName());
	}

	/**
	 * Delegating lets the fragment itself be passed to Arrays.sort.
	 */
	@Override
	public int compare (File f1, File f2) {
		return gloablComparatorCompare(f1,f2);
	}

	/**
	 * Folders are accepted without a read check; files need a known extension and read access. A
	 * .cdg or .lrc is hidden when a same-named .mp3 sits beside it, so a pair shows once, as the
	 * MP3. Example: pop/song.cdg is rejected if pop/song.mp3 exists.
	 */
	public static boolean gloabalFileFilterAccept( File pathname )
	{
		boolean res = false;
		
		if(pathname.isDirectory())
		{
			res = true;
		}
		else
		{
			String ext = Utils.getPathExtension(pathname.getName());
			// An empty extension, such as a file with no dot, leaves res false; any extension not
			// listed below is rejected too.
			if(ext.length()!=0)
			{
				if(	ext.equalsIgnoreCase(".mid")	||
					ext.equalsIgnoreCase(".midi")	||
					ext.equalsIgnoreCase(".kar")	||
					ext.equalsIgnoreCase(".mp3")	)
				{
					res = pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".cdg"))
				{
					res = new File(Utils.changePathExtension(pathname.getAbsolutePath(), ".mp3")).exists() ?
																				false : pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".lrc"))
				{
					res = new File(Utils.changePathExtension(pathname.getAbsolutePath(), ".mp3")).exists() ?
																				false : pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".zip"))
				{
					res = pathname.canRead();
				}
			}
		}
		
		return res;
	}

	/**
	 * Same extension set and read checks as gloabalFileFilterAccept, but keeps .cdg and .lrc files
	 * even when a matching .mp3 exists.
	 */
	public static boolean gloabalFileFilterAccept_AcceptAssociated( File pathname ) {
		boolean res = false;
		
		if(pathname.isDirectory()) {
			res = true;
		}
		else {
			String ext = Utils.getPathExtension(pathname.getName());
			if(ext.length()!=0) {
				if(	ext.equalsIgnoreCase(".mid")	||
					ext.equalsIgnoreCase(".midi")	||
					ext.equalsIgnoreCase(".kar")	||
					ext.equalsIgnoreCase(".mp3")	) {
					res = pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".cdg")) {
					res = pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".lrc")) {
					res = pathname.canRead();
				}
				else if(ext.equalsIgnoreCase(".zip")) {
					res = pathname.canRead();
				}
			}
		}
		
		return res;
	}

	
	/*******
	* Return true if a file must be shown, false otherwise
	*/
	private String externalArchiveSelection = null;
	/**
	 * During a search, a file whose lowercased name lacks the query is rejected before the type
	 * check; folders skip the name test so they stay browsable.
	 */
	@Override
	public boolean accept(File pathname) {
		if(	!pathname.isDirectory()	&&
			externalArchiveSelection!=null	&&
			!pathname.getName().toLowerCase().contains(externalArchiveSelection)	) {
			return false;
		}
		
		return gloabalFileFilterAccept(pathname);
	}
	
	//// List Population ///////
	public void refreshList ()
	{
		// A detached fragment has no activity, and the whole refresh is then skipped.
		Activity thisContext = getActivity();
		if(thisContext!=null)
		{
			if(archiveFolder==null)
			{
				MainMenuActivity.loadKaraokeArchiveFolderPath(thisContext);
			}

			orderedFilesList = null;
			// Queries the database for the archive folder's files and subfolders, then sorts them
			// with this fragment's folder-first comparator.
			SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase(thisContext);
			orderedFilesList = SongArchiveDatabase.getFilesAndSubFoldersInFolder(db,
												archiveFolder, archiveFolder, true, null);
			
			if(orderedFilesList!=null && orderedFilesList.length>0)
				Arrays.sort(orderedFilesList, SongArchiveFragment.this);
			
			// A playlist read failure only empties that group; the rest of the refresh goes on.
			try {
				ArrayList<Playlist> playlists = 
					PlaylistsManager.getAllPlaylists(PlaylistsManager.getPlaylistsFile(thisContext));
				if(playlists==null || playlists.size()==0)
					playlistsList = null;
				else
					playlistsList = playlists.toArray(new Playlist[playlists.size()]);				
			}
			catch (Exception e) {
				e.printStackTrace();
				playlistsList = null;
			}
			
			servicesList = CloudServicesEditorActivity.getEnabledServices(getActivity());
			
			
			Artist[] artists = null;
			// Any exception leaves artists null, so one failed MediaStore query does not stop the
			// other groups from loading.
			try {
				String sel = null;
				
				String[] proj = {
						MediaStore.Audio.Artists._ID,
						MediaStore.Audio.Artists.ARTIST,
						MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
						MediaStore.Audio.Artists.NUMBER_OF_TRACKS
					};

				// managedQuery leaves the cursor to the activity's lifecycle, which is why the
				// cursor is not closed here.
				Cursor musiccursor = 
						getActivity().managedQuery(
								MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
								proj,
								sel,
								null,
								MediaStore.Audio.Artists.ARTIST + " ASC");

				if(musiccursor!=null)
				{
					// Array sized from the cursor count; each row fills the next slot, with column
					// indexes following proj.
					artists = new Artist[musiccursor.getCount()];
					int i=0;
					while(musiccursor.moveToNext())
					{
						artists[i++] = new Artist(musiccursor.getLong(0), musiccursor.getString(1), 
																musiccursor.getInt(2), musiccursor.getInt(3));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			artistsList = artists;
			
			Album[] albums = null;
			try {
				String sel = null;
				
				String[] proj = {
						MediaStore.Audio.Albums._ID,
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.NUMBER_OF_SONGS,
						MediaStore.Audio.Albums.ARTIST
					};

				// Albums come ordered by artist and then album name.
				Cursor musiccursor = 
						getActivity().managedQuery(
								MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
								proj,
								sel,
								null,
								MediaStore.Audio.Media.ARTIST + " ASC, " +
								MediaStore.Audio.Media.ALBUM + " ASC");

				if(musiccursor!=null)
				{
					albums = new Album[musiccursor.getCount()];
					int i=0;
					while(musiccursor.moveToNext())
					{
						albums[i++] = new Album(musiccursor.getLong(0), musiccursor.getString(1), 
																musiccursor.getInt(2), musiccursor.getString(3));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			albumsList = albums;
			
			Genre[] genres = null;
			try {
				String sel = null;
				
				String[] proj = {
						MediaStore.Audio.Genres._ID,
						MediaStore.Audio.Genres.NAME
					};

				Cursor musiccursor = 
						getActivity().managedQuery(
								MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
								proj,
								sel,
								null,
								MediaStore.Audio.Genres.NAME + " ASC");

				if(musiccursor!=null)
				{
					genres = new Genre[musiccursor.getCount()];
					int i=0;
					while(musiccursor.moveToNext())
					{
						genres[i++] = new Genre(musiccursor.getLong(0), musiccursor.getString(1));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			genresList = genres;
			
			// The first call builds the adapter with all six lists; later calls replace each group
			// between disabling and re-enabling observer notifications, instead of notifying for
			// every replacement.
			if(musicArchiveListAdapter==null) {
				musicArchiveListAdapter = new SongArchiveListAdapter(getActivity(), orderedFilesList, playlistsList, servicesList, artistsList, albumsList, genresList);
			}
			else {
				musicArchiveListAdapter.setAreNotificationsToObserversEnabled(false);
				
				musicArchiveListAdapter.changeInternalChildsList(orderedFilesList, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
				musicArchiveListAdapter.changeInternalChildsList(playlistsList, SongArchiveListAdapter.PLAYLIST_TYPE_ID);
				musicArchiveListAdapter.changeInternalChildsList(servicesList, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);
				musicArchiveListAdapter.changeInternalChildsList(artistsList, SongArchiveListAdapter.ARTIST_TYPE_ID);
				musicArchiveListAdapter.changeInternalChildsList(albumsList, SongArchiveListAdapter.ALBUM_TYPE_ID);
				musicArchiveListAdapter.changeInternalChildsList(genresList, SongArchiveListAdapter.GENRE_TYPE_ID);
				
				musicArchiveListAdapter.setAreNotificationsToObserversEnabled(true);				
			}
			// Set again each time, which also puts the main adapter back if a search adapter was
			// showing.
			musicArchiveList.setAdapter(musicArchiveListAdapter);
			
			//Reset the search box
			localSearchET.setText("");
		}
	}
	
	// Reloads the main karaoke files list from the database
	private void notifyChangedFolder ()
	{
		// Work goes to the UI thread because it replaces adapter data and clears the search box; a
		// detached fragment skips the reload.
		final Activity a = getActivity();
		if(a!=null) {
			a.runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase(a);
					File[] entrys = SongArchiveDatabase.getFilesAndSubFoldersInFolder(db,
															archiveFolder, archiveFolder, true, null);
					if(entrys!=null && entrys.length>0) {
						Arrays.sort(entrys,SongArchiveFragment.mySingleton);
					}
					orderedFilesList = entrys;
					// Updates the adapter that is current at that moment rather than always the
					// main one.
					SongArchiveBaseListAdapter currentAdapter = (SongArchiveBaseListAdapter)musicArchiveList.getExpandableListAdapter();
					currentAdapter.changeInternalChildsList(orderedFilesList, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
					
					//Reset the search box
					localSearchET.setText("");
				}  
			});
		}
	}
	
	
	// Reloads the playlists list from the playlists file
	public void notifyChangedPlaylistsList ()
	{
		// Runs on the caller's thread and, unlike refreshList, does not catch errors from reading
		// playlists.
		ArrayList<Playlist> playlists = 
				PlaylistsManager.getAllPlaylists(PlaylistsManager.getPlaylistsFile(getActivity()));
		if(playlists==null || playlists.size()==0) {
			playlistsList = null;
		}
		else {
			playlistsList = playlists.toArray(new Playlist[playlists.size()]);								
		}
		
		SongArchiveBaseListAdapter currentAdapter = (SongArchiveBaseListAdapter)musicArchiveList.getExpandableListAdapter();
		currentAdapter.changeInternalChildsList(playlistsList, SongArchiveListAdapter.PLAYLIST_TYPE_ID);

		//Reset the search box
		localSearchET.setText("");
	}

	// Reloads the list of enabled cloud services
	public void notifyChangedCloudServicesList ()
	{
		servicesList = CloudServicesEditorActivity.getEnabledServices(getActivity());
		
		SongArchiveBaseListAdapter currentAdapter = (SongArchiveBaseListAdapter)musicArchiveList.getExpandableListAdapter();
		currentAdapter.changeInternalChildsList(servicesList, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);

		//Reset the search box
		localSearchET.setText("");
	}
	
	/**
	 * Static flags that other screens set; checkChanges, run from onResume, consumes and clears
	 * them.
	 */
	public static boolean notifyFileListChangedOnResume = false;
	public static boolean notifyPlaylistListChangedOnResume = false;
	public static boolean notifyCloudServicesChangedOnResume = false;
	public static boolean notifyBrowserNeedRefresh = false;
	public void checkChanges ()
	{
		// A full refresh also reloads files and playlists, so those two flags are cleared here;
		// the cloud-services flag is left for its own check below.
		if(notifyBrowserNeedRefresh)
		{
			notifyBrowserNeedRefresh = false;
			notifyFileListChangedOnResume = false;
			notifyPlaylistListChangedOnResume = false;
			
			refreshList();
		}
		
		if(notifyFileListChangedOnResume)
		{
			notifyFileListChangedOnResume = false;
			notifyChangedFolder();
		}

		if(notifyPlaylistListChangedOnResume)
		{
			notifyPlaylistListChangedOnResume = false;
			notifyChangedPlaylistsList();
		}

		if(notifyCloudServicesChangedOnResume)
		{
			notifyCloudServicesChangedOnResume = false;
			notifyChangedCloudServicesList();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Recompute the search filter from the current content of the search box
		String toFindStr = localSearchET.getText().toString().toLowerCase().trim();

		// toString never returns null, so only the empty case turns into null.
		if(toFindStr!=null && toFindStr.length()==0) {
			toFindStr = null;
		}
		if(toFindStr!=null) {
			toFindStr = toFindStr.replace('\'', '_').replace('"', '_').toLowerCase();
		}
		externalArchiveSelection = toFindStr;
		
		checkChanges();
	}

	
	/**
	 * Debounced search: taskToDo leaves its chosen adapter in newAdapter and updateUI puts it on
	 * the list; a null newAdapter tells updateUI to rebuild through refreshList.
	 */
	private final class DelayedInputManager extends SearchInputDelayManager {
		private SongArchiveBaseListAdapter newAdapter = null;
		private DelayedInputManager(Activity a) {
			super(a);
		}
		/**
		 * Builds the adapter for the new query and leaves it in newAdapter for updateUI; always
		 * returns true. Three cases: an empty query restores the full lists in the main adapter; a
		 * query containing the previous one narrows the existing search adapter in place; anything
		 * else, the first query after a reset included, runs a full new search. Example: "lo" then
		 * "love" narrows, "love" then "lo" searches again.
		 */
		@Override
		protected boolean taskToDo(String newInput) {
			String toFindStr = newInput;
			if(toFindStr!=null && toFindStr.length()==0) {
				toFindStr = null;
			}
			if(toFindStr!=null) {
				toFindStr = toFindStr.replace('\'', '_').replace('"', '_').toLowerCase();
			}
			if(toFindStr==null) { //reset old search
				externalArchiveSelection = toFindStr;
				// No main adapter exists before the first refreshList, so the reset has nothing to
				// restore and updateUI will refresh instead.
				if(musicArchiveListAdapter==null)
					newAdapter = null;
				else {
					musicArchiveListAdapter.setAreNotificationsToObserversEnabled(false);
					musicArchiveListAdapter.changeInternalChildsList(orderedFilesList, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
					musicArchiveListAdapter.changeInternalChildsList(playlistsList, SongArchiveListAdapter.PLAYLIST_TYPE_ID);
					musicArchiveListAdapter.changeInternalChildsList(servicesList, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);
					musicArchiveListAdapter.changeInternalChildsList(artistsList, SongArchiveListAdapter.ARTIST_TYPE_ID);
					musicArchiveListAdapter.changeInternalChildsList(albumsList, SongArchiveListAdapter.ALBUM_TYPE_ID);
					musicArchiveListAdapter.changeInternalChildsList(genresList, SongArchiveListAdapter.GENRE_TYPE_ID);

					musicArchiveListAdapter.setAreNotificationsToObserversEnabled(true);
					newAdapter = musicArchiveListAdapter;
				}
			}
			else {
				// Narrowing needs a previous query contained in the new one and a search adapter
				// from an earlier full search; the search adapter is then refined in place.
				if(externalArchiveSelection!=null && toFindStr.contains(externalArchiveSelection) && musicArchiveOnSearchListAdapter != null) {//Advance search
					
					externalArchiveSelection = toFindStr;
					musicArchiveOnSearchListAdapter.setAreNotificationsToObserversEnabled(false);
					musicArchiveOnSearchListAdapter.advanceSearchWithQuery(externalArchiveSelection);
					musicArchiveOnSearchListAdapter.setAreNotificationsToObserversEnabled(true);
					newAdapter = musicArchiveOnSearchListAdapter;
					return true;
				}
				
				//New search
				externalArchiveSelection = toFindStr;
				// thisActivity comes from SearchInputDelayManager and supplies the database
				// context and MediaStore queries.
				SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase(thisActivity);
				musicArchiveListAdapter.setAreNotificationsToObserversEnabled(false);
				
				//Set the new Karaoke files list
				File[] karFiles = SongArchiveDatabase.getFilesFromFilename(db, externalArchiveSelection, archiveFolder, true);
				int karFilesCount = karFiles==null ? 0 : karFiles.length;
				
				//Set the new OnDevice tracks list
				File[] tracksFiles = searchTracksInDevice(thisActivity, externalArchiveSelection);
				int tracksFilesCount = tracksFiles==null ? 0 : tracksFiles.length;
				
				// Archive matches first, device tracks after. Example: 2 archive hits and 3 device
				// tracks give 5 entries, archive ones at indexes 0 and 1, device ones at 2 to 4.
				File[] allTracksFilesList = new File[karFilesCount + tracksFilesCount];
				int i=0;
				for(int j=0 ; j<karFilesCount ; j++)
					allTracksFilesList[i++] = karFiles[j];
				for(int j=0 ; j<tracksFilesCount ; j++)
					allTracksFilesList[i++] = tracksFiles[j];
				
				
				// karFiles is reused for a different list: the archive folder's own entries
				// filtered by the query, which becomes the main adapter's karaoke group.
				karFiles = SongArchiveDatabase.getFilesAndSubFoldersInFolder(db, SongArchiveFragment.archiveFolder, 
																	SongArchiveFragment.archiveFolder, 
																	true, externalArchiveSelection);
				musicArchiveListAdapter.changeInternalChildsList(karFiles, SongArchiveListAdapter.KARAOKE_FILE_TYPE_ID);
				
				//Set the new Playlists list
				Playlist[] plsList = null;
				// Each remaining group keeps the items whose lowercased name contains the query,
				// and becomes null instead of empty when none match. Example: query "ro" keeps the
				// genre "Rock" and drops "Jazz".
				if(playlistsList!=null && playlistsList.length>0) {
					ArrayList<Playlist> plAList = new ArrayList<Playlist>();
					for(Playlist obj : playlistsList) {
						if(obj.Name.toLowerCase().contains(externalArchiveSelection)) {
							plAList.add(obj);
						}
					}
					int s = plAList.size();
					if(s>0) {
						plsList = plAList.toArray(new Playlist[s]);
					}
				}
				musicArchiveListAdapter.changeInternalChildsList(plsList, SongArchiveListAdapter.PLAYLIST_TYPE_ID);

				//Set the new Cloud Services list
				CloudService[] csList = null;
				if(servicesList!=null && servicesList.length>0) {
					ArrayList<CloudService> csAList = new ArrayList<CloudService>();
					for(CloudService obj : servicesList) {
						if(obj.getServiceName().toLowerCase().contains(externalArchiveSelection)) {
							csAList.add(obj);
						}
					}
					int s = csAList.size();
					if(s>0) {
						csList = csAList.toArray(new CloudService[s]);
					}
				}
				musicArchiveListAdapter.changeInternalChildsList(csList, SongArchiveListAdapter.CLOUD_SERVICE_TYPE_ID);

				//Set the new Artists list
				Artist[] arList = null;
				if(artistsList!=null && artistsList.length>0) {
					ArrayList<Artist> arAList = new ArrayList<Artist>();
					for(Artist obj : artistsList) {
						if(obj.Name.toLowerCase().contains(externalArchiveSelection)) {
							arAList.add(obj);
						}
					}
					int s = arAList.size();
					if(s>0) {
						arList = arAList.toArray(new Artist[s]);
					}
				}
				musicArchiveListAdapter.changeInternalChildsList(arList, SongArchiveListAdapter.ARTIST_TYPE_ID);

				//Set the new Albums list
				Album[] alList = null;
				if(albumsList!=null && albumsList.length>0) {
					ArrayList<Album> alAList = new ArrayList<Album>();
					for(Album obj : albumsList) {
						if(obj.Name.toLowerCase().contains(externalArchiveSelection)) {
							alAList.add(obj);
						}
					}
					int s = alAList.size();
					if(s>0) {
						alList = alAList.toArray(new Album[s]);
					}
				}
				musicArchiveListAdapter.changeInternalChildsList(alList, SongArchiveListAdapter.ALBUM_TYPE_ID);

				//Set the new Genres list
				Genre[] geList = null;
				if(genresList!=null && genresList.length>0) {
					ArrayList<Genre> geAList = new ArrayList<Genre>();
					for(Genre obj : genresList) {
						if(obj.Name.toLowerCase().contains(externalArchiveSelection)) {
							geAList.add(obj);
						}
					}
					int s = geAList.size();
					if(s>0) {
						geList = geAList.toArray(new Genre[s]);
					}
				}
				musicArchiveListAdapter.changeInternalChildsList(geList, SongArchiveListAdapter.GENRE_TYPE_ID);

				
				// The search adapter gets the combined track list and the main adapter, which at
				// this point already holds the filtered groups.
				if(musicArchiveOnSearchListAdapter==null) {
					musicArchiveOnSearchListAdapter = new OnSearchSongArchiveListAdapter( thisActivity,
																	allTracksFilesList, musicArchiveListAdapter);
				}
				else {
					musicArchiveOnSearchListAdapter.setAreNotificationsToObserversEnabled(false);
					musicArchiveOnSearchListAdapter.changeInternalChildsList(allTracksFilesList, OnSearchSongArchiveListAdapter.ALL_TRACKS_FILE_TYPE_ID);
				}
				// Sits outside the if so a newly built adapter and a refilled one both end with
				// notifications enabled.
				musicArchiveOnSearchListAdapter.setAreNotificationsToObserversEnabled(true);
				
				newAdapter = musicArchiveOnSearchListAdapter;
			}
			
			return true;
		}
		@Override
		protected void updateUI() {
			// Results show with every group expanded; after a reset the restored main adapter is
			// also shown expanded.
			if(newAdapter!=null) {
				musicArchiveList.setAdapter(newAdapter);
				int s = newAdapter.getGroupCount();
				for(int i=0 ; i<s ; i++)
					musicArchiveList.expandGroup(i);
			}
			else {
				// No adapter existed, so refreshList builds one, and its groups start collapsed.
				refreshList();
				int s = musicArchiveList.getExpandableListAdapter().getGroupCount();
				for(int i=0 ; i<s ; i++)
					musicArchiveList.collapseGroup(i);
			}
		}
	}
	private DelayedInputManager delyedInputMngr = null;	
	/**
	 * Lowercases and trims here; quote replacement happens later in taskToDo. Without an attached
	 * activity the manager cannot be built and the input is dropped.
	 */
	public void onLocalSearchET_TextChanged() {
		String toFindStr = localSearchET.getText().toString().toLowerCase().trim();
		
		//Timed search
		if(delyedInputMngr==null) {
			Activity a = getActivity();
			if(a==null)
				return;
			delyedInputMngr = new DelayedInputManager(a);
		}
		delyedInputMngr.manageNewInput(toFindStr);
	}

	/**
	 * Asks MediaStore for tracks whose title, artist or path contains the query, sorted by title,
	 * and keeps only paths gloabalFileFilterAccept allows; returns null when none remain.
	 */
	private static final File[] searchTracksInDevice (Activity a, String query) {
		File[] res = null;
		
		// Quotes reach this point already replaced by '_', which LIKE treats as a one-character
		// wildcard, so "don_t" still matches "don't".
		String selection = MediaStore.Audio.Media.TITLE + " LIKE '%" + query + "%' OR "
						 + MediaStore.Audio.Media.ARTIST + " LIKE '%" + query + "%' OR "
						 + MediaStore.Audio.Media.DATA + " LIKE '%" + query + "%' ";

		String[] proj = {
			MediaStore.Audio.Media.DATA
		};
		final Cursor musiccursor = a.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
				selection, null, MediaStore.Audio.Media.TITLE + " ASC");


		ArrayList<File> tracksList = new ArrayList<File>();
		while(musiccursor.moveToNext()) {
			File f = new File(musiccursor.getString(0));
			if(SongArchiveFragment.gloabalFileFilterAccept(f)) { //keep only supported and readable files
				tracksList.add(f);
			}
		}
			
		int s = tracksList.size();
		if(s!=0) {
			res = tracksList.toArray(new File[s]);
		}
		
		return res;
	}
	
	/////// Track click/////////
	@Override
	public void onMediaFileClicked(Context currentContext, File f, ListAdapter listAdapter) {
		// Only an AlbumsListAdapter becomes the play panel's track list; other adapters and null
		// play the file on its own.
		playFile(currentContext, f, 
				listAdapter==null || !(listAdapter instanceof AlbumsListAdapter) ? 
										null : (AlbumsListAdapter)listAdapter);
	}
	/**
	 * Hands the file and optional track list to PlayPanelActivity through its static fields, which
	 * must be set before startActivity. A missing file shows a toast instead and a null file does
	 * nothing.
	 */
	public final void playFile(Context currentContext, File f, AlbumsListAdapter playingListAdapter) {
		
		if(f!=null) {
			if(f.exists()) {
				PlayPanelActivity.selectedFile = f;
				
				AlbumsListAdapter newListAdapter = null;
				if(playingListAdapter!=null) {
					//Set the list adapter to use in the PlayPanel
					newListAdapter = playingListAdapter.createPlayableCopy();
				}
				
				PlayPanelActivity.playingListAdapter = newListAdapter;
				// Without a list the index is 0. Autoplay is on when the list's level is at most
				// OptionsFragment.autoplayMode; example: level 1 with mode 2 gives true.
				PlayPanelActivity.currentlySelectedFileIndex = newListAdapter==null ? 0 : newListAdapter.getIndexByFile(f);
				PlayPanelActivity.autoplayNextTrack = newListAdapter==null ? false : 
					newListAdapter.getAutoplayNextTrack_Level() <= OptionsFragment.autoplayMode ? true : false;
	
				Intent newactivity = new Intent(currentContext, PlayPanelActivity.class);
				currentContext.startActivity(newactivity);
			}
			else {
				System.out.println("File does not exists! " + f.getAbsolutePath());
				Toast.makeText(currentContext, R.string.songArchiveBrowser_PlayFile_FileNotFound,
						Toast.LENGTH_LONG).show();				
			}
		}
	}
	
	/**
	 * The parameter shadows the field: it is the tapped group's array, main or search results.
	 * Folders and ZIPs open a sub-browser; other files play with the whole array as the track
	 * list.
	 */
	public void onMusicArchiveList_KaraokeItemClicked (File[] orderedFilesList, int pos, int typeID) {
		if(orderedFilesList!=null)
		{
			File f = orderedFilesList[pos];
			if(f!=null)
			{
				if(f.isDirectory()) {//is a folder
					onMusicArchiveList_FolderItemClicked(f);
				}
				else if(Utils.getPathExtension(f.getName()).equalsIgnoreCase(".zip")) { //is a Karaoke ZIP Archive
					onMusicArchiveList_ZipArchiveItemClicked(f);
				}
				else { //is a normal file
					AlbumsListAdapter res = new AlbumsListAdapter(orderedFilesList, inflater);
					//If the clicked item corresponds to an item in the main list, allow autoplay
					if(typeID==0)
						res.changeAutoplayNextTrack_Level(OptionsFragment.AUTOPLAY_NEXT_TRACK_ONLY_KARAOKE_ARCHIVE_FILES);
					playFile(getActivity(),f,res);
				}
				
			}
		}
	}
	
	public void onMusicArchiveList_FolderItemClicked (File f) {
		
		//Open a new karaoke browser mask using as source folder the folder currently clicked
		if(f!=null)
		{
			// The sub-browser lists the tapped folder from the archive database, with this
			// fragment as its media-click listener.
			FolderEntriesProvider newProvider = new FolderEntriesProvider(
					getActivity(),
					SongArchiveFragment.this,
					f,
					archiveFolder,
					SongArchiveFragment.getReadableSongArchiveDatabase(getActivity())
			);
			SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
					getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}
			

	}

	public void onMusicArchiveList_ZipArchiveItemClicked (File f) {
		
		//Open a new karaoke browser mask using as source the ZIP archive currently clicked
		if(f!=null)
		{
			// Opening the ZipFile here means a file that cannot be read as a ZIP ends in the error
			// toast, with no browser started.
			try {
				ZipEntriesProvider newProvider = new ZipEntriesProvider(
						getActivity(),
						SongArchiveFragment.this,
						new ZipFile(f),
						f.getName());
				SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
													getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
			}
			catch(Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ErrorOpening, Toast.LENGTH_LONG).show();				
			}
		}
			

	}
	
	public void onMusicArchiveList_PlaylistItemClicked (Playlist clickedPlaylist)
	{
		// The null child is the edit entry shown by inflateFileBrowserPlaylistListItem.
		if(clickedPlaylist==null) {//The 'edit' item
			Intent newactivity = new Intent(getActivity(), EditPlaylistsActivity.class);
			startActivity(newactivity);
		}
		else {
			
			PlaylistEntriesProvider newProvider = new PlaylistEntriesProvider(
					getActivity(),
					SongArchiveFragment.this,
					clickedPlaylist);
			SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
												getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}
	}
	
	public void onMusicArchiveList_CloudServiceItemClicked (CloudService clickedService)
	{
		if(clickedService==null) {//The 'edit' item
			Intent newactivity = new Intent(getActivity(), CloudServicesEditorActivity.class);
			startActivity(newactivity);
		}
		else {
			
			// Each service builds its own starting provider, so the browser needs no knowledge of
			// the service type.
			EntryListProvider serviceListProvider = 
					clickedService.getStartingFolderEntriesProvider(getActivity(), SongArchiveFragment.this);
			SongArchiveBrowser.startBrowsing(serviceListProvider, getActivity(),
												getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}
	}
	
	public void onMusicArchiveList_ArtistItemClicked (Artist clickedArtist)
	{
		if(clickedArtist!=null)
		{
			
			// Artist, album and genre taps follow the same pattern: wrap the item in its provider
			// and open the shared browser; a null item is ignored.
			ArtistEntriesProvider newProvider = new ArtistEntriesProvider(
					getActivity(),
					SongArchiveFragment.this,
					clickedArtist);
			SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
												getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}

	}
	
	
	public void onMusicArchiveList_AlbumItemClicked (Album clickedAlbum)
	{
		if(clickedAlbum!=null)
		{
			
			AlbumEntriesProvider newProvider = new AlbumEntriesProvider(
					getActivity(),
					SongArchiveFragment.this,
					clickedAlbum);
			SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
												getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}

	}

	public void onMusicArchiveList_GenreItemClicked (Genre clickedGenre)
	{
		if(clickedGenre!=null)
		{
			
			GenreEntriesProvider newProvider = new GenreEntriesProvider(
					getActivity(),
					SongArchiveFragment.this,
					clickedGenre);
			SongArchiveBrowser.startBrowsing(newProvider, getActivity(),
												getString(R.string.songArchiveBrowser_DialogList_AlbumSelect));
		}

	}

	@Override
	public void onMainPageFilesListChanged() {
		// Both KaraokeFileManagingTools callbacks reload only the top-level archive listing,
		// posted to the UI thread.
		notifyChangedFolder();
	}

	@Override
	public void onCurrentFilesListChanged() {
		onMainPageFilesListChanged();
	}
	
	public boolean onMusicArchiveList_KaraokeItemLongClicked(File childClicked) {
		boolean managed = false;
		
		if(childClicked!=null)
		{
			Activity a = getActivity();
			if(a!=null)
			{
				// This fragment is passed as the change listener, so renames or deletes done by
				// the tools come back through onMainPageFilesListChanged.
				KaraokeFileManagingTools filesTools = new KaraokeFileManagingTools(a, childClicked, this);
				managed = filesTools.OnItemLongClicked(inflater);
			}
		}
		
		return managed;
	}
	
	
	
	public static final boolean isAllowedKaraokeFormat (String pathname) {
		String ext = Utils.getPathExtension(pathname);
		// Unlike the file filter, ZIP is not included and neither read access nor a matching .mp3
		// is checked.
		return (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".cdg") || ext.equalsIgnoreCase(".lrc") ||
				ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".kar"));
	}

	/**
	 * For an .mp3, finds its lyrics file, .cdg before .lrc; for a .cdg or .lrc, finds the .mp3;
	 * other types give null. Without a database it probes the same folder, then the archive root,
	 * then DownloadedLRC; with one, the same folder and then a database lookup by filename.
	 */
	public static final File getAssociatedFile_Raw (File mainFile) {
		File f;

		String fname = mainFile.getName();
		String ext = Utils.getPathExtension(fname).toLowerCase();
		
		if(ext.equalsIgnoreCase(".mp3")) {
		
			// Null until the opener exists, which selects the path-probing branch; that branch
			// needs archiveFolder set.
			SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase();
			if(db==null) {
				final String absPath = mainFile.getAbsolutePath();
				
				f = new File(Utils.changePathExtension(absPath, ".cdg"));
				File lrcFile = new File(Utils.changePathExtension(absPath, ".lrc"));
				if(f.exists())
					return f;
				else if (lrcFile.exists()) {
					f = lrcFile;
					return f;
				}
				
				//Maybe is in KaraokeArchive main folder, not in the nested one
				String pathToKaraokeArchive = archiveFolder.getAbsolutePath() + File.separatorChar + mainFile.getName();
				f = new File(Utils.changePathExtension(pathToKaraokeArchive, ".cdg"));
				lrcFile = new File(Utils.changePathExtension(pathToKaraokeArchive, ".lrc"));
				if(f.exists())
					return f;
				else if (lrcFile.exists()) {
					f = lrcFile;
					return f;
				}
				
				String pathToLRCDownloadFolder = archiveFolder.getAbsolutePath() + File.separatorChar + 
											SongArchiveFragment.DOWNLOAD_FOLDER_FOR_LRC + File.separatorChar + mainFile.getName();
				f = new File(Utils.changePathExtension(pathToLRCDownloadFolder, ".cdg"));
				lrcFile = new File(Utils.changePathExtension(pathToLRCDownloadFolder, ".lrc"));
				if(f.exists())
					return f;
				else if (lrcFile.exists()) {
					f = lrcFile;
					return f;
				}
				
			}
			else
			{
				final String absPath = mainFile.getAbsolutePath();
				
				f = new File(Utils.changePathExtension(absPath, ".cdg"));
				File lrcFile = new File(Utils.changePathExtension(absPath, ".lrc"));
				if(f.exists())
					return f;
				else if (lrcFile.exists()) {
					f = lrcFile;
					return f;
				}

				// Looks up the .cdg name in the database; a null or missing result moves on to the
				// .lrc name.
				f = SongArchiveDatabase.getFileFromFilename(db, f.getName(), SongArchiveFragment.archiveFolder);
				if(f!=null && f.exists()) {
					return f;
				}
				
				f = SongArchiveDatabase.getFileFromFilename(db, lrcFile.getName(), SongArchiveFragment.archiveFolder);
				if(f!=null && f.exists()) {
					return f;
				}
			}
		}
		else if (ext.equalsIgnoreCase(".cdg") || ext.equalsIgnoreCase(".lrc")) {
			
			SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase();
			if(db==null) {
				final String absPath = mainFile.getAbsolutePath();
				File audioFile = new File(Utils.changePathExtension(absPath, ".mp3"));
				if(audioFile.exists())
					return audioFile;
				
				//Maybe the mp3 is in KaraokeArchive main folder, not in the nested one
				String pathToKaraokeArchive = archiveFolder.getAbsolutePath() + File.separatorChar + mainFile.getName();
				audioFile = new File(Utils.changePathExtension(pathToKaraokeArchive, ".mp3"));
				if(audioFile.exists())
					return audioFile;
				
				String pathToLRCDownloadFolder = archiveFolder.getAbsolutePath() + File.separatorChar + 
											SongArchiveFragment.DOWNLOAD_FOLDER_FOR_LRC + File.separatorChar + mainFile.getName();
				audioFile = new File(Utils.changePathExtension(pathToLRCDownloadFolder, ".mp3"));
				if(audioFile.exists())
					return audioFile;
			}
			else
			{
				final String absPath = mainFile.getAbsolutePath();
				File audioFile = new File(Utils.changePathExtension(absPath, ".mp3"));
				if(audioFile.exists())
					return audioFile;

				audioFile = SongArchiveDatabase.getFileFromFilename(db, audioFile.getName(), SongArchiveFragment.archiveFolder);
				if(audioFile!=null && audioFile.exists()) {
					return audioFile;
				}
			}
		}
		
		return null;
	}

	public static final File getAssociatedFile (File mainFile) {
		File f = null;
		
		// Database-typed files carry their pairing: type 1 swaps between .mp3 and .cdg, type 2
		// between .mp3 and .lrc, by path only and without an existence check. Any other type gives
		// null.
		if(mainFile instanceof SongArchiveDatabase.TrueKaraokeFile) {
			String fname = mainFile.getName();
			String ext = Utils.getPathExtension(fname).toLowerCase();
			
			switch(((SongArchiveDatabase.TrueKaraokeFile)mainFile).getMediaFileType()) {
				case 1: // MP3+G
					final String absPath = mainFile.getAbsolutePath();
					
					if(ext.equalsIgnoreCase(".mp3")) {
						f = new File(Utils.changePathExtension(absPath, ".cdg"));
					}
					else if (ext.equalsIgnoreCase(".cdg")) {
						f = new File(Utils.changePathExtension(absPath, ".mp3"));
					}
					
					break;
					
				case 2: // MP3+LRC
					final String absPathL = mainFile.getAbsolutePath();
					
					if(ext.equalsIgnoreCase(".mp3")) {
						f = new File(Utils.changePathExtension(absPathL, ".lrc"));
					}
					else if (ext.equalsIgnoreCase(".lrc")) {
						f = new File(Utils.changePathExtension(absPathL, ".mp3"));
					}
					
					break;
			}
		}
		else {
			// Files without a database type fall back to probing the filesystem and database.
			f = getAssociatedFile_Raw (mainFile);
		}
		
		return f;
	}

	
	public static final boolean hasAssociatedLrc (File mainFile) {
		boolean res = false;
		// A database-typed file has an LRC only when its type is 2; only untyped .mp3 files are
		// probed, and any other file answers false.
		if(mainFile instanceof SongArchiveDatabase.TrueKaraokeFile) {
			SongArchiveDatabase.TrueKaraokeFile kfile = (SongArchiveDatabase.TrueKaraokeFile)mainFile;
			res = kfile.getMediaFileType() == 2;
		}
		else {
			String ext = Utils.getPathExtension(mainFile.getName());
			if(ext.equalsIgnoreCase(".mp3")) {
				
				SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase();
				if(db==null) {
					final String absPath = mainFile.getAbsolutePath();
					
					File f = new File(Utils.changePathExtension(absPath, ".lrc"));
					if(f.exists())
						return true;
					
					//Maybe the lrc is in KaraokeArchive main folder, not in the nested one
					String pathToKaraokeArchive = archiveFolder.getAbsolutePath() + File.separatorChar + mainFile.getName();
					f = new File(Utils.changePathExtension(pathToKaraokeArchive, ".lrc"));
					if(f.exists())
						return true;
					
					String pathToLRCDownloadFolder = archiveFolder.getAbsolutePath() + File.separatorChar + 
												SongArchiveFragment.DOWNLOAD_FOLDER_FOR_LRC + File.separatorChar + mainFile.getName();
					f = new File(Utils.changePathExtension(pathToLRCDownloadFolder, ".lrc"));
					if(f.exists())
						return true;
					
				}
				else
				{
					final String absPath = mainFile.getAbsolutePath();
					File f = new File(Utils.changePathExtension(absPath, ".lrc"));
					
					// Counts as found if the .lrc sits beside the file or its name is known to the
					// database, wherever it is stored.
					res = f.exists() ? true : SongArchiveDatabase.isAFileInDB(db, f.getName());
				}
			}
		}
		
		return res;
	}

	public static final boolean hasAssociatedCdg (File mainFile) {
		boolean res = false;
		if(mainFile instanceof SongArchiveDatabase.TrueKaraokeFile) {
			SongArchiveDatabase.TrueKaraokeFile kfile = (SongArchiveDatabase.TrueKaraokeFile)mainFile;
			// Mirrors hasAssociatedLrc with type 1 and .cdg, probing the same three locations,
			// DownloadedLRC included, when there is no database.
			res = kfile.getMediaFileType() == 1;
		}
		else {
			String fname = mainFile.getName();
			String ext = Utils.getPathExtension(fname);
			if(ext.equalsIgnoreCase(".mp3")) {
				
				SQLiteDatabase db = SongArchiveFragment.getReadableSongArchiveDatabase();
				if(db==null) {
					final String absPath = mainFile.getAbsolutePath();
					
					File f = new File(Utils.changePathExtension(absPath, ".cdg"));
					if(f.exists())
						return true;
					
					//Maybe the cdg is in KaraokeArchive main folder, not in the nested one
					String pathToKaraokeArchive = archiveFolder.getAbsolutePath() + File.separatorChar + mainFile.getName();
					f = new File(Utils.changePathExtension(pathToKaraokeArchive, ".cdg"));
					if(f.exists())
						return true;
					
					String pathToLRCDownloadFolder = archiveFolder.getAbsolutePath() + File.separatorChar + 
												SongArchiveFragment.DOWNLOAD_FOLDER_FOR_LRC + File.separatorChar + mainFile.getName();
					f = new File(Utils.changePathExtension(pathToLRCDownloadFolder, ".cdg"));
					if(f.exists())
						return true;
				}
				else
				{
					final String absPath = mainFile.getAbsolutePath();
					File f = new File(Utils.changePathExtension(absPath, ".cdg"));
					
					res = f.exists() ? true : SongArchiveDatabase.isAFileInDB(db, f.getName());
				}
			}
		}
		
		return res;
	}

	/**
	 * Row for the main file lists; inflateEditKaraokeFileBrowserListItem differs only by layout.
	 */
	public static View inflateFileBrowserListItem (LayoutInflater inflater, File mediaFile, View toConvert) {
		return inflateKaraokeFileBrowserListItem(inflater, mediaFile, toConvert,
				R.layout.song_archive_karaoke_list_item_layout);
	}

	public static View inflateEditKaraokeFileBrowserListItem (LayoutInflater inflater, File mediaFile, View toConvert) {
		return inflateKaraokeFileBrowserListItem(inflater, mediaFile, toConvert, 
				R.layout.song_archive_playlist_edit_elem_list_item_layout);
	}

	private static View inflateKaraokeFileBrowserListItem (LayoutInflater inflater, File mediaFile, View toConvert,
																				int listElemResId) {
		View resView;
		
		// Tag 3 marks rows built here; a recycled view with another tag, from a different row
		// helper, is not reused and a fresh row is inflated.
		if(toConvert==null)
		{
			resView = inflater.inflate(listElemResId, null);
			resView.setTag(3);
		}
		else
		{
			if(toConvert.getTag().equals(3))
			{
				resView = toConvert;
			}
			else
			{
				resView = inflater.inflate(listElemResId, null);
				resView.setTag(3);
			}
		}
		ImageView img = (ImageView)resView.findViewById(R.id.listItemImage);
		TextView typeTV = (TextView)resView.findViewById(R.id.listItemTypeText);
		
		// Folders first, then database-typed files by type code, then unknown files by extension.
		if(mediaFile.isDirectory()) {
			img.setImageResource(R.drawable.file_browser_folder_icon);
			typeTV.setText("SUBFOLDER");
		}
		else if(mediaFile instanceof SongArchiveDatabase.TrueKaraokeFile) {
			SongArchiveDatabase.TrueKaraokeFile karMediaFile = (SongArchiveDatabase.TrueKaraokeFile)mediaFile;
			
			switch(karMediaFile.getMediaFileType()) {
				case 0:
					img.setImageResource(R.drawable.file_browser_music_icon);
					typeTV.setText("MP3");
					break;

				case 1:
					img.setImageResource(R.drawable.file_browser_music_icon);
					typeTV.setText("MP3+G");
					break;

				case 2:
					img.setImageResource(R.drawable.file_browser_music_icon);
					typeTV.setText("MP3+LRC");
					break;
					
				case 3:
					img.setImageResource(R.drawable.file_browser_midi_icon);
					typeTV.setText("MIDI");
					break;
					
				case 4:
					img.setImageResource(R.drawable.file_browser_lyrics_icon);
					typeTV.setText("CDG Lyrics");
					break;
					
				case 5:
					img.setImageResource(R.drawable.file_browser_lyrics_icon);
					typeTV.setText("LRC Lyrics");
					break;
					
				//Other special types
				case 127:
					if(Utils.getPathExtension(mediaFile.getName()).equalsIgnoreCase(".zip"))
					{
						img.setImageResource(R.drawable.file_browser_zip_icon);
						typeTV.setText("ZIP Archive");
					}
					break;
			}
		}
		else {
			String ext = Utils.getPathExtension(mediaFile.getName());
			
			if(ext.equalsIgnoreCase(".mid")
			|| ext.equalsIgnoreCase(".midi")
			|| ext.equalsIgnoreCase(".kar"))
			{
				img.setImageResource(R.drawable.file_browser_midi_icon);
				typeTV.setText("MIDI");
			}
			else if(ext.equalsIgnoreCase(".mp3"))
			{
				img.setImageResource(R.drawable.file_browser_music_icon);
				// LRC is checked before CDG, so an .mp3 with both companions shows as MP3+LRC.
				if(hasAssociatedLrc(mediaFile))
					typeTV.setText("MP3+LRC");
				else if(hasAssociatedCdg(mediaFile))
					typeTV.setText("MP3+G");
				else
					typeTV.setText("MP3");
			}
			else if(ext.equalsIgnoreCase(".cdg"))
			{
				img.setImageResource(R.drawable.file_browser_lyrics_icon);
				typeTV.setText("CDG Lyrics");
			}
			else if(ext.equalsIgnoreCase(".lrc"))
			{
				img.setImageResource(R.drawable.file_browser_lyrics_icon);
				typeTV.setText("LRC Lyrics");
			}
			//Other special types
			else if(ext.equalsIgnoreCase(".zip"))
			{
				img.setImageResource(R.drawable.file_browser_zip_icon);
				typeTV.setText("ZIP Archive");
			}
		}

		TextView txt = (TextView)resView.findViewById(R.id.listItemText);
		txt.setText(mediaFile.getName());
		
		return resView;
	}

	public static View inflateZippedKaraokeFileBrowserListItem (LayoutInflater inflater, ZippedTrackInfo mediaFile,
																		View toConvert, int listElemResId) {
		View resView;
		
		if(toConvert==null)
		{
			resView = inflater.inflate(listElemResId, null);
			resView.setTag(3);
		}
		else
		{
			if(toConvert.getTag().equals(3))
			{
				resView = toConvert;
			}
			else
			{
				resView = inflater.inflate(listElemResId, null);
				resView.setTag(3);
			}
		}
		ImageView img = (ImageView)resView.findViewById(R.id.listItemImage);
		TextView typeTV = (TextView)resView.findViewById(R.id.listItemTypeText);
		// Uses the same codes and labels as the database types: 3 MIDI, 0 MP3, 2 MP3+LRC, 1 MP3+G,
		// 4 CDG, 5 LRC; other codes set neither icon nor type text.
		if(mediaFile.entryType==3)
		{
			img.setImageResource(R.drawable.file_browser_midi_icon);
			typeTV.setText("MIDI");	
		}
		else if(mediaFile.entryType==0)
		{
			img.setImageResource(R.drawable.file_browser_music_icon);
			typeTV.setText("MP3");
		}
		else if(mediaFile.entryType==2)
		{
			img.setImageResource(R.drawable.file_browser_music_icon);
			typeTV.setText("MP3+LRC");
		}
		else if(mediaFile.entryType==1)
		{
			img.setImageResource(R.drawable.file_browser_music_icon);
			typeTV.setText("MP3+G");
		}
		else if(mediaFile.entryType==4)
		{
			img.setImageResource(R.drawable.file_browser_lyrics_icon);
			typeTV.setText("CDG Lyrics");
		}
		else if(mediaFile.entryType==5)
		{
			img.setImageResource(R.drawable.file_browser_lyrics_icon);
			typeTV.setText("LRC Lyrics");
		}

		TextView txt = (TextView)resView.findViewById(R.id.listItemText);
		txt.setText(mediaFile.trackName);
		
		return resView;
	}

	public static View inflateFileBrowserExternalListItem (LayoutInflater inflater, String media, View toConvert) {
		View resView;
		
		// Tag 2 marks plain-text rows, which set only the label.
		if(toConvert==null)
		{
			resView = inflater.inflate(R.layout.song_archive_music_list_item_layout, null);
			resView.setTag(2);
		}
		else
		{
			if(toConvert.getTag().equals(2))
			{
				resView = toConvert;
			}
			else
			{
				resView = inflater.inflate(R.layout.song_archive_music_list_item_layout, null);
				resView.setTag(2);
			}
		}

		TextView txt = (TextView)resView.findViewById(R.id.listItemText);
		txt.setText(media);
		
		return resView;
	}	

	public static View inflateFileBrowserPlaylistListItem (LayoutInflater inflater, Playlist media, View toConvert) {
		View resView;
		
		// Playlist and cloud rows share tag 6 and one layout, and each sets the same three views,
		// so a recycled row can pass between the two groups.
		if(toConvert==null)
		{
			resView = inflater.inflate(R.layout.song_archive_karaoke_list_item_layout, null);
			resView.setTag(6);
		}
		else
		{
			if(toConvert.getTag().equals(6))
			{
				resView = toConvert;
			}
			else
			{
				resView = inflater.inflate(R.layout.song_archive_karaoke_list_item_layout, null);
				resView.setTag(6);
			}
		}
		
		ImageView img = (ImageView)resView.findViewById(R.id.listItemImage);
		TextView typeTV = (TextView)resView.findViewById(R.id.listItemTypeText);
		TextView lblTV = (TextView)resView.findViewById(R.id.listItemText);
		
		// A null playlist is the edit entry: edit icon, empty type text, fixed label.
		if(media==null)
		{
			img.setImageResource(R.drawable.file_browser_playlist_edit_icon);
			typeTV.setText("");
			lblTV.setText(R.string.songArchiveBrowser_ListItem_PlaylistsEdit);
		}
		else
		{
			img.setImageResource(R.drawable.file_browser_playlist_icon);
			typeTV.setText("PLAYLIST");
			lblTV.setText(media.Name);
		}
		
		return resView;
	}
	
	
	public static View inflateFileBrowserCloudServicesListItem (LayoutInflater inflater, CloudService service, View toConvert) {
		View resView;
		
		if(toConvert==null)
		{
			resView = inflater.inflate(R.layout.song_archive_karaoke_list_item_layout, null);
			resView.setTag(6);
		}
		else
		{
			if(toConvert.getTag().equals(6))
			{
				resView = toConvert;
			}
			else
			{
				resView = inflater.inflate(R.layout.song_archive_karaoke_list_item_layout, null);
				resView.setTag(6);
			}
		}
		
		ImageView img = (ImageView)resView.findViewById(R.id.listItemImage);
		TextView typeTV = (TextView)resView.findViewById(R.id.listItemTypeText);
		TextView lblTV = (TextView)resView.findViewById(R.id.listItemText);
		
		// A null service is the edit entry; otherwise the service supplies its own icon and name.
		if(service==null)
		{
			img.setImageResource(R.drawable.file_browser_cloud_edit_icon);
			typeTV.setText("");
			lblTV.setText(R.string.songArchiveBrowser_ListItem_CloudEdit);
		}
		else
		{
			img.setImageResource(service.getServiceIconResId());
			typeTV.setText("Cloud Service");
			lblTV.setText(service.getServiceName());
		}
		
		return resView;
	}

	public static View inflateFileBrowserGroupListItem (LayoutInflater inflater, String lbl, View toConvert) {
		View v;
		// Tag 5 marks group header rows, which only set the label.
		if(toConvert==null)
		{
			v = inflater.inflate(R.layout.song_archive_group_list_item_layout, null);
			v.setTag(5);
		}
		else
		{
			if(toConvert.getTag().equals(5))
			{
				v = toConvert;
			}
			else
			{
				v = inflater.inflate(R.layout.song_archive_group_list_item_layout, null);
				v.setTag(5);
			}
		}

		TextView txV = (TextView)v.findViewById(R.id.listItemText);
		txV.setText(lbl);
		
		return v;
	}	
	
}
