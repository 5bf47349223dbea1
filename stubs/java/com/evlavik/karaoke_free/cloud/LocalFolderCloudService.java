/*
 * STAND-IN for a cloud storage account (a real one needs sign-in and a server): a CloudService
 * whose "cloud" is a folder on this machine, set by the system property karaoke.cloud.folder
 * (default <external storage>/CloudDrive). Picking a song copies it, with its same-named
 * .cdg/.lrc, into the app's temp folder and plays the copy, as a real service would download it.
 */
package com.evlavik.karaoke_free.cloud;

import android.content.Context;
import android.os.Environment;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.adapters.song_archive_browser.AlbumsListAdapter;
import com.evlavik.karaoke_free.song_archive_browser.EntryListProvider;
import com.evlavik.karaoke_free.song_archive_browser.OnMediaFileClickedListener;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class LocalFolderCloudService implements CloudService {

	public static File getFolder() {
		return new File(System.getProperty("karaoke.cloud.folder", Environment.getExternalStorageDirectory() + "/CloudDrive"));
	}

	@Override
	public String getServiceName() {
		return "Local folder cloud";
	}

	@Override
	public int getServiceIconResId() {
		return R.drawable.file_browser_folder_icon;
	}

	@Override
	public EntryListProvider getStartingFolderEntriesProvider(Context context, OnMediaFileClickedListener listener) {
		return new EntryListProvider(context, listener) {
			@Override
			public ListAdapter regenerateAdapter(String query) {
				final String q = query == null ? "" : query.toLowerCase();
				File[] files = getFolder().listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						return f.isFile() && SongArchiveFragment.gloabalFileFilterAccept(f) && f.getName().toLowerCase().contains(q);
					}
				});
				listAdapter = new AlbumsListAdapter(files, inflater);
				return listAdapter;
			}

			@Override
			public void onAdapterItemClicked(int pos) {
				File picked = ((AlbumsListAdapter) listAdapter).getItem(pos).dataFile;
				try {
					File copy = download(picked);
					for (String ext : new String[] { ".cdg", ".lrc" }) {
						File side = new File(Utils.changePathExtension(picked.getAbsolutePath(), ext));
						if (side.exists()) download(side);
					}
					playFile(copy, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean onAdapterItemLongClicked(int pos) {
				return false;
			}

			@Override
			public String getStatusString() {
				return getServiceName();
			}
		};
	}

	private static File download(File f) throws IOException {
		File dest = Utils.getTempFileFromAppDir(f.getName());
		Utils.copyFile(f, dest);
		return dest;
	}
}
