/*
 * Shows a splash screen while the song archive folder is analysed in the background, then opens
 * the main menu. onCreate starts a 3 second timer and, if external storage is writable and the
 * archive folder path loads, starts the folder analysis with this activity as its listener and
 * file filter. Both the timer and the analysis callbacks post to the UI thread, where the two
 * flags act as a meeting point: whichever of timer expiry or loading completion arrives second
 * finishes the splash and starts MainMenuActivity. If storage or the folder check fails, analysis
 * never starts, so only the alert's OK button closes the screen.
 */
package com.evlavik.karaoke_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.evlavik.karaoke_free.song_archive_browser.SongArchiveDatabase;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends SherlockActivity 
								  implements Runnable , 
								  			 SongArchiveDatabase.FolderAnalysingThreadListener,
								  			 FileFilter{

	private static final int SPLASH_SCREEN_DELAY_TIME = 3000;
	
	/**
	 * Set while a progress update is queued on the UI thread; further progress reports are dropped
	 * until that update runs.
	 */
	private boolean UIOverloadingLock = false;
	
	private Timer timer;
	
	/**
	 * Read and written only on the UI thread, through notifyTimerExpired and
	 * notifyLoadingComplete.
	 */
	boolean timerExpired, loadingComplete;
	long lastModifiedDateRetreived;
	
	
	private String getVersionNumber()
	{
		// Returned unchanged when the package lookup fails.
		String version = "?";
		try
		{
			String pkg = this.getPackageName();
			PackageInfo pI = this.getPackageManager().getPackageInfo(pkg, 0);
			version = pI.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		return version;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // Must be requested before setContentView for the action bar progress to show.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);		//progress bar in the action bar
        setContentView(R.layout.main);
        ActionBar ab = this.getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setSubtitle(R.string.songArchiveBrowser_LoadingMsg);
		
        setSupportProgressBarVisibility(true);
        
        
        timerExpired = false;
        loadingComplete = false;
        TimerTask newTask = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						notifyTimerExpired();
					}
					
				});
			}
		};
        
        timer = new Timer();
		// Fires once, 3000 ms after creation.
		timer.schedule(newTask, SPLASH_SCREEN_DELAY_TIME);
		
		
		
		
		try
        {
			((TextView)findViewById(R.id.webSiteLinkTV)).setText(Html.fromHtml("<u>www.songapp.example</u>"));
			((TextView)findViewById(R.id.textView1)).setText("By Example Dev\n" + "v." + getVersionNumber());
        }
        catch (Exception e)
        {}
        
        
        File externalStorage = Environment.getExternalStorageDirectory();
		boolean cantGo = false;
		if (externalStorage==null || !externalStorage.canWrite())				//if SDCard isn't present or read-write
		{
			alertBoxForExit(getResources().getString(R.string.alert_MediaNotMounted_Title), getResources().getString(R.string.alert_MediaNotMounted_Desc));
			cantGo = true;
		}
		else
			if (!MainMenuActivity.loadKaraokeArchiveFolderPath(this))			//if the archive folder can't be loaded, alert
			{
				alertBoxForExit(getResources().getString(R.string.alert_MediaNotMounted_Title), getResources().getString(R.string.alert_MediaNotMounted_Desc));
				cantGo = true;
			}
		
		if (!cantGo)
		{
			// Shows a small start value before the first analysis report arrives.
			setSupportProgress(1);
			
			SongArchiveDatabase songArchiveDB = new SongArchiveDatabase(this);
			
			// This activity is passed for both trailing arguments, since it implements both
			// FolderAnalysingThreadListener and FileFilter.
			songArchiveDB.analyseFolderAsynch(SongArchiveFragment.archiveFolder, this, this);
			
			// The opener is kept in a static field on SongArchiveFragment so it outlives this
			// activity.
			SongArchiveFragment.songArchiveDBOpener = songArchiveDB;
		}
		
    }
    
    @Override
    public void onUserInteraction()
    {
    	super.onUserInteraction();
    }
	
    
	/**
	 * Same finish-then-launch steps as the two notify methods below.
	 */
	@Override
	public void run() 
	{
		finish();
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
	}
	
	private void notifyTimerExpired()
	{
		// Example: analysis ends at 1.2 s and sets loadingComplete; the timer at 3 s then launches
		// the menu. If analysis takes 5 s, the timer only sets timerExpired and completion
		// launches it.
		if (loadingComplete)
		{
			finish();
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
		}
		else
			timerExpired = true;
	}
	private void notifyLoadingComplete()
	{
		if (timerExpired)
		{
			finish();
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
		}
		else
			loadingComplete = true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	//the first back press is ignored
	{
		boolean isBack = keyCode == KeyEvent.KEYCODE_BACK;
		boolean normalCall = true;
		
	    // A back press with repeat count 0 skips super and returns false; only held-key repeats
	    // reach super.
	    if (isBack && event.getRepeatCount() == 0)
	    {
	        normalCall = false;
	    }

	    return normalCall ? super.onKeyDown(keyCode, event) : normalCall;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
        {
        	// Cancelling stops a pending timer task from posting notifyTimerExpired after
        	// destruction.
        	timer.cancel();
        }
        catch (Exception e)		//ignored
        {}
        timer = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Re-applies the same texts that onCreate sets.
	    try
        {
			((TextView)findViewById(R.id.webSiteLinkTV)).setText(Html.fromHtml("<u>www.songapp.example</u>"));
			((TextView)findViewById(R.id.textView1)).setText("By Example Dev\n" + "v." + getVersionNumber());
        }
        catch (Exception e)
        {}
	   
	}	
	
	private void alertBoxForExit(String title, String mymessage)
	{
	   new AlertDialog.Builder(this)
	       .setMessage(mymessage)
	       .setTitle(title)
	       .setCancelable(false)
	       .setNeutralButton(android.R.string.ok,
	    	 new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton){
	           finish();
	         }
	       })
	       .show();
	}

	@Override
	public void onAnalysisComplete(SQLiteDatabase db) {
		
		// Stored before posting, so the database is in place when the menu launches.
		SongArchiveFragment.songArchiveDB = db;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				
				notifyLoadingComplete();
			}
			
		});
		
	}

	@Override
	public void onAnalysisProgress(final float percent) {
		
		
		if (!UIOverloadingLock)
		{
			UIOverloadingLock = true;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					
					// The fraction is scaled to a whole number, e.g. 0.42 becomes 42.
					setSupportProgress((int)(percent*100));
					UIOverloadingLock = false;
				}
			});
		}
	}

	@Override
	public void onAnalysisExceptionThrown(final Exception e,
			SQLiteDatabase db) {
		
		// A failed analysis still counts as loading complete, so the splash moves on and a toast
		// shows the error.
		SongArchiveFragment.songArchiveDB = db;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				
				notifyLoadingComplete();
				
				Toast.makeText(SplashScreenActivity.this, "SongArchiveDB Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				
			}
			
		});
		
	}
	
	

	/********************************************************************************
	 * So as to validate using the same policy used by fragment while searching
	 * 
	 * @param pathname file to be checked
	 * 
	 * @return true if is valid according to the search-engine rules
	 * 
	 */
	@Override
	public boolean accept(File pathname) {
		// Uses the same rule the archive fragment applies when searching.
		return SongArchiveFragment.gloabalFileFilterAccept_AcceptAssociated(pathname);
	}
	
	
	
}
