/*
 * Shows a fixed array of files as list rows, each with an icon chosen from the entry kind and
 * extension, plus the file name. Only folder rows are enabled, so the list offers folders to step
 * into while files are shown for context. The array never changes after construction, so the
 * activity builds a new adapter for each folder it lists.
 */
package com.evlavik.karaoke_free.listener.folder_selection;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * a list adapter to fill a list with the contents of folders
 */
public class FolderSelectionListAdapter implements ListAdapter {
	private LayoutInflater inflater;
	private File[] filesList;
	private ArrayList<DataSetObserver> observers=new ArrayList<DataSetObserver>();
	
	public FolderSelectionListAdapter(File[] files, LayoutInflater inf) {
		this.inflater=inf;
		this.filesList=files;
	}
	
	@Override
	public int getCount() {
		// A null array, from a folder that could not be listed, counts as zero rows.
		return filesList==null?0:filesList.length;
	}

	@Override
	public Object getItem(int position) {
		return filesList==null || position<0 || position>=filesList.length?null:filesList[position];
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id; hasStableIds holds because the array is fixed for the
		// adapter's life.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View toConvert, ViewGroup parent) {
		View resView;
		// Only rows inflated here carry the tag 1, so only those are reused.
		if(toConvert!=null && toConvert.getTag().equals(1)) resView=toConvert; else {
			resView=inflater.inflate(R.layout.preferences_select_folder_list_item_layout, null);
			resView.setTag(1);
		}
		final File f=filesList[position];
		ImageView img=(ImageView) resView.findViewById(R.id.listItemImage);
		if(f.isDirectory()) {
			img.setImageResource(R.drawable.folder_chooser_folder_icon);
		} else {
			// Extensions are matched case-insensitively against dotted forms: midi and kar files
			// get one icon, mp3 another, cdg and lrc a lyrics icon, and anything else the generic
			// file icon.
			String ext=Utils.getPathExtension(f.getName());
			if(ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".kar")) {
				img.setImageResource(R.drawable.file_browser_midi_icon);
			} else if(ext.equalsIgnoreCase(".mp3")) {
				img.setImageResource(R.drawable.file_browser_music_icon);
			} else if(ext.equalsIgnoreCase(".cdg") || ext.equalsIgnoreCase(".lrc")) {
				img.setImageResource(R.drawable.file_browser_lyrics_icon);
			} else img.setImageResource(R.drawable.folder_chooser_file_icon);
		}
		TextView lblTV=(TextView)resView.findViewById(R.id.listItemText);
		lblTV.setText(filesList[position].getName());
		return resView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return filesList==null||filesList.length==0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because file rows are disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only folders are enabled; a null array or an out-of-range position gives false.
		return filesList==null || position<0 || position>=filesList.length?false:filesList[position].isDirectory();
	}
}
