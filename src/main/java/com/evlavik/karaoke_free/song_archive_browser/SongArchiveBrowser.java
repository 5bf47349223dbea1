package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.evlavik.karaoke_free.KaraokeFileManagingTools;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SearchInputDelayManager;
import com.evlavik.karaoke_free.SongArchiveFragment;

/**
 * This is the separated multi-activity that browses the entries of an EntryListProvider
 * (folders, ZIP archives, genres, playlists).
 * Clicking a non-media entry opens a new instance of this activity for the next provider.
 */
public class SongArchiveBrowser extends SherlockListActivity implements SearchView.OnQueryTextListener, OnNextProviderRequestedListener, AdapterView.OnItemLongClickListener, KaraokeFileManagingTools.OnFilesListChangeListener {

	// ===> STATICS
	/** The provider handed to the activity being started; it is passed through this static
	 * field instead of the Intent */
	public static EntryListProvider input_currentProvider;
	/** Input title as passed to the activity */
	public static String input_title;
	/** Starts up the browser (can be done recursively) 
	 * @param starterFrom The calling context */
	public static final void startBrowsing(EntryListProvider provider, Activity starterFrom, String title){
		// Provider and title travel in static fields, not Intent extras. A second call before the
		// new activity's onCreate overwrites the first.
		final Intent newActivity = new Intent(starterFrom, SongArchiveBrowser.class);
		
		//// 1. Pass the inputs through the static fields
		input_currentProvider = provider;
		input_title = title;
		//// 2. Start activity
		try{
			starterFrom.startActivity(newActivity);
		}
		catch(Exception e){
			// On failure no activity starts, but the static fields keep the inputs.
			e.printStackTrace();
		}
	}
	// <===

	// === MEMBERS
	/** The current provider */
	private EntryListProvider currentProvider;
	/** The current search query */
	private String searchQuery;
	/** The Activity title */
	private String title;
	/** The adapter from onCreate and its observer, unregistered at destroy */
	private ListAdapter observedAdapter;
	private DataSetObserver observer;
	// <===== 
	
	//////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//// 1. Set up the ActionBar / load the static inputs
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		// Card title set or not...
		title = input_title;
		// The static inputs are copied into members here, so later startBrowsing calls do not
		// change this instance. A recreated activity reads the title again, but keeps its own
		// provider (the static one may be a nested browser's by then).
		if(title!=null)
			ab.setTitle(title);
		else 
			ab.setTitle("Pick a file");
		
		/** Load the provider handed over by startBrowsing */
		currentProvider = getLastNonConfigurationInstance()!=null ? (EntryListProvider)getLastNonConfigurationInstance() : input_currentProvider;
		/** No provider? Nothing we can do */
		if(currentProvider==null) {
			System.out.println("No provider received!"); 
			finish();
			return;
		}
		/// 2. Continue activity startup
		ab.setSubtitle(currentProvider.getStatusString());
		// Providers cast their context to Activity, so it must point at this instance. The
		// listeners are rebound so that nested providers start from here.
		currentProvider.updateContext(this);
		currentProvider.setOnNextProviderRequestedListener(this);
		currentProvider.setOnFilesListChangeListener(this);
		
		// Re-sets the list's current adapter when its data changes. Only the adapter from onCreate
		// gets this observer.
		observer = new DataSetObserver(){
			@Override
			public void onChanged() {
				setListAdapter(getListAdapter());
			}
		};
		// Just start with no query
		searchQuery=null;
		observedAdapter = currentProvider.regenerateAdapter(null);
		observedAdapter.registerDataSetObserver(observer);
		setListAdapter(observedAdapter);
		
		getListView().setOnItemLongClickListener(this);

	}
	
	//////////////////////////////////////////////////////////////////////
	/** A recreated browser (e.g. turned) takes its provider back from here */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentProvider;
	}

	/** The provider and its adapter may outlive this activity: drop the observer holding it */
	@Override
	protected void onDestroy() {
		if(observedAdapter!=null) observedAdapter.unregisterDataSetObserver(observer);
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////
	/** Insert the search function */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		String lbl = getString(R.string.songArchiveBrowser_LocalSearchLbl);
		searchView.setQueryHint(lbl);
		searchView.setOnQueryTextListener(this);
		menu.add(lbl).setIcon(R.drawable.abs__ic_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }
	
	//////////////////////////////////////////////////////////////////////
	/** We need to perform this since these lists can change */
	@Override
	protected void onResume() {
		// This also runs right after onCreate, so the first list is built twice. When an adapter
		// is already in place, the providers reload it rather than replace it.
		super.onResume();
		
		/** Regenerate the list when coming back, e.g. from track playing */
		ListAdapter newAdapter = currentProvider.regenerateAdapter(searchQuery);
		if(newAdapter !=null) setListAdapter(newAdapter);
	}

	//////////////////////////////////////////////////////////////////////
	/** Action bar: home = back */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Home closes the activity and still passes the item to super.
		return super.onOptionsItemSelected(item);
	}
	
	//////////////////////////////////////////////////////////////////////
	/** Standard onClick event: handled by the provider */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		currentProvider.onAdapterItemClicked(position);
	}
	
	/** A Long-click implements "other features" of the app */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return currentProvider.onAdapterItemLongClicked(position);
	}

	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView, since filtering already follows each
        // text change.
        return false;
    }
	
	//////////////////////////////////////////////////////////////////////
	private final class DelayedInputManager extends SearchInputDelayManager {
		
		/** Adapter built for the last search */
		private ListAdapter newAdapter = null;
		
		/**
		 * This runs when the activity is constructed, through the field initializer below; the
		 * outer instance goes to the base class.
		 */
		public DelayedInputManager() {
			super(SongArchiveBrowser.this);
		}

		@Override
		protected boolean taskToDo(String input) {
			// Rebuild the adapter for the new query
			searchQuery = input;
			// searchQuery is stored first, so onResume and file-list changes regenerate with the
			// same query.
			newAdapter = currentProvider.regenerateAdapter(input);
			return newAdapter!=null;
		}

		@Override
		protected void updateUI() {
			// Show the adapter built for the query
			if(newAdapter!=null) {
				setListAdapter(newAdapter);
			}
		}
	}
	/** Delays the actual search while the query is being typed */
	private DelayedInputManager delayedInputMngr = new DelayedInputManager();

	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onQueryTextChange(String newText) {
		// Query has changed, process data by delaying operation
		delayedInputMngr.manageNewInput(newText);
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////
	@Override
	public void onNonMediaEntryClicked(EntryListProvider nextProvider) {
		// The nested browser keeps this activity's title; only the subtitle changes with the
		// provider.
		startBrowsing(nextProvider, this, title);
	}

	//////////////////////////////////////////////////////////////////////
	/** file list changed in the main page: flag it to be refreshed on resume */
	@Override
	public void onMainPageFilesListChanged() {
		// SongArchiveFragment reads this flag on resume to refresh its own list.
		SongArchiveFragment.notifyFileListChangedOnResume = true;
	}
	
	//////////////////////////////////////////////////////////////////////
	/** file list changed in this list. Updates the current list */
	@Override
	public void onCurrentFilesListChanged() {
		ListAdapter newAdapter = currentProvider.regenerateAdapter(searchQuery);
		if(newAdapter !=null) setListAdapter(newAdapter);
	}
}
