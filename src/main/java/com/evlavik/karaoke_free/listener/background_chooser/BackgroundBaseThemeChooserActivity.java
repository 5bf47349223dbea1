/*
 * Lists the built-in playback background themes as rows of picture and name, and returns the
 * tapped theme's index through the public static SelectionResult field instead of an Intent extra.
 * onCreate resets the field before the list is shown; a tap stores the row position, sets
 * RESULT_OK and finishes, while the Up button sets RESULT_CANCELED. The caller has to read
 * SelectionResult once the result arrives.
 */
package com.evlavik.karaoke_free.listener.background_chooser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.R;

/**
 * a class aimed to select one of the base themes for the playback background
 */
public class BackgroundBaseThemeChooserActivity extends SherlockFragmentActivity {
	
	/** a static place where the selected theme id gets stored when the action ends correctly */ 
	public static int SelectionResult=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the folder browser panel layout; the theme list is that layout's folders list.
		setContentView(R.layout.preferences_file_browser_panel);
		
		final ActionBar abar=getSupportActionBar();
    	abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	abar.setDisplayHomeAsUpEnabled(true);
    	abar.setDisplayUseLogoEnabled(true);
    	abar.setTitle(R.string.preferencesScreen_BackgroundChooser_Title);
		
    	// A stale value from an earlier pick can never be applied: -1 is refused by setAsBaseTheme.
    	SelectionResult=-1;
		final LayoutInflater inflater=getLayoutInflater();
		ListView list=(ListView)findViewById(R.id.preferences_file_browser_panel_folders_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Row count comes from the theme drawable array; base_themes_resources_name must
				// be at least as long, or getView throws for the last rows.
				return BackgroundDescriptor.base_themes_resources_id.length;
			}

			@Override
			public Object getItem(int position) {
				// The item is the boxed position, since row position and theme index are the same.
				return Integer.valueOf(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View toConvert, ViewGroup parent) {
				// Recycled rows get both picture and name set again, so nothing from their
				// previous theme carries over.
				final View resView=toConvert!=null?toConvert:inflater.inflate(R.layout.preferences_select_folder_list_item_layout, null);
				((ImageView)resView.findViewById(R.id.listItemImage)).setImageResource(BackgroundDescriptor.base_themes_resources_id[position]);
				((TextView)resView.findViewById(R.id.listItemText)).setText(BackgroundDescriptor.base_themes_resources_name[position]);
				return resView;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is the index setAsBaseTheme takes: tapping the fourth row
				// stores 3.
				SelectionResult=position;
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A cancel leaves SelectionResult at the -1 set in onCreate.
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
