/*
 * Builds a checklist of every CloudService found by ServiceLoader and stores each switch as a
 * boolean in a private preferences file, keyed by the service's fully qualified class name.
 * getEnabledServices reads the same keys, so other screens can get the choice without opening this
 * activity. Each toggle is committed at once and raises SongArchiveFragment's static
 * notifyCloudServicesChangedOnResume flag. With no services found, the list is hidden and a
 * message is shown in its place.
 */
package com.evlavik.karaoke_free.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;

import java.util.ArrayList;
import java.util.ServiceLoader;

/**
 * Lists the cloud services the app holds, each with an on/off switch. The enabled ones are shown
 * in the song archive's cloud group.
 */
public class CloudServicesEditorActivity extends SherlockFragmentActivity
{
	private static final String SHARED_PREFERENCES_FILE_NAME = "CloudServicesEditorActivity";
	
	/**
	 * Same order as the list rows, so a row position indexes the service that row shows.
	 */
	private CloudService[] services;
	
	
	/**
	 * Every CloudService the app holds, found through the META-INF/services declarations.
	 */
	private static CloudService[] getAvailableServices()
	{
		ArrayList<CloudService> res = new ArrayList<CloudService>();
		// Loading through CloudService's own class loader ties the lookup to the loader of the
		// interface rather than the thread's context loader.
		for(CloudService s : ServiceLoader.load(CloudService.class, CloudService.class.getClassLoader()))
			res.add(s);
		// A new ServiceLoader is created on every call, so each call returns fresh provider
		// instances.
		return res.toArray(new CloudService[res.size()]);
	}
	
	private static SharedPreferences getServicesFile(Context c)
	{
		return c.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the enabled services, or null when none is enabled.
	 */
	public static CloudService[] getEnabledServices(Context c)
	{
		SharedPreferences sp = getServicesFile(c);
		ArrayList<CloudService> res = new ArrayList<CloudService>();
		for(CloudService s : getAvailableServices())
			if(sp.getBoolean(s.getClass().getName(), false)) res.add(s);
		// Callers must test for null, not for an empty array.
		return res.size() == 0 ? null : res.toArray(new CloudService[res.size()]);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cloud_services_editor_panel);
		
		ActionBar abar = getSupportActionBar();
    	abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	abar.setDisplayHomeAsUpEnabled(true);
    	abar.setDisplayUseLogoEnabled(true);
    	abar.setTitle(R.string.cloudServicesEditor_Title);
    	
    	services = getAvailableServices();
    	// Parallel to services: names[i] labels row i.
    	String[] names = new String[services.length];
    	for(int i = 0; i < services.length; i++) names[i] = services[i].getServiceName();
    	
		ListView serviceslv = (ListView)findViewById(R.id.cloud_services_editor_panel_services_list);
		// Multiple choice mode makes the list keep each row's checked state, which the click
		// listener reads back.
		serviceslv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		serviceslv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		SharedPreferences sp = getServicesFile(this);
		// Restores the stored switches after the adapter is set, using the same class-name key as
		// getEnabledServices.
		for(int i = 0; i < services.length; i++)
			serviceslv.setItemChecked(i, sp.getBoolean(services[i].getClass().getName(), false));
		serviceslv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list toggles the row's check before calling the listener, so this is the new
				// state.
				boolean enabled = ((ListView)parent).isItemChecked(position);
				getServicesFile(CloudServicesEditorActivity.this).edit().putBoolean(services[position].getClass().getName(), enabled).commit();
				// Raised on every toggle, even one undone right after.
				SongArchiveFragment.notifyCloudServicesChangedOnResume = true;
			}
		});
		
		TextView zeroservicesmsg = (TextView)findViewById(R.id.cloud_services_editor_panel_zero_services_message);
		// Exactly one of list and message is visible, chosen by whether any service was found.
		serviceslv.setVisibility(services.length > 0 ? View.VISIBLE : View.GONE);
		zeroservicesmsg.setVisibility(services.length > 0 ? View.GONE : View.VISIBLE);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	
        switch(item.getItemId())
        {       	
	    	// Up closes the screen; super still sees the item afterwards.
	    	case android.R.id.home:
	          	finish();
	    		break;
        } 

        return super.onOptionsItemSelected(item);
    }
}
