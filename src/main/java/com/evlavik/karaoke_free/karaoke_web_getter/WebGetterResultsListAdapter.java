/*
 * Presents a search result as rows in the results dialog, one per file URL. Each row shows the
 * lyrics icon, the URL as secondary text and the entry's info block as main text. It reads the
 * result's arrays directly and never changes them.
 */
package com.evlavik.karaoke_free.karaoke_web_getter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlavik.karaoke_free.R;

import java.net.URL;
import java.util.ArrayList;

public class WebGetterResultsListAdapter implements ListAdapter {

	private LayoutInflater inflater;
	private KaraokeWebGetter.KaraokeWebGetterResult tracksList;
	private ArrayList<DataSetObserver> observers=new ArrayList<DataSetObserver>();

	public WebGetterResultsListAdapter(KaraokeWebGetter.KaraokeWebGetterResult tracks, LayoutInflater inf) 
	{
		inflater = inf;
		tracksList=tracks;
	}

	public int getCount() 
	{
		// A result with no files gives a count of zero, so a NOT FOUND or failed search produces
		// an empty list.
		return ((tracksList.resultFiles==null) ? 0 : tracksList.resultFiles.length);
	}

	public URL getItem(int position) 
	{
		return ((tracksList.resultFiles==null) ? null : tracksList.resultFiles[position]);
	}

	public long getItemId(int position) 
	{
		// Positions serve as ids; they stay stable because the wrapped arrays never change after
		// construction.
		return position;
	}

	
	private View getTrackView(int position, View convertView)
	{
		final View resView;
		
		// views of this list are tagged with 3 so they can be reused
		if ((convertView != null) && convertView.getTag().equals(3))
			resView = convertView;
		else 
		{
			// New rows get tag 3; the check above reuses a recycled row only when it carries that
			// tag.
			resView = inflater.inflate(R.layout.song_archive_karaoke_list_item_layout, null);
			resView.setTag(3);
		}
		ImageView img=((ImageView) resView.findViewById(R.id.listItemImage));
        TextView typeTV=(TextView) resView.findViewById(R.id.listItemTypeText);
		 /***********************************/
       	 //ICON
         /***********************************/
        img.setImageResource(R.drawable.file_browser_lyrics_icon);
        // The trim applied to the info text below removes the newline that searchForLRC appends
        // after each field.
        typeTV.setText(tracksList.resultFiles[position].toString());

		 /***********************************/
         //NAME
         /***********************************/
        ((TextView) resView.findViewById(R.id.listItemText)).setText(tracksList.resultInfos[position].trim());
		return resView;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The bounds come from resultFiles. For an OK result, resultInfos has the same length, so
		// the matching info exists.
		if(position>=0 && position<tracksList.resultFiles.length)
			return getTrackView(position,convertView);
		else
			return null;		
	}

	public int getItemViewType(int position) 
	{
		return 0;
	}

	public int getViewTypeCount() 
	{
		return 1;
	}

	public boolean hasStableIds() 
	{
		return true;
	}

	public boolean isEmpty() 
	{
		return (tracksList.resultFiles==null) || (tracksList.resultFiles.length==0);
	}

	public void registerDataSetObserver(DataSetObserver observer) 
	{
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		observers.remove(observer);
	}

	public boolean areAllItemsEnabled() 
	{
		return false;
	}

	public boolean isEnabled(int position) 
	{
		return true;
	}

}
