/*
 * Lists all stored playlists and lets the user add one, delete all of them, or open one for
 * editing. refreshList reads the playlists store and shows either the list or an empty message. It
 * runs in onCreate, on every resume, and after each add or delete-all. Tapping a row sets
 * EditPlaylistElementsActivity.playlistId before starting that activity, which reads the field in
 * onCreate, so the field must be set before the start.
 */
package com.evlavik.karaoke_free.playlists_mngr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.Utils;

import java.util.ArrayList;

public class EditPlaylistsActivity extends SherlockFragmentActivity
{
	public static final String SP_KEY_PLAYLIST_ID = "com.evlavik.karaoke_free.playlists_mngr.EditPlaylistElementsActivity.playlists_Playlist_Id";
	
	private LayoutInflater inflater;
	/**
	 * Number of playlists found by the last refreshList. It is used only to propose the next
	 * default name.
	 */
	private int playlistsCount = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_playlists_panel);
		
		ActionBar abar = getSupportActionBar();
    	abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	abar.setDisplayHomeAsUpEnabled(true);
    	abar.setDisplayUseLogoEnabled(true);
    	abar.setTitle(R.string.editPlaylistsPanel_Title);
    	
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ListView playlistlv = (ListView)findViewById(R.id.edit_playlists_panel_playlists_list);
		playlistlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
		      	// The row id from the list's adapter is taken as the playlist id. The static field
		      	// must hold it before startActivity, because the new activity reads it in
		      	// onCreate.
		      	Intent editActivity = new Intent(EditPlaylistsActivity.this, EditPlaylistElementsActivity.class);
		      	EditPlaylistElementsActivity.playlistId = (int)id;
		      	startActivity(editActivity);
			}
		});
		
		refreshList();
	}
	
	
    /** actions **/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	
        switch(item.getItemId())
        {       	
	    	case android.R.id.home:
	          	// Home only closes, since this screen holds no unsaved state.
	          	finish();
	    		break;
        } 

        return super.onOptionsItemSelected(item);
    }
	
	
	/** menus **/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem addpl = menu.add(R.string.editPlaylistsPanel_Add)
							  .setIcon(R.drawable.ic_plus)
							  .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
								  public boolean onMenuItemClick(MenuItem item){												
									  addPlaylistMenuBtnClicked();
							    	  return true;}});
		addpl.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem deletesmi = menu.add(R.string.editPlaylistElementsPanel_DeletePlaylist)
				                .setIcon(R.drawable.ic_menu_delete)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){	
									  public boolean onMenuItemClick(MenuItem item){	
										  deleteAllPlaylistsMenuBtnClicked();
										  return true;}});
		deletesmi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);      
		                                            
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Reloads every playlist from the store. Each call installs a new adapter, even when there are
	 * no playlists, so rows from before a delete-all do not stay on screen.
	 */
	private void refreshList()
	{
		ArrayList<SongArchiveFragment.Playlist> playlistList = PlaylistsManager.getAllPlaylists(PlaylistsManager.getPlaylistsFile(this));
		ListView playlistlv = (ListView)findViewById(R.id.edit_playlists_panel_playlists_list);
		TextView zeroplaylistsmsg = (TextView)findViewById(R.id.edit_playlists_panel_zero_playlists_message);

		
		if(playlistList.size() > 0)
		{
			SongArchiveFragment.Playlist[] playlistsArray = new SongArchiveFragment.Playlist[playlistList.size()];
			playlistsArray = playlistList.toArray(playlistsArray);
			playlistlv.setAdapter(new PlaylistsListAdapter(playlistsArray, inflater));
			playlistlv.setVisibility(View.VISIBLE);
			zeroplaylistsmsg.setVisibility(View.GONE);
		}
		else
		{
			// The adapter gets null when there are no playlists.
			playlistlv.setAdapter(new PlaylistsListAdapter(null, inflater));
			playlistlv.setVisibility(View.GONE);
			zeroplaylistsmsg.setVisibility(View.VISIBLE);
		}
		
		playlistsCount = playlistList.size();
	}
	
	
	/**
	 * Reloads each time this screen returns to the front, so renames and deletes made in
	 * EditPlaylistElementsActivity show up.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		refreshList();
	}
	

	/** actions **/

    private final void addPlaylistMenuBtnClicked() 
    {
    	
    	// Proposes a default name from the count: with 2 playlists, the dialog starts with
    	// "Playlist 3".
    	Utils.showInputTextDialog(this, "Playlist " + (playlistsCount + 1), getString(R.string.editPlaylistsPanel_Add_DialogMsg), null, 
    			 new Utils.InputTextDialogListener(){
    			 	@Override		
    			 	public void onInputTextDialogOkClicked(String text){
    			 		PlaylistsManager.addPlaylist(PlaylistsManager.getPlaylistsFile(EditPlaylistsActivity.this), text);
    			 		Toast.makeText(EditPlaylistsActivity.this, R.string.editPlaylistsPanel_Add_AddedMsg, Toast.LENGTH_LONG).show();
    			 		// The list is reloaded right away, so the new playlist appears and
    			 		// playlistsCount moves on for the next default name.
    			 		refreshList();
    			 		SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
    				}});
    }
    
    private final void deleteAllPlaylistsMenuBtnClicked() 
    {	
    	// Nothing is removed unless the user confirms. Afterwards the list is reloaded, which
    	// shows the empty message.
    	Utils.showConfirmDialog(this, getString(R.string.editPlaylistsPanel_DeleteAllPlaylists_ConfrimDialog), new DialogInterface.OnClickListener(){
			@Override
			  
			public void onClick(DialogInterface dialog, int which)
			{
				PlaylistsManager.deleteAllPlaylists(PlaylistsManager.getPlaylistsFile(EditPlaylistsActivity.this));	
				Toast.makeText(EditPlaylistsActivity.this, R.string.editPlaylistsPanel_DeleteAllPlaylists_DeletedMsg, Toast.LENGTH_LONG).show();
				refreshList();
				SongArchiveFragment.notifyPlaylistListChangedOnResume = true;
			}
		});
    }

}
