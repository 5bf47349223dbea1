package com.evlavik.karaoke_free.song_archive_browser;

/**
 * This simple interface callback is needed in case of mainEntryList -> next provider
 */
public interface OnNextProviderRequestedListener {
	/**
	 * This callback happens when a non-media entry got clicked (obviously not a callback of a song-file click event) 
	 * @param nextProvider The provider to propagate
	 */
	void onNonMediaEntryClicked(EntryListProvider nextProvider);
}
