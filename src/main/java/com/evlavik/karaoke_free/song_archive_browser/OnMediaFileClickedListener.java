package com.evlavik.karaoke_free.song_archive_browser;

import android.content.Context;
import android.widget.ListAdapter;

import java.io.File;

/**
 * This simple interface callback is needed when a media file entry is clicked.
 * The caller has to supply a working listener
 */
public interface OnMediaFileClickedListener {
	/**
	 * This callback happens when a media file got selected 
	 * @param c The calling context
	 * @param file The selected file
	 * @param listAdapter The list adapter the file was picked from
	 */
	void onMediaFileClicked(Context c, File file, ListAdapter listAdapter);
}
