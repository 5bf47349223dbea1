package com.evlavik.karaoke_free.cloud;

import android.content.Context;

import com.evlavik.karaoke_free.song_archive_browser.EntryListProvider;
import com.evlavik.karaoke_free.song_archive_browser.OnMediaFileClickedListener;

/** This interface declare methods used by a cloud service class to interact with the application
 *
 */
public interface CloudService {
	public String getServiceName();
	/**
	 * Returns the entries of the service's starting folder; media file clicks there are passed to
	 * the given listener.
	 */
	public EntryListProvider getStartingFolderEntriesProvider( Context context, OnMediaFileClickedListener onMediaFileClickedListener );
	public int getServiceIconResId();
	

}
