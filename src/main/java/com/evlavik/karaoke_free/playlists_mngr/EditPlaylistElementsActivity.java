/*
 * Lets the user edit one stored playlist: reorder, remove or clear its tracks, rename it, or
 * delete it. onCreate takes the playlist id from the static field or from saved state, loads the
 * playlist's name and fills the list through refreshList. Each row button reports its position
 * through its view tag, and the handlers edit currTracks in place, then give the adapter a fresh
 * array copied from it. Every track edit sets modified, and only savePlaylistMenuBtnClicked writes
 * the tracks back to the playlists store, after which modified is cleared. Home and Back both
 * leave through onFinish, which asks about saving while modified is set; rename and delete write
 * to the store at once.
 */
package com.evlavik.karaoke_free.playlists_mngr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.MainMenuActivity;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.Utils;

import java.util.ArrayList;

public class EditPlaylistElementsActivity extends SherlockFragmentActivity 
{
	/**
	 * Set by EditPlaylistsActivity just before it starts this activity. onCreate, save, rename and
	 * delete all read it, so it must hold the target id before the activity is created. It is also
	 * kept in the saved state, from which onCreate takes it back when the system recreates the
	 * activity (the static is lost with the process).
	 */
	public static int playlistId = 0;
	/**
	 * Only its Id and Name are read here. Rename updates Name, so a later rename dialog starts
	 * from the current name.
	 */
	private SongArchiveFragment.Playlist currPlaylist;
	private LayoutInflater inflater;
	/**
	 * Working copy of the playlist's tracks, in display order. The row buttons pass indexes into
	 * this list, so it must stay in the same order as the adapter's array. Every edit rebuilds
	 * that array from it.
	 */
	private ArrayList<SongArchiveFragment.TrackInfo> currTracks;
	/**
	 * True once the in-memory tracks differ from what was last loaded or saved. onFinish uses it
	 * to decide whether to ask about saving, and save skips the write when it is false.
	 */
	private boolean modified;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The process may have ended since: the id and the archive folder the rows read are
			// read back.
			playlistId = savedInstanceState.getInt("playlistId", playlistId);
			MainMenuActivity.loadKaraokeArchiveFolderPath(this);
		}
		
		setContentView(R.layout.edit_playlist_elements_panel);
		
		ActionBar abar = getSupportActionBar();
    	abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	abar.setDisplayHomeAsUpEnabled(true);
    	abar.setDisplayUseLogoEnabled(true);
    	
    	SharedPreferences sp = PlaylistsManager.getPlaylistsFile(this);
    	
		// Reads the name stored under the playlist name key plus the id. If there is no
		// entry, it falls back to "Unnamed playlist".
		currPlaylist = new SongArchiveFragment.Playlist(playlistId, sp.getString(PlaylistsManager.SP_KEY_PLAYLIST_NAME + playlistId, "Unnamed playlist"), 0);
    	abar.setTitle(currPlaylist.Name);
    	
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Tapping a row does nothing. All per-track actions go through the buttons that the
		// adapter wires on each row.
		ListView trackslv = (ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list);
		trackslv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		
		refreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("playlistId", playlistId);
	}
	
    /** actions **/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	
        switch(item.getItemId())
        {       	
	    	// Home goes through the same save prompt as Back, then falls through to the
	    	// superclass.
	    	case android.R.id.home:
	          	onFinish();
	    		break;
        } 

        return super.onOptionsItemSelected(item);
    }
	
	
    /** buttons **/
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean eventConsumed = false;
        
        // Only the first Back event is handled; the repeats of a held key are passed on. The press
        // is consumed, so the activity closes only through onFinish and after its save prompt.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
        	onFinish();

        	eventConsumed = true;
        }
        else
        {
        	eventConsumed = super.onKeyDown(keyCode, event);
        }
        
		return eventConsumed;
    }

	
	/** menus **/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// All four actions are always shown in the action bar. Each listener returns true to mark
		// the click as handled.
		MenuItem savemi = menu.add(R.string.editPlaylistElementsPanel_SavePlaylist)
							  .setIcon(R.drawable.ic_menu_save)
							  .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
								  public boolean onMenuItemClick(MenuItem item){												
									  savePlaylistMenuBtnClicked();
							    	  return true;}});
		savemi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem renamemi = menu.add(R.string.editPlaylistElementsPanel_RenamePlaylist)
								.setIcon(R.drawable.ic_menu_edit)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
								  public boolean onMenuItemClick(MenuItem item){	
									  renamePlaylistMenuBtnClicked();
									  return true;}});
		renamemi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		
		MenuItem clearplmi = menu.add(R.string.editPlaylistElementsPanel_ClearPlaylist)
								.setIcon(R.drawable.ic_menu_clear_playlist)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
									  public boolean onMenuItemClick(MenuItem item){	
										  clearPlaylistMenuBtnClicked();
										  return true;}});
		clearplmi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem deletesmi = menu.add(R.string.editPlaylistElementsPanel_DeletePlaylist)
								.setIcon(R.drawable.ic_menu_delete)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
									  public boolean onMenuItemClick(MenuItem item){	
										  deletePlaylistMenuBtnClicked();
										  return true;}});
		deletesmi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);      
		                                            
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Reloads the tracks from the playlists store, so any unsaved reordering is dropped and
	 * modified is reset. It is called only from onCreate.
	 */
	private void refreshList()
	{
		modified = false;
		
		ArrayList<SongArchiveFragment.TrackInfo> tracksList = PlaylistsManager.getAllPlaylistTracks(PlaylistsManager.getPlaylistsFile(this), currPlaylist.Id);
		ListView trackslv = (ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list);
		TextView zerotracksmsg = (TextView)findViewById(R.id.edit_playlist_elements_panel_zero_elements_message);

		
		int s = tracksList.size();
		SongArchiveFragment.TrackInfo[] elemsls = null;
		// An empty list gives a null array, which the adapter counts as zero rows.
		if(s > 0) elemsls = tracksList.toArray(new SongArchiveFragment.TrackInfo[s]);
		
		// The three listeners read the row position from the tapped button's tag, which the
		// adapter sets to that position in getView.
		trackslv.setAdapter(new PlaylistElementsListAdapter(elemsls, inflater, new View.OnClickListener() {
            public void onClick(View v) {
                playlistTrackDeleteBtnClicked((Integer)v.getTag());
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                playlistTrackUpBtnClicked((Integer)v.getTag());
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                playlistTrackDownBtnClicked((Integer)v.getTag());
            }
        }));
		
		if(tracksList.size() > 0)
		{
			trackslv.setVisibility(View.VISIBLE);
			zerotracksmsg.setVisibility(View.GONE);
		}
		else
		{
			trackslv.setVisibility(View.GONE);
			zerotracksmsg.setVisibility(View.VISIBLE);
		}
		
		// Stored after the adapter is built, so the button handlers work on the same tracks the
		// rows show.
		currTracks = tracksList;
	}
	
	/**
	 * Swaps the track at index id with the one above it. For example, [A, B, C] with id 2 becomes
	 * [A, C, B]. Index 0 has nothing above it, and a list of one track or none has nothing to
	 * swap, so those cases return without change.
	 */
	private final void playlistTrackUpBtnClicked(int id)
	{
		if(currTracks == null || currTracks.size() <= 1 || id == 0) return;
		
		SongArchiveFragment.TrackInfo current = currTracks.get(id);
		SongArchiveFragment.TrackInfo previous = currTracks.get(id - 1);
		
		currTracks.set(id, previous);
		currTracks.set(id - 1, current);
		// A new array is handed over on each edit. The adapter notifies its observers, so the list
		// redraws in the new order and getView re-tags every row with its new position.
		SongArchiveFragment.TrackInfo[] elemsls = currTracks.toArray(new SongArchiveFragment.TrackInfo[currTracks.size()]);

		PlaylistElementsListAdapter a = (PlaylistElementsListAdapter)((ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list)).getAdapter();
		a.setNewTracksList(elemsls);
		modified = true;
	}
	
	/**
	 * Mirror of the up handler: it swaps index id with id + 1, so [A, B, C] with id 0 becomes [B,
	 * A, C]. The last index has nothing below it.
	 */
	private final void playlistTrackDownBtnClicked(int id)
	{
		if(currTracks == null || currTracks.size() <= 1 || id == currTracks.size() - 1) return;
		
		SongArchiveFragment.TrackInfo current = currTracks.get(id);
		SongArchiveFragment.TrackInfo next = currTracks.get(id + 1);
		
		currTracks.set(id, next);
		currTracks.set(id + 1, current);
		SongArchiveFragment.TrackInfo[] elemsls = currTracks.toArray(new SongArchiveFragment.TrackInfo[currTracks.size()]);

		PlaylistElementsListAdapter a = (PlaylistElementsListAdapter)((ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list)).getAdapter();
		a.setNewTracksList(elemsls);
		modified = true;
	}

	/**
	 * Removes the track at index id, but only from the listener passed to the confirm dialog. The
	 * list stays untouched until then.
	 */
	private final void playlistTrackDeleteBtnClicked(int id)
	{
		if(currTracks == null || currTracks.size() == 0) return;
		
		// Copied into a final local so the anonymous listener can capture it.
		final int trackToDelId = id;
		Utils.showConfirmDialog(this, getString(R.string.editPlaylistElementsPanel_DeleteTrack_ConfrimDialog), new DialogInterface.OnClickListener(){
			@Override
			  
			public void onClick(DialogInterface dialog, int which)
			{
				// With an int argument, remove(int) is the overload chosen, so the index decides
				// which track goes. Later tracks shift up by one, and the redraw re-tags their
				// rows.
				currTracks.remove(trackToDelId);
				SongArchiveFragment.TrackInfo[] elemsls = currTracks.toArray(new SongArchiveFragment.TrackInfo[currTracks.size()]);

				PlaylistElementsListAdapter a = (PlaylistElementsListAdapter)((ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list)).getAdapter();
				a.setNewTracksList(elemsls);
				modified = true;
			}
		});
	}
	
	
	/**
	 * Common exit for Home and Back. With unsaved edits it asks first: the first listener given
	 * saves and then closes, and the second only closes.
	 */
	private void onFinish()
	{
		if(modified)
		{
			Utils.showConfirmDialog(
					this, 
					getString(R.string.editPlaylistElementsPanel_ExitingSave_ConfrimDialog),
					new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which) {savePlaylistMenuBtnClicked(); finish();}}, 
					new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which) {finish();}});   			
		}
		else
		{
			finish();
		}
	}
	
	/** dialogs **/

    private final void savePlaylistMenuBtnClicked() 
    {	
    	// When nothing has changed since the last load or save, the saved message is shown without
    	// writing.
    	if(!modified)
    	{
    		Toast.makeText(this, R.string.editPlaylistElementsPanel_SavePlaylist_SavedMsg, Toast.LENGTH_LONG).show();
    	}
    	else if(PlaylistsManager.savePlaylist(PlaylistsManager.getPlaylistsFile(this), playlistId, currTracks))
		{
			Toast.makeText(this, R.string.editPlaylistElementsPanel_SavePlaylist_SavedMsg, Toast.LENGTH_LONG).show();
			// The static flag on SongArchiveFragment is raised after each change that reaches the
			// store here: save, rename and delete.
			SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
			// Cleared only when the write succeeds, so after a failed save the exit prompt still
			// appears.
			modified = false;
		}
		else
		{
			Toast.makeText(this, R.string.editPlaylistElementsPanel_SavePlaylist_NotSavedMsg, Toast.LENGTH_LONG).show();	
		}
   }
    
    private final void renamePlaylistMenuBtnClicked() 
    {
    	
    	// The dialog starts with the current name. Renaming writes to the store at once and does
    	// not depend on any unsaved track edits.
    	Utils.showInputTextDialog(this, currPlaylist.Name, getString(R.string.editPlaylistElementsPanel_RenamePlaylist_DialogMsg), null, 
    			 new Utils.InputTextDialogListener(){
    			 	@Override		
    			 	public void onInputTextDialogOkClicked(String text){
    			 		String renamedStr = PlaylistsManager.renamePlaylist(PlaylistsManager.getPlaylistsFile(EditPlaylistElementsActivity.this), playlistId, text);
    			 		// The name returned by renamePlaylist, not the typed text, is what gets
    			 		// shown and kept.
    			 		currPlaylist.Name = renamedStr;
    			 		getSupportActionBar().setTitle(renamedStr);
    			 		Toast.makeText(EditPlaylistElementsActivity.this, R.string.editPlaylistElementsPanel_RenamePlaylist_RenamedMsg, Toast.LENGTH_LONG).show();
    			 		SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
    				}});
    }
    
    /**
     * Deletes the stored playlist on confirmation and closes without the save prompt, so unsaved
     * edits are dropped. EditPlaylistsActivity reloads its list in onResume, so the playlist
     * disappears from that screen.
     */
    private final void deletePlaylistMenuBtnClicked() 
    {	
    	Utils.showConfirmDialog(this, getString(R.string.editPlaylistElementsPanel_DeletePlaylist_ConfrimDialog), new DialogInterface.OnClickListener(){
			@Override
			  
			public void onClick(DialogInterface dialog, int which)
			{
				PlaylistsManager.deletePlaylist(PlaylistsManager.getPlaylistsFile(EditPlaylistElementsActivity.this), playlistId);	
				Toast.makeText(EditPlaylistElementsActivity.this, R.string.editPlaylistElementsPanel_DeletePlaylist_DeletedMsg, Toast.LENGTH_LONG).show();
				SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
				finish();
			}
		});
    }
    
    /**
     * Empties only the in-memory list after confirmation. The stored playlist stays as it was
     * until the user saves.
     */
    private final void clearPlaylistMenuBtnClicked() 
    {	
    	Utils.showConfirmDialog(this, getString(R.string.editPlaylistElementsPanel_ClearPlaylist_ConfrimDialog), new DialogInterface.OnClickListener(){
			@Override
			  
			public void onClick(DialogInterface dialog, int which)
			{
				currTracks.clear();
				
				SongArchiveFragment.TrackInfo[] elemsls = currTracks.toArray(new SongArchiveFragment.TrackInfo[currTracks.size()]);

				PlaylistElementsListAdapter a = (PlaylistElementsListAdapter)((ListView)findViewById(R.id.edit_playlist_elements_panel_elements_list)).getAdapter();
				a.setNewTracksList(elemsls);
				modified = true;
			}
		});
    }

}
