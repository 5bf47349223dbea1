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

/**
 * Six fixed groups whose position equals both their group ID and their child type ID, so
 * positions, group IDs and type IDs are used interchangeably below.
 */
public class SongArchiveListAdapter extends SongArchiveBaseListAdapter{
	// Posizioni dei gruppi principali
	public static final int MUSIC_ARCHIVE_GROUP_ID = 0x00;
	public static final int PLAYLIST_GROUP_ID = 0x01;
	public static final int CLOUD_SERVICES_GROUP_ID = 0x02;
	public static final int ARTIST_GROUP_ID = 0x03;
	public static final int ALBUM_GROUP_ID = 0x04;
	public static final int GENRE_GROUP_ID = 0x05;
	/**
	 * OnSearchSongArchiveListAdapter hardcodes this count plus one; change both together.
	 */
	public static final int GROUPS_COUNT = 6;
	
	/* I sottogruppi possono avere dei tipi di figli differenti: mantenere la stessa visuale per
	 * tipi concettualmente diversi (p.e. Tracce e playlist) potrebbe portare ad errori inaspettati.
	 * Questo identificativo permette anche di capire in che gruppo siamo entrati */
	public static final int KARAOKE_FILE_TYPE_ID = 0x00;
	/**
	 * These must keep the same values as the group IDs above: changeInternalChildsList switches on
	 * group IDs, but callers pass type IDs.
	 */
	public static final int PLAYLIST_TYPE_ID = 0x01;
	public static final int CLOUD_SERVICE_TYPE_ID = 0x02;
	public static final int ARTIST_TYPE_ID = 0x03;
	public static final int ALBUM_TYPE_ID = 0x04;
	public static final int GENRE_TYPE_ID = 0x05;

	/* Liste di lavoro */
	private String karaokeArchiveLbl;
	private String playlistsArchiveLbl;
	private String servicesArchiveLbl;
	private String artistsArchiveLbl;
	private String albumsArchiveLbl;
	private String genresArchiveLbl;
	
	/* Dati dell'archivio */
	private File[] filesList = null;
	private Playlist[] playlistsList;
	private CloudService[] servicesList;
	private Artist[] artistsList;
	private Album[] albumsList;
	private Genre[] genresList;
	
	public SongArchiveListAdapter(Activity parentActivity, File[] filesList,
								Playlist[] playlistsList, 
								CloudService[] servicesList,
								Artist[] artistsList,
								Album[] albumsList,
								Genre[] genresList){
		
		super(parentActivity);
		/* Inizializzo le variabili interne */
		this.filesList = filesList;
		this.playlistsList = playlistsList;
		this.servicesList = servicesList;
		this.artistsList = artistsList;
		this.albumsList = albumsList;
		this.genresList = genresList;
		
		/* Inizializzo le stringhe imbottite */
		this.karaokeArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_KaraokeGroup);
		this.playlistsArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_PlaylistsGroup);
		this.servicesArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_CloudGroup);
		this.artistsArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_ArtistsGroup);
		this.albumsArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_AlbumsGroup);
		this.genresArchiveLbl = "\t\t"+parentActivity.getString(R.string.songArchiveBrowser_ListItem_GenresGroup);
	}
	
	/* Discernitore */
	@Override
	public void changeInternalChildsList(Object[] newList, int groupID){
		// Variante a cascata dei riciclatori di GetChildView
		switch(groupID){
			// An unknown ID changes nothing and notifies nobody.
			case MUSIC_ARCHIVE_GROUP_ID :
				this.filesList = (File[]) newList;
				notifyObservers();
				break;
				
			case PLAYLIST_GROUP_ID :
				this.playlistsList = (Playlist[]) newList;
				notifyObservers();
				break;
				
			case CLOUD_SERVICES_GROUP_ID :
				this.servicesList = (CloudService[]) newList;
				notifyObservers();
				break;
				
			case ARTIST_GROUP_ID :
				this.artistsList = (Artist[]) newList;
				notifyObservers();
				break;
				
			case ALBUM_GROUP_ID :
				this.albumsList = (Album[]) newList;
				notifyObservers();
				break;
				
			case GENRE_GROUP_ID :
				this.genresList = (Genre[]) newList;
				notifyObservers();
				break;
		}
	}
	
	@Override
	public Object[] getInternalChildsList(int childsTypeIdentifier){
		Object[] result = null;
		
		// Controllo del gruppo e ritorno del contenuto corrispondente
		switch(childsTypeIdentifier){
			case KARAOKE_FILE_TYPE_ID:
				result = filesList;
				break;
				
			case PLAYLIST_TYPE_ID:
				result = playlistsList;
				break;
				
			case CLOUD_SERVICE_TYPE_ID:
				result = servicesList;
				break;
				
			case ARTIST_TYPE_ID:
				result = artistsList;
				break;
				
			case ALBUM_TYPE_ID:
				result = albumsList;
				break;

			case GENRE_TYPE_ID:
				result = genresList;
				break;
		}
		
		return result;
	}
	
	/**
	 * Identity mapping, valid only while group positions and type IDs stay equal.
	 */
	@Override
	public int getChildTypeIdentifierByGroupPosition(int groupPosition) {
		// Non si dovrebbe fare, ma ho denormalizzato apposta! ;)
		return groupPosition;
	}

	
	
	/**
	 * Position 0 is a built-in row inflated with null; position N shows playlistsList[N - 1].
	 */
	public final View getPlaylistListItemView(int childPosition, View convertView, ViewGroup parent){
		View result = null;
		// For example, 3 playlists give size 4, and position 2 shows playlistsList[1]. A null list
		// still gives the single built-in row.
		int size = (playlistsList == null ? 1 : playlistsList.length + 1);

		if (childPosition >= 0 && childPosition < size){
			// Controllo se è il figlio incorporato (1° posizione)
			if (childPosition == 0)
				result = SongArchiveFragment.inflateFileBrowserPlaylistListItem(inflater, null, convertView);
			// Se non lo è, inflo con l'effettiva Playlist associata
			else
				result = SongArchiveFragment.inflateFileBrowserPlaylistListItem(inflater, playlistsList[childPosition - 1], convertView);
		}
		
		return result;
	}
	
	/**
	 * Same layout as the playlist rows: built-in row at 0, then servicesList shifted by one.
	 */
	public final View getCloudServicesListItemView(int childPosition, View convertView, ViewGroup parent){
		View result = null;
		int size = (servicesList == null ? 1 : servicesList.length + 1);
		// Controllo dei limiti di index
		if (childPosition >= 0 && childPosition < size){
			/* Controllo se è il figlio incorporato (1° posizione) */
			if (childPosition == 0)
				result = SongArchiveFragment.inflateFileBrowserCloudServicesListItem(inflater, null, convertView);
			// Se non lo è, inflo con l'effettivo servizio Cloud associato
			else
				result = SongArchiveFragment.inflateFileBrowserCloudServicesListItem(inflater, servicesList[childPosition - 1], convertView);
		}
		
		return result;
	}
	
	/* Riciclatore per gli elementi esterni, che hanno tutti lo stesso tipo e una sottostruttura minimale */
	public final View getExternalArchiveListItemView(int groupID, int childPosition, View convertView, ViewGroup parent){
		// Bounded by getChildrenCount, so a group ID outside 0..5 yields a null view. Only the
		// artist, album and genre groups fill in a name.
		View result = null;
		
		// Controllo dei limiti di index
		if (childPosition >= 0 && childPosition < getChildrenCount(groupID)){
			/* Al momento questa lista è molto semplice e non richiede classi esterne né altro.
			 * Il layout si compone del nome e basta */
			String name = "";
			switch(groupID){
				case ARTIST_GROUP_ID:
					name = artistsList[childPosition].Name;
					break;
				// For example, artist "A" and album "B" are shown as "A - B".
				case ALBUM_GROUP_ID:
					// Gli album sono mostrati insieme al nome dell'artista
					name = albumsList[childPosition].ArtistName + " - " + albumsList[childPosition].Name;
					break;
				case GENRE_GROUP_ID:
					name = genresList[childPosition].Name;
					break;
			}
			
			result = SongArchiveFragment.inflateFileBrowserExternalListItem(inflater, name, convertView);
		}
		
		return result;
	}
	
	
	/**
	 * Returning 1 marks the artist, album and genre groups as plain name rows; any new value must
	 * stay below getChildTypeCount() (2).
	 */
	@Override
	public int getChildTypeByGroupPosition(int groupPosition) {
		// Solo le liste consecutive sono del tipo "Esterno", le altre sono specializzate per via della maggiore ricchezza di campi
		if (groupPosition == ARTIST_GROUP_ID || groupPosition == ALBUM_GROUP_ID || groupPosition == GENRE_GROUP_ID)
			return 1;
		
		/* Gli altri sono trattati singolarmente.
		 * È comunque preferibile chiudere questo metodo determinando in modo esplicito la struttura di ogni gruppo, in modo
		 * tale da bloccare sviste date da cambiamenti */
		return 0;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null;
		if (childPosition >= 0){
			// Negative or out-of-range positions give null.
			switch(groupPosition){
				case MUSIC_ARCHIVE_GROUP_ID:
					if (childPosition < filesList.length)
						result =  filesList[childPosition];
					break;
				case PLAYLIST_GROUP_ID:
					// Position 0 is the built-in row and has no data object, so it returns null.
					if (playlistsList != null && childPosition != 0 && childPosition < playlistsList.length + 1)
						// Saltiamo il primo figlio incorporato
						result = playlistsList[childPosition - 1];
					break;
				case CLOUD_SERVICES_GROUP_ID:
					if (servicesList != null && childPosition != 0 && childPosition < servicesList.length + 1)
						// Saltiamo anche qui il primo figlio incorporato
						result = servicesList[childPosition - 1];
					break;
				case ARTIST_GROUP_ID:
					if (childPosition < artistsList.length)
						result = artistsList[childPosition];
					break;
				case ALBUM_GROUP_ID:
					if (childPosition < albumsList.length)
						result = albumsList[childPosition];
					break;
				case GENRE_GROUP_ID:
					if (childPosition < genresList.length)
						result = genresList[childPosition];
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Any group other than 0..2 falls through to the plain name rows.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		/* Selezione del list item in base alla loro classe, identificata dagli indici */
		View result = groupPosition == MUSIC_ARCHIVE_GROUP_ID ? getKaraokeArchiveListItemView(filesList, childPosition, convertView, parent) :
				groupPosition == PLAYLIST_GROUP_ID ? getPlaylistListItemView(childPosition, convertView, parent) :
				groupPosition == CLOUD_SERVICES_GROUP_ID ? getCloudServicesListItemView(childPosition, convertView, parent) :
					getExternalArchiveListItemView(groupPosition, childPosition, convertView, parent);
		
		return result;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		int length = 0;
		switch(groupPosition){
			case MUSIC_ARCHIVE_GROUP_ID:
				if (filesList != null)
					length =  filesList.length;
				break;
			case PLAYLIST_GROUP_ID:
				// The +1 is the built-in row, so this group always has at least one child, even
				// when the list is null.
				length = (playlistsList == null ? 0 : playlistsList.length) + 1;
				break;
			case CLOUD_SERVICES_GROUP_ID:
				// Ricordare che il figlio incorporato è incluso in questa lista
				length = (servicesList == null ? 0 : servicesList.length) + 1;
				break;
			case ARTIST_GROUP_ID:
				// A null list, such as after a search with no matches, counts as zero.
				length = (artistsList == null ? 0 : artistsList.length);
				break;
			case ALBUM_GROUP_ID:
				length = (albumsList == null ? 0 : albumsList.length);
				break;
			case GENRE_GROUP_ID:
				length = (genresList == null ? 0 : genresList.length);
				break;
		}
		
		return length;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		Object result = null;
		// Returns the raw array, which may be null after a search with no matches.
		switch(groupPosition){
			case MUSIC_ARCHIVE_GROUP_ID:
				result =  filesList;
				break;
			case PLAYLIST_GROUP_ID:
				result = playlistsList;
				break;
			case CLOUD_SERVICES_GROUP_ID:
				result = servicesList;
				break;
			case ARTIST_GROUP_ID:
				result = artistsList;
				break;
			case ALBUM_GROUP_ID:
				result = albumsList;
				break;
			case GENRE_GROUP_ID:
				result = genresList;
				break;
		}
		return result;
	}
	
	@Override
	public int getGroupCount() {
		return GROUPS_COUNT;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Unknown positions get an empty label.
		String label = "";
		switch(groupPosition){
			case MUSIC_ARCHIVE_GROUP_ID:
				label = karaokeArchiveLbl;
				break;
			case PLAYLIST_GROUP_ID:
				label = playlistsArchiveLbl;
				break;
			case CLOUD_SERVICES_GROUP_ID:
				label = servicesArchiveLbl;
				break;
			case ARTIST_GROUP_ID:
				label = artistsArchiveLbl;
				break;
			case ALBUM_GROUP_ID:
				label = albumsArchiveLbl;
				break;
			case GENRE_GROUP_ID:
				label = genresArchiveLbl;
				break;
		}
		
		return  SongArchiveFragment.inflateFileBrowserGroupListItem(inflater, label, convertView);
	}
}
