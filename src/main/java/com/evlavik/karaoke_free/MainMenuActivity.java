/*
 * Hosts the app's main screen: a four-page ViewPager with a tab strip, an options menu whose first
 * four items jump to those pages, and back-key handling that either returns to page 0 or asks
 * before exiting. The inner adapter holds the four fragments and their titles and is also the
 * page-change listener. As that listener it runs one-shot tasks queued for a page when the pager
 * scrolls there, and asks the archive fragment to refresh when page 0 is selected. The static
 * helpers resolve the archive folder from shared preferences, store it in
 * SongArchiveFragment.archiveFolder and create it if needed.
 */
package com.evlavik.karaoke_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MainMenuActivity extends SherlockFragmentActivity{

	ViewPager viewPager;
	MainMenuTitleAdapter viewPagerAdapter;
	
	
	
	/**
	 * Reads the preferences file named after this class, not the activity's own default
	 * preferences used in afterSplashScreen, so a caller from any activity gets the same stored
	 * folder name.
	 */
	public static boolean loadKaraokeArchiveFolderPath(Activity curActivity){
		return loadKaraokeArchiveFolderPathFromSP(curActivity.getSharedPreferences(MainMenuActivity.class.getSimpleName(), MODE_PRIVATE));
	}
	
	
	

	/**
	 * Sets SongArchiveFragment.archiveFolder from the stored name, or the default name when none
	 * is stored, and makes sure the folder exists. If the chosen folder cannot be created, it
	 * falls back to the default name and tries once more. A false result means even that folder
	 * could not be created, and archiveFolder is still left pointing at it.
	 */
	public static boolean loadKaraokeArchiveFolderPathFromSP(SharedPreferences sp){
		SongArchiveFragment.archiveFolder = getNewKaraokeArchiveFolder(sp.getString("pref_ArchiveFolderName", "Karaoke Sing Me Archive"));
		
		if(!SongArchiveFragment.archiveFolder.exists()){
			if(!SongArchiveFragment.archiveFolder.mkdirs()){
				SongArchiveFragment.archiveFolder = getNewKaraokeArchiveFolder("Karaoke Sing Me Archive");
				if(!SongArchiveFragment.archiveFolder.exists()){
					if(!SongArchiveFragment.archiveFolder.mkdirs()){
						return false;
					}
				}
			}
		}
		return true;
	}
	


	
	
	
	/**
	 * Kept so that afterSplashScreen, which takes no argument, can restore the selected page.
	 */
	private Bundle savedInstanceState;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.savedInstanceState = savedInstanceState;
		afterSplashScreen();
	}
	
	
	
	
	/**
	 * Relies on onCreate having stored savedInstanceState first. It builds the layout, action bar,
	 * tab strip and pager, restores the page, shows the presentation dialog on first launch only,
	 * and then notifies AppRater.
	 */
	public void afterSplashScreen() {
		
		
		setContentView(R.layout.main_menu);
		
		
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    ab.setDisplayShowHomeEnabled(true);
	    ab.setDisplayShowTitleEnabled(true);
	    ab.setSubtitle(R.string.mainMenu_Subtitle);
	    
	    PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
	    pagerTabStrip.setTabIndicatorColorResource(R.color.themedLinesColor);
	    pagerTabStrip.setDrawFullUnderline(true);
	    
	    
	    viewPager = (ViewPager) findViewById(R.id.mainMenuViewPager);
	    viewPagerAdapter = new MainMenuTitleAdapter(getSupportFragmentManager());
	   	viewPager.setAdapter(viewPagerAdapter);
	   	viewPager.setCurrentItem(0);
	   	// The adapter is also the page listener, so both its queued scroll tasks and the page-0
	   	// refresh depend on this registration.
	   	viewPager.setOnPageChangeListener(viewPagerAdapter);

	   	
	   	// When the activity is being recreated, the saved "index" overrides the default page 0 set
	   	// just above.
	   	if (savedInstanceState != null)
	   	    viewPager.setCurrentItem(savedInstanceState.getInt("index"));
	   	
	   	
	   	
	   	SharedPreferences sp = getPreferences(MODE_PRIVATE);
	   	// These preferences come from getPreferences, a different file from the one used by
	   	// loadKaraokeArchiveFolderPath. The flag is committed as false before the dialog is shown,
	   	// so the presentation appears once even if the user leaves without answering.
	   	if(sp.getBoolean("pref_FirstStart", true)){
	   		sp.edit().putBoolean("pref_FirstStart", false).commit();
	   		presentationDialogBox();
	   	}
	   	
	   	
		AppRater.app_launched(this);
	}
	

	
	
	/**
	 * Yes switches to page 2 and queues the web search fragment's presentation animation. The
	 * animation then starts when the pager reports a scroll at position 2, that is once the page
	 * is actually on screen, rather than immediately.
	 */
	public void presentationDialogBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.presentationDialog_Desc)
				.setTitle(R.string.presentationDialog_Title)
	       		.setCancelable(true)
	       		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int whichButton) {
	           			viewPager.setCurrentItem(2);
	    				viewPagerAdapter.addTaskToDoOnScroll(2, new Runnable() {
	    					@Override
	    					public void run() {
	    						((WebSearchFragment)viewPagerAdapter.getItem(2)).presentationAnimationStart();
	    					}
	    				});
	           		}
	       		})
	       		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int whichButton) {
	           			dialog.dismiss();
	           		}
	       		})
	       		.show();
	}


	
	
	
	/* Title adapter to handle PagerTabStrip */
	@SuppressWarnings("deprecation")
	public class MainMenuTitleAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener{

	   /**
	    * Indexes match the fragment order in the constructor and menu items 0x01 to 0x04; the
	    * constructor resolves each title once from these resources.
	    */
	   private final int[] titlesRes = { R.string.songArchiveActivityName, R.string.preferencesPanelActivityName, R.string.webSearchActivityName, R.string.helpActivityName };
	   private String[] titles = new String[4];
	   /**
	    * Fragments are created once per adapter, and getItem hands back these same instances
	    * instead of new ones. When the activity is recreated, the pager reuses the fragments the
	    * system restored, so instantiateItem puts those in their place.
	    */
	   private Fragment[] frags = new Fragment[4];
	   
	   /**
	    * Pending one-shot tasks, each tied to a page; onPageScrolled removes each one as it runs.
	    */
	   private ArrayList<TaskToDoOnScrolling> tasksList = new ArrayList<TaskToDoOnScrolling>(); 
	   
	   public MainMenuTitleAdapter(FragmentManager fm) {
		   super(fm);
		   
		   frags[0] = new SongArchiveFragment();
		   frags[1] = new OptionsFragment();
		   frags[2] = new WebSearchFragment();
		   frags[3] = new HelpFragment();
		   
		   for(int i=0; i<4; i++){
			   titles[i] = getString(titlesRes[i]);
		   }
	   }
	   @Override
	   public CharSequence getPageTitle(int position) {
		   return titles[position];
	   }
	   
	   @Override
		public Fragment getItem(int position) {
		   return frags[position];
		}
	   @Override
	   public Object instantiateItem(ViewGroup container, int position) {
		   return frags[position] = (Fragment) super.instantiateItem(container, position);
	   }
	   @Override
	   public int getCount() {
		   // Always 4, the length of the fixed fragment array.
		   return frags.length;
	   }
	
	  @Override
	  public void onPageScrollStateChanged(int arg0) {}
	  @Override
	  public void onPageScrolled(int position, float arg1, int arg2) {
		   // ViewPager calls this many times during a scroll, passing the first visible page as
		   // position. Every task whose page matches runs at the first such call and is removed
		   // through the iterator, so it runs only once. For example, a task for page 2 queued
		   // while the pager scrolls away from 0 runs when a callback first reports position 2.
		   if(tasksList.size() != 0){
			   Iterator<TaskToDoOnScrolling> it = tasksList.iterator(); 
			   while(it.hasNext()){
				   TaskToDoOnScrolling task = it.next();
				   if(task.scrolledPage == position){
					   task.run();
					   it.remove();
				   }
			   }
		   }
	  }
	
	  /**
	   * Pairs a runnable with the page position that triggers it.
	   */
	  public class TaskToDoOnScrolling{
		  Runnable runFunc;
		  int scrolledPage;
		  
		  TaskToDoOnScrolling(int whichPage, Runnable runF){
			scrolledPage = whichPage;
			runFunc = runF;
		  }
		  public void run(){
			  runFunc.run();
		  }
	  }
	  
	  
	  public void addTaskToDoOnScroll(int whichPage, Runnable taskToRun){
		  tasksList.add(new TaskToDoOnScrolling(whichPage, taskToRun));
	  }
	  
	  
	  @Override
	  public void onPageSelected(int position) {
		   // Page 0 is the song archive
		   if(position == 0){
			   // The refresh is skipped while SongArchiveFragment.mySingleton is null.
			   if(SongArchiveFragment.mySingleton != null){
				   SongArchiveFragment.mySingleton.checkChanges();
			   }
		   }
	  }
	
	 }
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Ids 0x01 to 0x04 map to pager pages 0 to 3 in onOptionsItemSelected; group 1 with orders
		// 1 to 4 keeps these items together in that order.
		menu.add(1, 0x01, 1, R.string.songArchiveActivityName).setIcon(R.drawable.ic_menu_music);
		menu.add(1, 0x02, 2, R.string.preferencesPanelActivityName).setIcon(R.drawable.ic_menu_preferences);
		menu.add(1, 0x03, 3, R.string.webSearchActivityName).setIcon(R.drawable.ic_menu_search_holo_dark);
		menu.add(1, 0x04, 4, R.string.helpActivityName).setIcon(R.drawable.ic_menu_help);

		// The two social-page items ask to appear as action buttons when there is room.
		com.actionbarsherlock.view.MenuItem m = menu.add(Menu.NONE, 0x05, Menu.NONE, R.string.mainMenu_FacebookMenuItem);
		m.setIcon(R.drawable.facebook_icon);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		m = menu.add(Menu.NONE, 0x06, Menu.NONE, R.string.mainMenu_GooglePlusMenuItem);
		m.setIcon(R.drawable.google_plus_icon);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(Menu.NONE, 0x07, Menu.NONE, "Developer.example");
		
		// Group 2 with order 99 places Exit after the other items.
		menu.add(2, 0x08, 99, R.string.mainMenu_ExitMenuItem);
		
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch(item.getItemId()){
			 case 0x01:
				 viewPager.setCurrentItem(0);
				 break;
			 case 0x02:
				 viewPager.setCurrentItem(1);
				 break;
			 case 0x03:
				 viewPager.setCurrentItem(2);
				 break;
			 case 0x04:
				 viewPager.setCurrentItem(3);
				 break;
				 
			 case 0x05:
				 Utils.goToUri(this, "http://www.facebook.com/ExampleKaraokePage");
				 break;
				 
			 case 0x06:
				 Utils.goToUri(this, "https://plus.google.com/u/0/000000000000000000000/posts");
				 break;
				 
			 case 0x07:
				 Utils.goToUri(this, "http://www.developer.example");
				 break;
				 
				 
			 case 0x08:
				 confirmExiting();
				 break;
		}
		// Every item, handled here or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	
	
	
	
	/**
	 * Not cancelable, so the user must choose: OK finishes this activity and Cancel only closes
	 * the dialog.
	 */
	private void confirmExiting(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.mainMenu_ExitConfirmAlert)
        	.setCancelable(false)
        	
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		finish();
            	}
        	})
        	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.dismiss();
            	}
        	})
        	.show();
	}
	
	
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press, with repeat count 0, is handled, so holding Back does not fire
	    // again. On page 0 the archive fragment gets the press first, and exit is confirmed only
	    // if it returns false. On any other page Back moves to page 0. Returning true consumes the
	    // event in both cases, so the default back behaviour never runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        if((viewPager.getCurrentItem() == 0)){
	        	if(!((SongArchiveFragment)viewPagerAdapter.getItem(0)).onBackButtonPressed()){ 
	        		confirmExiting();
	        	}
	        }
	        else
	        	viewPager.setCurrentItem(0);
	        
	        
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	
	
	
	/**
	 * Only a leading separator makes the path absolute. For example, "/mnt/x" is used as is, while
	 * "Songs" becomes the external storage directory followed by "/Songs".
	 */
	public final static File getNewKaraokeArchiveFolder(String newPath){
		if(newPath.startsWith(File.separator))
			return new File(newPath);
		else
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + newPath);
	}
	
	
	
	
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            
            // Looks up the pager again in the current view tree after a configuration change that
            // the activity handles itself.
            viewPager = (ViewPager) findViewById(R.id.mainMenuViewPager);
    }
	
}
