package com.evlavik.karaoke_free.playlists_mngr;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlavik.karaoke_free.SongArchiveFragment;

import java.util.ArrayList;

/**
 * Stores all playlists in one SharedPreferences file. Playlist keys are a prefix plus the playlist
 * id, and track keys are a prefix plus playlistId + "_" + trackId. The count keys are the upper
 * bound of ids to scan, not the number of live entries, because deletions leave gaps.
 */
public final class PlaylistsManager {
	public static final String SHARED_PREFERENCES_FILE_NAME = "EditPlaylistsActivity";
	public static final String SP_KEY_PLAYLISTS_COUNT = "playlists_Count";
	public static final String SP_KEY_PLAYLIST_TRACKS_NUM = "playlists_Playlist_TracksNum_";
	public static final String SP_KEY_PLAYLIST_NAME = "playlists_Playlist_Name_";
	public static final String SP_KEY_PLAYLIST_TRACK_NAME = "playlists_Playlist_Track_Name_";
	public static final String SP_KEY_PLAYLIST_TRACK_URL = "playlists_Playlist_Track_URL_";
	
	
	
	
	public static SharedPreferences getPlaylistsFile(final Context c)
	{
		return c.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	
	
	
	//Getting existing playlists
	public static ArrayList<SongArchiveFragment.Playlist> getAllPlaylists(final SharedPreferences sp)
	{
		ArrayList<SongArchiveFragment.Playlist> playlistList = new ArrayList<SongArchiveFragment.Playlist>();
		// Ids from 0 to count-1 are scanned and ids without a name key are skipped, so the result
		// is in ascending id order, which the gap search in addPlaylist relies on.
		final int playlistsNum = sp.getInt(SP_KEY_PLAYLISTS_COUNT, 0);
		for(int i=0;i<playlistsNum;i++)
		{
			if(sp.contains(SP_KEY_PLAYLIST_NAME + i))
			{				
				playlistList.add(new SongArchiveFragment.Playlist(i, sp.getString(SP_KEY_PLAYLIST_NAME + i, "New playlist"), sp.getInt(SP_KEY_PLAYLIST_TRACKS_NUM + i, 0)));
			}
		}
		
		return playlistList;
	}
	
	
	
	
	//Getting tracks in playlist
	public static ArrayList<SongArchiveFragment.TrackInfo> getAllPlaylistTracks(final SharedPreferences sp, final int playlistId)
	{
		ArrayList<SongArchiveFragment.TrackInfo> traksList = new ArrayList<SongArchiveFragment.TrackInfo>();
		final int traksNum = sp.getInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, 0);
		for(int i=0;i<traksNum;i++)
		{
			// A track counts as present only if its URL key exists; the name falls back to "New
			// track".
			if(sp.contains(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i))
			{				
				traksList.add(new SongArchiveFragment.TrackInfo(i, sp.getString(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + i, "New track"), sp.getString(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i, "New URL")));
			}
		}
		
		return traksList;
	}
	
	
	
	
	//Adding new (empty) playlist
	public static void addPlaylist(final SharedPreferences sp, final String newPlaylistName)
	{
		//selecting ideal number for new playlist
		//(at first get all the playlists, ordered by Id, and find gap, if exists)
		final ArrayList<SongArchiveFragment.Playlist> playlistList = getAllPlaylists(sp);
		int foundId=0;
		final int l=playlistList.size();
		if(l>0)
		{
			foundId=-1;
			// The ids are distinct and ascending, so the first index whose id exceeds it is free.
			// For example, ids 0,1,3 give i=2 with id 3, so the new id is 2. With no gap the ids
			// are 0..l-1 and the new id is l.
			for(int i=0;i<l;i++)
				if(playlistList.get(i).Id>i)
				{
					foundId=i;
					break;
				}
			
			if(foundId==-1)
				foundId=l;
		}
		
		//when we found ID for our new playlist, just put all it's data into SharedPreferences, that's it
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString(SP_KEY_PLAYLIST_NAME + foundId, newPlaylistName);
		spe.putInt(SP_KEY_PLAYLIST_TRACKS_NUM + foundId, 0);
		// The count grows only when the new id is l, so filling a gap leaves it unchanged.
		if(foundId==l)
			spe.putInt(SP_KEY_PLAYLISTS_COUNT, sp.getInt(SP_KEY_PLAYLISTS_COUNT, 0)+1);
		spe.commit();
	}
	
	
	
	
	//Adding track to existing playlist
	public static boolean addTrackToPlaylist(final SharedPreferences sp, final int playlistId, final String newTrackName, final String newTrackURL)
	{
		//selecting ideal number for new track
		//(at first get all the tracks in that playlist, ordered by Id, and find gap, if exists)
		final ArrayList<SongArchiveFragment.TrackInfo> traksList = getAllPlaylistTracks(sp, playlistId);
		// Same gap search as addPlaylist, applied to the tracks of one playlist.
		int foundId=0;
		final int l=traksList.size();
		if(l>0)
		{
			foundId=-1;
			for(int i=0;i<l;i++)
				if(traksList.get(i).Id>i)
				{
					foundId=i;
					break;
				}
			
			if(foundId==-1)
				foundId=l;
		}
		
		//when we found ID for our track, just put all it's data into SharedPreferences, that's it
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + foundId, newTrackName);
		spe.putString(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + foundId, newTrackURL);
		if(foundId==l)
			spe.putInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, sp.getInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, 0)+1);
		
		// Returns whether the synchronous write succeeded.
		return spe.commit();
	}
	
	
	
	
	//Saving edited playlist (e.g. after reordering, or after removing some entries)
	public static boolean savePlaylist(final SharedPreferences sp, final int playlistId, ArrayList<SongArchiveFragment.TrackInfo> newTracksList)
	{
		//at first, we remove all the previous entries
		//(yes, a bit overkill, but should work)
		SharedPreferences.Editor spe = sp.edit();
		// Old tracks are removed using the old count before it is overwritten. The removal is
		// committed on its own, and its result is not returned.
		final int traksNum = sp.getInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, 0);
		for(int i=0;i<traksNum;i++)
		{
			if(sp.contains(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i))
			{				
				spe.remove(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + i);
				spe.remove(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i);
			}
		}
		spe.commit();
		
		//and now - adding new (updated) entries
		//(again, a bit overkill, at this point, but works)
		spe = sp.edit();
		final int l = newTracksList.size();
		// New tracks are renumbered 0..l-1 with no gaps, and an empty list leaves the count at 0.
		spe.putInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, l);
		for(int i=0;i<l;i++)
		{
			final SongArchiveFragment.TrackInfo iTrack = newTracksList.get(i);
			spe.putString(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + i, iTrack.trackName);
			// The URL key stores the data file's absolute path, not a URL from the incoming entry.
			spe.putString(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i, iTrack.dataFile.getAbsolutePath());
		}
		
		return spe.commit();
	}
	
	
	
	
	//PlaylistsManager.renamePlaylist() = method that renames the selected playlist
	//also, this method RETURNS either new playlist name, or old playlist name
	//the reason is that we can't be sure that saving renamed playlist's name will not fail for some crazy reason
	//so, we always return the actual value we currently have
	//for example, if we have passed "NEW TITLE", but the following getString() returned "old name", we should display "old name"
	public static String renamePlaylist(final SharedPreferences sp, final int playlistId, final String newPlaylistName)
	{
		final SharedPreferences.Editor spe = sp.edit();
		final String key = SP_KEY_PLAYLIST_NAME + playlistId;
		
		spe.putString(key, newPlaylistName);				
		spe.commit();
		
		// Reads back the stored value, so a failed write still returns the old name, or "Unnamed
		// Playlist" if the key is absent.
		return sp.getString(key, "Unnamed Playlist");
	}
	
	
	
	
	//Removing track from playlist list
	public static void deleteTrackFromPlaylist(final SharedPreferences sp, final int playlistId, final int trackId)
	{
		final SharedPreferences.Editor spe = sp.edit();
		
		// Leaves a gap and keeps the track count, so getAllPlaylistTracks skips this id and
		// addTrackToPlaylist can reuse it.
		spe.remove(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + trackId);
		spe.remove(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + trackId);				
		spe.commit();
	}
	
	
	
	
	//Removing the playlist
	public static void deletePlaylist(final SharedPreferences sp, final int playlistId)
	{
		final SharedPreferences.Editor spe = sp.edit();
		final int traksNum = sp.getInt(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId, 0);
		for(int i=0;i<traksNum;i++)
		{
			if(sp.contains(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i))
			{				
				spe.remove(SP_KEY_PLAYLIST_TRACK_NAME + playlistId + "_" + i);
				spe.remove(SP_KEY_PLAYLIST_TRACK_URL + playlistId + "_" + i);
			}
		}
		// The playlists count is not lowered, so later ids are still scanned and this id can be
		// reused by addPlaylist.
		spe.remove(SP_KEY_PLAYLIST_NAME + playlistId);
		spe.remove(SP_KEY_PLAYLIST_TRACKS_NUM + playlistId);				
		spe.commit();
	}
	
	
	
	
	public static void deleteAllPlaylists(final SharedPreferences sp)
	{
		// clear() removes every key in the file, not only playlist keys, and then sets the count
		// back to 0.
		sp.edit().clear().putInt(SP_KEY_PLAYLISTS_COUNT, 0).commit();
	}
}
