/*
 * Builds the per-file tools for a karaoke song file: an action-bar menu and a long-press dialog
 * that offer delete or import, share, add to a playlist, and pairing an audio file with a lyric
 * file. Whether the file lies under SongArchiveFragment.archiveFolder decides which actions
 * appear: delete and playlist for archived files, import for the rest. Each action that changes
 * files, playlists or the archive database then calls the OnFilesListChangeListener or sets
 * SongArchiveFragment's resume flags so the lists reload. onResume and onMenuItemClick work on the
 * menu items that onCreateOptionsMenu stores, so that method runs first.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.evlavik.karaoke_free.adapters.song_archive_browser.FilesListAdapter;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsListAdapter;
import com.evlavik.karaoke_free.playlists_mngr.PlaylistsManager;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.util.ArrayList;

public class KaraokeFileManagingTools implements MenuItem.OnMenuItemClickListener
{
	/**
	 * Two separate callbacks: onCurrentFilesListChanged follows deletes, renames and playlist
	 * additions, while onMainPageFilesListChanged follows an import.
	 */
	public interface OnFilesListChangeListener { void onCurrentFilesListChanged(); void onMainPageFilesListChanged(); }
	
	/**
	 * The one file that every action in this instance acts on, fixed at construction.
	 */
	private File selectedFile;
	private Activity activity;
	private OnFilesListChangeListener changeListener;
	
	/**
	 * Set by onCreateOptionsMenu and compared by identity in onMenuItemClick;
	 * addToPlaylistMenuItem stays null when no playlist exists, so each use checks it first.
	 */
	private MenuItem addToPlaylistMenuItem = null;
	private MenuItem sendFileMenuItem = null;
	private MenuItem importMenuItem = null;
	private MenuItem deleteMenuItem = null;
	
	public KaraokeFileManagingTools(Activity thisActivity, File thisFile, OnFilesListChangeListener listener)
	{
		this.activity = thisActivity;
		this.selectedFile = thisFile;
		this.changeListener = listener;
	}
	
	/**
	 * Stores the file's name and absolute path through PlaylistsManager; only on success is the
	 * current list notified and the playlist list flagged to reload on resume, otherwise just the
	 * failure toast shows.
	 */
	private final void addFileToPlaylist(SharedPreferences plsfile, int plsId, File fileToAdd) {
		if (PlaylistsManager.addTrackToPlaylist(plsfile, plsId, fileToAdd.getName(), fileToAdd.getAbsolutePath()))
		{
			Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_AddToPlaylistDialog_AddSuccess, Toast.LENGTH_LONG).show();
			changeListener.onCurrentFilesListChanged();
			SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
		}
		else
		{
			Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_AddToPlaylistDialog_AddFailed, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * When the file has an associated partner (audio for a lyric or the reverse), both go out in
	 * one multi-file send so the pair travels together.
	 */
	private final void sendOrShareFile(File currFile, File assocFile)
	{
		if (assocFile == null)
		{
			Utils.sendFile(currFile, activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_SendDialog_Title);
		}
		else
		{
			Utils.sendMultipleFiles(new File[] { currFile, assocFile }, activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_SendDialog_Title);
		}
	}
	
	/**
	 * Deletes the file and its associated partner from disk and removes both entries from the
	 * archive database.
	 */
	private final void deleteFileFromKaraokeArchive(File toDel) {
		SongArchiveDatabase dbopener = SongArchiveFragment.getSongArchiveDatabaseOpener(activity);
    	SQLiteDatabase wdb = dbopener.getWritableDatabase();
    	
    	// The partner is looked up first, while toDel is still on disk.
    	File assocFile = SongArchiveFragment.getAssociatedFile(toDel);
    	
    	toDel.delete();
    	// The database entry is removed whatever delete() returns.
    	SongArchiveDatabase.removeFileFromDB(wdb, toDel, SongArchiveFragment.archiveFolder);
    	
    	if (assocFile != null)
    	{
	    	assocFile.delete();
	    	SongArchiveDatabase.removeFileFromDB(wdb, assocFile, SongArchiveFragment.archiveFolder);
    	}
    	
    	// The reload flag is only raised while the fragment singleton exists.
    	if (SongArchiveFragment.mySingleton != null)
    		SongArchiveFragment.notifyFileListChangedOnResume = true;
    	
    	changeListener.onCurrentFilesListChanged();
	}
	
	/**
	 * Hands the file to ImportMediaFileActivity as an ACTION_SEND with a file Uri, borrowing the
	 * MIME type from the send intent Utils builds for the same file.
	 */
	private final void importFileIntoKaraokeArchive(File toImport) {
		Intent importActivity = new Intent(activity, ImportMediaFileActivity.class);
    	importActivity.setAction(Intent.ACTION_SEND);
    	importActivity.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toImport));
    	importActivity.setType(Utils.createFileSendIntent(toImport, activity).getType());
        activity.startActivity(importActivity);
        // startActivity returns at once, so the main page is notified before the import activity
        // has done its work.
        changeListener.onMainPageFilesListChanged();
	}
	
	/**
	 * Lists audio files in the lyric file's folder that the database reports as unassociated;
	 * choosing one renames it to share the lyric file's base name, which is what pairs the two.
	 */
	private void searchAssociatedAudio(File selectedFile, LayoutInflater inflater)
	{
		SQLiteDatabase rdb = SongArchiveFragment.getReadableSongArchiveDatabase();
    	File[] entries = SongArchiveDatabase.getUnassociatedAudioFilesInFolder(rdb, selectedFile.getParentFile(), SongArchiveFragment.archiveFolder);
    	
    	final FilesListAdapter currentAdapter = new FilesListAdapter(entries, inflater);
    	final File currentLyr = selectedFile;
    	new AlertDialog.Builder(activity)
    		.setTitle(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocAudioDialog_Title)
    		.setAdapter(currentAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File selectedFile = currentAdapter.getItem(which);
					// Example: lyric /x/song.cdg and chosen /x/track.mp3 give the new name
					// /x/song.mp3.
					File newFileName = new File(Utils.changePathExtension(currentLyr.getAbsolutePath(), ".mp3"));
					// The database rename and list refresh happen only when the file system rename
					// succeeds.
					if (selectedFile.renameTo(newFileName))
					{
						SongArchiveFragment.notifyFileListChangedOnResume = true;
						
						SongArchiveDatabase dbopener = SongArchiveFragment.getSongArchiveDatabaseOpener(activity);
				    	SQLiteDatabase wdb = dbopener.getWritableDatabase();
						SongArchiveDatabase.renameFileInDB(wdb, selectedFile, newFileName, SongArchiveFragment.archiveFolder);
						changeListener.onCurrentFilesListChanged();
						Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocDialog_RenameingSuccess, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocDialog_RenameingFailed, Toast.LENGTH_LONG).show();
					}
				}
			})
			.show();
	}
	
	/**
	 * Mirror of searchAssociatedAudio: lists unassociated lyric files in the audio file's folder
	 * and renames the chosen one to the audio file's base name.
	 */
	private void searchAssociatedLyric(File selectedFile, LayoutInflater inflater)
	{
		SQLiteDatabase rdb = SongArchiveFragment.getReadableSongArchiveDatabase();
    	File[] entries = SongArchiveDatabase.getUnassociatedLyricsFilesInFolder(rdb, selectedFile.getParentFile(), SongArchiveFragment.archiveFolder);
    	
    	final FilesListAdapter currentAdapter = new FilesListAdapter(entries, inflater);
    	final File currentMp3 = selectedFile;
    	new AlertDialog.Builder(activity)
    		.setTitle(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocLyricDialog_Title)
    		.setAdapter(currentAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File selectedFile = currentAdapter.getItem(which);
					// The target extension follows the chosen file; any extension other than .cdg
					// or .lrc leaves newFileName null, which ends in the failure toast.
					String selExt = Utils.getPathExtension(selectedFile.getName());
					File newFileName = null;
					
					if (selExt.equalsIgnoreCase(".cdg"))
					{
						// Example: audio /x/song.mp3 and chosen /x/words.CDG give /x/song.cdg,
						// always in lower case.
						newFileName = new File(Utils.changePathExtension(currentMp3.getAbsolutePath(), ".cdg"));
					}
					else if (selExt.equalsIgnoreCase(".lrc"))
					{
						newFileName = new File(Utils.changePathExtension(currentMp3.getAbsolutePath(), ".lrc"));
					}
					
					if (newFileName != null && selectedFile.renameTo(newFileName))
					{
						SongArchiveFragment.notifyFileListChangedOnResume = true;
						
						SongArchiveDatabase dbopener = SongArchiveFragment.getSongArchiveDatabaseOpener(activity);
				    	SQLiteDatabase wdb = dbopener.getWritableDatabase();
						SongArchiveDatabase.renameFileInDB(wdb, selectedFile, newFileName, SongArchiveFragment.archiveFolder);
						changeListener.onCurrentFilesListChanged();
						Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocDialog_RenameingSuccess, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(activity, R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_FindAssocDialog_RenameingFailed, Toast.LENGTH_LONG).show();
					}
				}
			})
			.show();
	}
	
	/**
	 * Builds the action-bar items. The tools array is the same one the long-press dialog uses, so
	 * index 0 is delete, 1 is send and 2 is add to playlist.
	 */
	public void onCreateOptionsMenu(Menu menu)
	{
		boolean isAlreadyIntoArchive = Utils.isParent(SongArchiveFragment.archiveFolder, selectedFile);
		String[] tools = activity.getResources().getStringArray(R.array.songArchiveBrowser_KaraokeItem_ToolsDialog);
		
		SharedPreferences plsfile = PlaylistsManager.getPlaylistsFile(activity);
        ArrayList<SongArchiveFragment.Playlist> plslist = PlaylistsManager.getAllPlaylists(plsfile);
        // The playlist submenu is only added when at least one playlist exists; each entry gets
        // its own listener carrying that playlist's id.
        if (plslist.size() > 0) {
	        SubMenu playlistsListSubMenu = menu.addSubMenu(tools[2]);
	        for (SongArchiveFragment.Playlist currentp : plslist)
	        {
	        	playlistsListSubMenu.add(currentp.Name).setOnMenuItemClickListener(new onPlaylistMenuItemClick(currentp.Id, plsfile));
	        }
	        // getItem returns the submenu's own action-bar entry, so hiding it hides every
	        // playlist choice at once.
	        addToPlaylistMenuItem = playlistsListSubMenu.getItem();
			addToPlaylistMenuItem.setIcon(R.drawable.ic_menu_playlist);
			addToPlaylistMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
		else
			addToPlaylistMenuItem = null;
        
        sendFileMenuItem = menu.add(tools[1]);
		sendFileMenuItem.setIcon(R.drawable.ic_menu_share);
		sendFileMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// The share provider's intent includes the associated file when there is one, matching
		// sendOrShareFile.
		ShareActionProvider actionProvider = new ShareActionProvider(activity);
		File assocFile = SongArchiveFragment.getAssociatedFile(selectedFile);
		if (assocFile == null)
		{
			actionProvider.setShareIntent(Utils.createFileSendIntent(selectedFile, activity));
		}
		else
		{
			actionProvider.setShareIntent(Utils.createMultipleFilesSendIntent(new File[] { selectedFile, assocFile }, activity));
		}
		sendFileMenuItem.setActionProvider(actionProvider);
		
		importMenuItem = menu.add(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_ImportButton_Lbl)
			.setIcon(R.drawable.ic_plus)
			.setOnMenuItemClickListener(this);
        importMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		deleteMenuItem = menu.add(tools[0]).setIcon(R.drawable.ic_menu_delete).setOnMenuItemClickListener(this);
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		
		
		// Outside the archive delete and playlist are hidden and import stays; inside, import is
		// hidden.
		if (isAlreadyIntoArchive == false)
		{
			deleteMenuItem.setVisible(false);
			if (addToPlaylistMenuItem != null) addToPlaylistMenuItem.setVisible(false);
		}
		else
		{
			importMenuItem.setVisible(false);
		}
	}
	
	/**
	 * Recomputes visibility and the share intent, since the file may have been imported or gained
	 * a partner while the activity was away.
	 */
	public void onResume()
	{
		boolean isAlreadyIntoArchive = Utils.isParent(SongArchiveFragment.archiveFolder, selectedFile);
		if (isAlreadyIntoArchive == true)
		{
			deleteMenuItem.setVisible(true);
			if (addToPlaylistMenuItem != null) addToPlaylistMenuItem.setVisible(true);
			importMenuItem.setVisible(false);
		}
		else
		{
			deleteMenuItem.setVisible(false);
			if (addToPlaylistMenuItem != null) addToPlaylistMenuItem.setVisible(false);
			importMenuItem.setVisible(true);
		}
		
		ShareActionProvider actionProvider = new ShareActionProvider(activity);
		File assocFile = SongArchiveFragment.getAssociatedFile(selectedFile);
		if (assocFile == null)
		{
			actionProvider.setShareIntent(Utils.createFileSendIntent(selectedFile, activity));
		}
		else
		{
			actionProvider.setShareIntent(Utils.createMultipleFilesSendIntent(new File[] { selectedFile, assocFile }, activity));
		}
		sendFileMenuItem.setActionProvider(actionProvider);
	}
	
    /**
     * Handles only import and delete, each behind a confirmation dialog; playlist entries use
     * onPlaylistMenuItemClick and share uses its action provider, and any other item returns false
     * so it is handled elsewhere.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	if (item == importMenuItem)
    	{
    		Utils.showConfirmDialog(activity, activity.getString(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_ImportButton_ConfirmLbl), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { importFileIntoKaraokeArchive(selectedFile); }
			});
    	}
    	else if (item == deleteMenuItem)
    	{
    		Utils.showConfirmDialog(activity, activity.getString(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_DeleteDialog_Title), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { deleteFileFromKaraokeArchive(selectedFile); }
			});
    	}
    	else return false;
    	
    	return true;
    }
    
	
	/**
	 * Shows the tools dialog on long press; .zip files get no dialog and return false, every other
	 * file returns true.
	 */
	public boolean OnItemLongClicked(LayoutInflater linflater)
	{
		if (Utils.getPathExtension(selectedFile.getName()).equalsIgnoreCase(".zip")) return false;
		
		final LayoutInflater inflater = linflater;
		final File assocFile = SongArchiveFragment.getAssociatedFile(selectedFile);
		
		int items_res_id = R.array.songArchiveBrowser_KaraokeItem_ToolsDialog;
		final String ext = Utils.getPathExtension(selectedFile.getName());
		final boolean isAlreadyIntoArchive = Utils.isParent(SongArchiveFragment.archiveFolder, selectedFile);
		
		// An archived mp3, cdg or lrc file without a partner gets its own item array; other cases
		// keep the default array.
		if (assocFile == null && isAlreadyIntoArchive == true)
		{
			if (ext.equalsIgnoreCase(".mp3")) items_res_id = R.array.songArchiveBrowser_KaraokeItem_AloneMp3_ToolsDialog;
			else if (ext.equalsIgnoreCase(".cdg") || ext.equalsIgnoreCase(".lrc")) items_res_id = R.array.songArchiveBrowser_KaraokeItem_AloneLyr_ToolsDialog;
		}
			
		
		String[] tools = activity.getResources().getStringArray(items_res_id);
		// Outside the archive, the first entry is relabelled to import so case 0 below matches
		// what the user saw.
		if (isAlreadyIntoArchive == false) tools[0] = activity.getString(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_ImportButton_Lbl);
		
		new AlertDialog.Builder(activity)
			.setTitle(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_Title)
			.setItems(tools, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the position in tools, so the cases follow the array order.
					switch (which)
					{
						// Entry 0 is import or delete depending on whether the file is archived,
						// both behind a confirmation dialog.
						case 0:
							if (isAlreadyIntoArchive == false)
							{
								Utils.showConfirmDialog(activity, activity.getString(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_ImportButton_ConfirmLbl), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) { importFileIntoKaraokeArchive(selectedFile); }
								});
							}
							else
							{
								Utils.showConfirmDialog(activity, activity.getString(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_DeleteDialog_Title), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) { deleteFileFromKaraokeArchive(selectedFile); }
								});
							}
							break;
							
						case 1:
							sendOrShareFile(selectedFile, assocFile);
							break;
							
						// Opens a nested dialog with every playlist; with no playlists the dialog
						// has no entries.
						case 2:
						{
							final SharedPreferences plsfile = PlaylistsManager.getPlaylistsFile(activity);
							ArrayList<SongArchiveFragment.Playlist> plslist = PlaylistsManager.getAllPlaylists(plsfile);
							
							final PlaylistsListAdapter currentAdapter = new PlaylistsListAdapter(plslist.toArray(new SongArchiveFragment.Playlist[plslist.size()]), inflater);
							new AlertDialog.Builder(activity)
								.setTitle(R.string.songArchiveBrowser_KaraokeItem_ToolsDialog_AddToPlaylistDialog_Title)
								.setAdapter(currentAdapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SongArchiveFragment.Playlist choosed = currentAdapter.getItem(which);
										addFileToPlaylist(plsfile, choosed.Id, selectedFile);
									}
								})
								.show();
							} break;
							
						// An mp3 looks for a lyric partner and a cdg or lrc file looks for an
						// audio partner; other extensions do nothing.
						case 3:
							if (ext.equalsIgnoreCase(".mp3"))
								searchAssociatedLyric(selectedFile, inflater);
							else if (ext.equalsIgnoreCase(".cdg") || ext.equalsIgnoreCase(".lrc"))
								searchAssociatedAudio(selectedFile, inflater);
							break;
					}
				}
			})
			.show();
		return true;
	}
	
  /**
   * Private classes
   */
    private class onPlaylistMenuItemClick implements MenuItem.OnMenuItemClickListener {
    	/**
    	 * Playlist id and playlists file captured for one submenu entry when the menu is built.
    	 */
    	private int playListId;
		private SharedPreferences plsFile;
		
		private onPlaylistMenuItemClick(int plId, SharedPreferences sp) { playListId = plId; plsFile = sp; }
		
    	@Override
		public boolean onMenuItemClick(MenuItem item) {
    		// Adds the enclosing instance's selectedFile, so every entry acts on the same file.
    		addFileToPlaylist(plsFile, playListId, selectedFile);
			return true;
		}
    }
	
}
