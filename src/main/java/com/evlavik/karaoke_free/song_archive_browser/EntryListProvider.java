/*
 * Abstract base for the song-archive list sources: it holds the list adapter, context, layout
 * inflater and optional listeners that subclasses share. A subclass builds or refreshes
 * listAdapter in regenerateAdapter and turns item clicks into playFile calls, long-click file
 * tools or propagateAnotherProvider calls, which forward to the matching listener only when one is
 * set.
 */
package com.evlavik.karaoke_free.song_archive_browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Adapter;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.KaraokeFileManagingTools;

import java.io.File;

public abstract class EntryListProvider
{
	/**
	 * Stays null until a subclass's regenerateAdapter assigns it, so getAdapter returns null
	 * before the first regeneration.
	 */
	protected ListAdapter listAdapter;
	protected Context context;
	protected OnMediaFileClickedListener listener=null;
	protected KaraokeFileManagingTools.OnFilesListChangeListener changedListener;
	protected OnNextProviderRequestedListener propListener=null;
	
	protected LayoutInflater inflater;
	
	
	//listAdapter
	public abstract ListAdapter regenerateAdapter(String query);
	
	//onItemClicked()
	public abstract  void onAdapterItemClicked(final int pos);
	
	//onItemLongClcked()
	public abstract boolean onAdapterItemLongClicked(final int pos);
	
	//returns status text string, describing current tree view (ex: path elements, or track names etc.)
	public abstract String getStatusString();
	

	
	
	
	protected EntryListProvider(Context c, OnMediaFileClickedListener lstnr)
	{
		context = c;
		listener = lstnr;
		// The inflater is taken once from the constructor's context; updateContext does not
		// refresh it.
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	
	
	/**
	 * The album and artist providers cast context to Activity for media queries and file tools, so
	 * the new context must be an Activity for them.
	 */
	public void updateContext(final Context newContext)
    {
    	context = newContext;
    }
	
	
	
	
	public final Adapter getAdapter()
	{
		return listAdapter;
	}
	
	
	
	
	protected void playFile(final File f, final ListAdapter listAdapter)
	{
		// With no listener set, the click is dropped without any effect.
		if(listener!=null)
			listener.onMediaFileClicked(context, f, listAdapter);
	}
	
	
	
	
	public void setOnNextProviderRequestedListener(OnNextProviderRequestedListener pListener)
	{
		propListener = pListener;
	}
	
	
	
	public void setOnFilesListChangeListener(KaraokeFileManagingTools.OnFilesListChangeListener cListener)
	{
		changedListener = cListener;
	}
	
	
	
	
	protected void propagateAnotherProvider(final EntryListProvider nextProvider)
	{
		if(propListener!=null)
			propListener.onNonMediaEntryClicked(nextProvider);
		
	}
}
