/*
 * Runs the lyric search flow through one shared instance. The calling thread invokes
 * showSearchNDownloadDialog, then waitForChoose, then downloadChoosedFile and getDownloadedFile,
 * and blocks while it waits; every dialog is built on the activity's UI thread through
 * runOnUiThread. The two threads coordinate only through the volatile flags. stopFlag marks that a
 * progress dialog is up, fileSelected and choosedURL carry the user's pick, and dialogCanceled
 * ends waiting after a cancel or a failed search. prgdialog holds the most recently shown dialog.
 */
package com.evlavik.karaoke_free.karaoke_web_getter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Utils;

import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class KaraokeWebGetterDialog implements DialogInterface.OnCancelListener {
	
	private AlertDialog prgdialog;
	private Activity activity;
	private File downloadedFile=null;
	private volatile URL choosedURL=null;
	private volatile boolean fileSelected;
	private volatile boolean stopFlag;
	private volatile boolean dialogCanceled;

	public static KaraokeWebGetterDialog singletonInstance=null;
	
	private KaraokeWebGetterDialog()
	{
		
	}
	
	public static KaraokeWebGetterDialog getInstance()
	{
		if(singletonInstance==null)
		{
			singletonInstance=new KaraokeWebGetterDialog();
		}
		return singletonInstance;
	}
	
	
	public void showSearchNDownloadDialog(Activity requesterActivity, final String[] metaInfoNames, final String title, final String artist)
	{
		dialogCanceled=false;
		fileSelected=false;
		activity=requesterActivity;
		
		// Set before posting and cleared by the UI thread once the dialog exists, so the spin
		// below ends only after prgdialog is assigned or the user cancels.
		stopFlag=true;
		activity.runOnUiThread(new Runnable(){
			public void run() 
			{
				prgdialog=ProgressDialog.show(activity, "", activity.getString(R.string.searchPanel_LRCSearch_SearchDialog_SearchingMsg), true, true, KaraokeWebGetterDialog.this);
				stopFlag=false;
			}
		});
		
		while(stopFlag && !dialogCanceled);
		// Runs on the calling thread. Cancelling the progress dialog does not stop the search; the
		// result is simply ignored below.
		final KaraokeWebGetter.KaraokeWebGetterResult res=KaraokeWebGetter.searchForLRC(title, artist, metaInfoNames);
		
		if(!dialogCanceled)
		{
			prgdialog.dismiss();
			if(res.resultStatus==KaraokeWebGetter.KaraokeWebGetterResult.RESULT_NOT_FOUND)
			{
				// Marking the flow cancelled makes the following waitForChoose return null at
				// once.
				dialogCanceled=true;
				showMessageDialog(activity, activity.getString(R.string.searchPanel_LRCSearch_SearchDialog_NotFoundMsg));
			}
			else if(res.resultStatus==KaraokeWebGetter.KaraokeWebGetterResult.RESULT_COMUNICATION_ERROR)
			{
				dialogCanceled=true;
				// Whenever searchForLRC returns this status, it has put one message in
				// resultInfos, so index 0 exists.
				showMessageDialog(activity, activity.getString(R.string.searchPanel_LRCSearch_SearchDialog_NotFoundMsg)+res.resultInfos[0]);
			}
			else
			{
				activity.runOnUiThread(new Runnable(){
					public void run() 
					{
						final LayoutInflater factory=(LayoutInflater) KaraokeWebGetterDialog.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final WebGetterResultsListAdapter currentAdapter=new WebGetterResultsListAdapter(res, factory);
						prgdialog = new AlertDialog.Builder(KaraokeWebGetterDialog.this.activity)
						.setTitle(R.string.searchPanel_LRCSearch_SearchDialog_ResultsFoundTitle)
						.setCancelable(true)
						.setOnCancelListener(KaraokeWebGetterDialog.this)
						.setAdapter(currentAdapter, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) 
						    {
						    	// Tapping an item also closes the list dialog, which lets
						    	// waitForChoose see fileSelected and leave its loop.
						    	URL track=currentAdapter.getItem(item);
						    	confirmFile(track);
						    }
						}).show();
					}
				});
			}
		}
	}

	void confirmFile(final URL choose) 
	{
		fileSelected=true;
		choosedURL=choose;
	}

	/**
	 * Registered on the progress dialogs and on the results list, so cancelling at any stage ends
	 * the current wait.
	 */
	public void onCancel(DialogInterface dialog) 
	{
		dialogCanceled=true;
	}
	
	public void showMessageDialog(Activity activity,final String msg)
	{
		final Activity dialogActivity=activity;
		activity.runOnUiThread(new Runnable(){
			public void run() 
			{
				prgdialog = new AlertDialog.Builder(dialogActivity)
								.setMessage(msg)
								.setCancelable(true).show();
			}
		});
		
		// The message closes itself after 1500 ms. The task reads prgdialog only at that moment,
		// so it closes whichever dialog was shown last.
		final Timer tm=new Timer();
		tm.schedule(new TimerTask(){
			@Override
			public void run() 
			{
				if(prgdialog.isShowing())
				{
					prgdialog.dismiss();
				}
				// The single task has run: the timer's thread ends.
				tm.cancel();
			}
		}, 1500);
	}
	
	public URL waitForChoose()
	{
		URL url=null;
		
		// The 500 ms sleep happens only while no dialog is showing, and the flags are checked
		// again after it. The method returns null when the user cancels or the search found
		// nothing.
		while((fileSelected==false) && (dialogCanceled==false))
		{
			if((prgdialog==null) || !prgdialog.isShowing())
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(fileSelected)
				{
					url=choosedURL;
					break;
				}
				if(dialogCanceled)
				{
					break;				
				}
			}
		}
		if(fileSelected) url=choosedURL;
		return url;
	}

	
	public boolean downloadChoosedFile(File destPath, File mp3File)
	{
		return downloadChoosedFile(destPath, mp3File.getName());
	}
	
	/**
	 * Needs choosedURL from a prior pick and activity from showSearchNDownloadDialog. With a null
	 * name the file takes the URL's last path segment, so a URL ending in /a/song.lrc saves as
	 * song.lrc. Otherwise the name comes from Utils.changePathExtension with .lrc.
	 */
	public boolean downloadChoosedFile(File destPath, String mp3FileName)
	{
		dialogCanceled=false;
		stopFlag=true;
		activity.runOnUiThread(new Runnable(){
			public void run() 
			{
				prgdialog=ProgressDialog.show(activity, "", activity.getString(R.string.searchPanel_LRCSearch_SearchDialog_FileDownloading), true, true, KaraokeWebGetterDialog.this);
				stopFlag=false;
			}
		});
		while(stopFlag && !dialogCanceled);
		
		String fileName;
		
		if(mp3FileName==null)
		{
			final String urlPath=choosedURL.getPath();
			fileName=urlPath.substring(urlPath.lastIndexOf('/')+1);
		}
		else
		{
			fileName=Utils.changePathExtension(mp3FileName, ".lrc");
		}
		
		downloadedFile=new File(destPath.getAbsolutePath()+File.separatorChar+fileName);
		
		boolean downloadResult=Utils.downloadFile(choosedURL, downloadedFile);
		prgdialog.dismiss();
		// A cancel during the download reports failure even if Utils.downloadFile succeeded, and
		// no message is shown.
		if(dialogCanceled) downloadResult=false;
		else showMessageDialog(activity, activity.getString((downloadResult==true) ? R.string.searchPanel_LRCSearch_SearchDialog_FileDownloadSuccess : R.string.searchPanel_LRCSearch_SearchDialog_FileDownloadFailed));
		return downloadResult;
	}

	/**
	 * Set by each downloadChoosedFile call before downloading, so it is non-null even when that
	 * download failed.
	 */
	public final File getDownloadedFile()
	{
		return downloadedFile;
	}
	
}
