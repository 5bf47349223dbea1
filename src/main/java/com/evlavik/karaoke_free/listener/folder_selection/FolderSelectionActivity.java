/*
 * Lets the user browse the file system one folder at a time and hands back the chosen folder
 * through the static selectedPath field rather than the result Intent. It starts from selectedPath
 * if that still exists, or else from the external storage root. Row clicks, the home and back
 * action items and the hardware back key each change currDir and then call browseCurrDir.
 * browseCurrDir lists the readable entries, sorts them with folders first, and installs a fresh
 * adapter. A caller sets selectedPath before launching, and finds it non-null afterwards only if
 * the select item finished the activity with RESULT_OK.
 */
package com.evlavik.karaoke_free.listener.folder_selection;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * a class aimed to select a folder
 */
public class FolderSelectionActivity extends SherlockFragmentActivity implements FileFilter,Comparator<File> {
	private File currDir;
	private LayoutInflater inflater;
	/**
	 * Holds the same sorted array given to the adapter, so a clicked position maps to the right
	 * file; it is null when listing failed.
	 */
	private File[] currEntries=null;
	
	/** a static place where the selected path gets stored when the action ends correctly */ 
	public static File selectedPath=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_file_browser_panel);
		
		final ActionBar abar=getSupportActionBar();
    	abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	abar.setDisplayHomeAsUpEnabled(true);
    	abar.setDisplayUseLogoEnabled(true);
		
		inflater=(LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		((ListView)findViewById(R.id.preferences_file_browser_panel_folders_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards against a null listing, in which case the click is ignored.
				if(currEntries!=null && position>=0 && position < currEntries.length) {
					currDir=currEntries[position];
					browseCurrDir();
				}
			}
		});
		if(selectedPath!=null && selectedPath.exists()) currDir=selectedPath;
		else currDir=Environment.getExternalStorageDirectory();
		// Cleared after being used as the starting folder, so cancelling by any route leaves it
		// null and the caller sees no selection.
		selectedPath=null;
		
		browseCurrDir();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation cancels and leaves selectedPath null.
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem homeMenuItem=menu.add(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_HomeBtn).setIcon(R.drawable.ic_menu_home).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final File extstor=Environment.getExternalStorageDirectory();
				// Skips relisting when the browser is already at the storage root.
				if(!extstor.equals(currDir)) {
					currDir=extstor;
					browseCurrDir();
				}
				return true;
			}
		});
    	homeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem backMenuItem=menu.add(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_BackBtn).setIcon(R.drawable.ic_menu_back).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// getParentFile returns null at the file system root, so back does nothing there.
				final File p=currDir.getParentFile();
				if(p!=null) {
					currDir=p;
					browseCurrDir();
				}
				return true;
			}
		});
    	backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem selectMenuItem=menu.add(R.string.preferencesScreen_ArchiveFolderName_FolderBrowserActivity_SelectBtn).setIcon(R.drawable.ic_menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only a readable folder is returned; otherwise a toast is shown and the browser
				// stays open.
				if(currDir.canRead()) {
					selectedPath=currDir;
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					Toast.makeText(FolderSelectionActivity.this, R.string.preferencesScreen_ArchiveFolderName_ErrorToastMessage, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
    	selectMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks up one level, but cancels at the storage root or the file system root;
		// checking repeatCount 0 stops a held key from climbing many levels.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			final File extstor=Environment.getExternalStorageDirectory();
			if(extstor.equals(currDir)) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
			final File p=currDir.getParentFile();
			if(p!=null) {
				currDir=p;
				browseCurrDir();
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			return true;
		} else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void browseCurrDir() {
		getSupportActionBar().setTitle(currDir.getAbsolutePath());
		// Filtering with this activity's accept keeps only readable entries; listFiles returns
		// null when currDir cannot be listed, and the adapter then shows an empty list.
		final File[] entrys=currDir.listFiles(this);
		if(entrys!=null) Arrays.sort(entrys,this);
		((ListView)findViewById(R.id.preferences_file_browser_panel_folders_list)).setAdapter(new FolderSelectionListAdapter(entrys, inflater));
		currEntries=entrys;
	}

	@Override
	public boolean accept(File dir) {
		// Files and folders both pass if readable.
		return dir.canRead();
	}

	@Override
	public int compare(File lhs, File rhs) {
		// Folders sort before files, and entries of the same kind sort by name ignoring case, e.g.
		// folder "b" before file "A.mp3", and "apple" before "Banana".
		if(lhs.isDirectory() && rhs.isFile()) return -1;
		if(rhs.isDirectory() && lhs.isFile()) return 1;
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
