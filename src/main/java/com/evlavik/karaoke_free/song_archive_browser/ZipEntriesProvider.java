/*
 * Builds a filterable list of the playable songs inside an open ZIP archive, and extracts and
 * plays the one the user taps. regenerateAdapter walks the archive's entries once. It pairs each
 * .mp3 with a same-named .cdg or .lrc entry, lists MIDI/KAR files and directories, and stores the
 * result in listAdapter. onAdapterItemClicked reads an item back from that adapter. It then
 * extracts the item's entries from the same zipArchive into the app temp directory on a worker
 * thread and calls playFile. regenerateAdapter must therefore have run successfully before clicks
 * are handled.
 */
package com.evlavik.karaoke_free.song_archive_browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.adapters.song_archive_browser.ZippedTracksListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntriesProvider extends EntryListProvider
{
    /**
     * Kept open for the provider's lifetime, because it is read both when building the list and
     * later from the extraction thread.
     */
    private ZipFile zipArchive;
    /**
     * May be null, in which case getStatusString falls back to the archive's own path name.
     */
    private String zipArchiveFileName;

    public ZipEntriesProvider(Context context, OnMediaFileClickedListener cb, ZipFile zipArchive, String zipArchiveFileName)
    {
        super(context, cb);

        this.zipArchive  = zipArchive;
        this.zipArchiveFileName = zipArchiveFileName;
    }

    // Entry types: 0 = mp3, 1 = mp3 + cdg, 2 = mp3 + lrc, 3 = midi/kar,
    // 4 = cdg without mp3 yet, 5 = lrc without mp3 yet, 127 = directory
    @Override
    public ListAdapter regenerateAdapter(String filter)
    {
        if (filter != null) filter = filter.toLowerCase();
        try
        {
            // Items are kept in archive order. Pairing below can later remove or upgrade earlier
            // items, so the final list is not one-to-one with entries.
            ArrayList<SongArchiveFragment.ZippedTrackInfo> files = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> it = zipArchive.entries(); it.hasMoreElements(); )
            {
                ZipEntry ze = it.nextElement();
                if (!ze.isDirectory())
                {
                    String name = ze.getName();
                    // Name and filter are compared in lower case. A null filter keeps every
                    // file. Directories skip this test and are always listed.
                    if (filter == null || name.toLowerCase().contains(filter))
                    {
                        // Files with any other extension are dropped without an item.
                        String ext = Utils.getPathExtension(name);
                        if (ext.equalsIgnoreCase(".mp3"))
                        {
                            SongArchiveFragment.ZippedTrackInfo thisTrack = new SongArchiveFragment.ZippedTrackInfo(name, ze);
                            thisTrack.entryType = 0;

                            // Looks back over earlier items for a lone .cdg (type 4) or .lrc (type
                            // 5) whose name matches this mp3's name passed through
                            // changePathExtension, ignoring case. For example, "Songs/Hit.CDG"
                            // listed before "songs/hit.mp3" merges into one type 1 item, and the
                            // .cdg item is removed. Only the first match is taken.
                            Iterator<SongArchiveFragment.ZippedTrackInfo> it2 = files.iterator();
                            String this_cdg = Utils.changePathExtension(name, ".cdg");
                            String this_lrc = Utils.changePathExtension(name, ".lrc");
                            while (it2.hasNext())
                            {
                                SongArchiveFragment.ZippedTrackInfo other = it2.next();
                                // Directory items and items without a data entry can never be
                                // paired.
                                if (other.entryType == 127)
                                    continue;
                                else if (other.dataFile == null)
                                    continue;

                                if (other.entryType == 4)
                                {
                                    if (this_cdg.equalsIgnoreCase(other.trackName))
                                    {
                                        thisTrack.sideFile = other.dataFile;
                                        // Removal goes through the iterator so the list can be
                                        // changed while it is being walked. The side file then
                                        // survives only as thisTrack.sideFile.
                                        it2.remove();
                                        thisTrack.entryType = 1;
                                        break;
                                    }
                                }
                                else if (other.entryType == 5)
                                {
                                    if (this_lrc.equalsIgnoreCase(other.trackName))
                                    {
                                        thisTrack.sideFile = other.dataFile;
                                        it2.remove();
                                        thisTrack.entryType = 2;
                                        break;
                                    }
                                }
                            }
                            files.add(thisTrack);
                        }
                        else if (ext.equalsIgnoreCase(".lrc"))
                        {
                            SongArchiveFragment.ZippedTrackInfo thisTrack = new SongArchiveFragment.ZippedTrackInfo(name, ze);
                            thisTrack.entryType = 5;

                            Iterator<SongArchiveFragment.ZippedTrackInfo> it2 = files.iterator();
                            String this_mp3 = Utils.changePathExtension(name, ".mp3");
                            while (it2.hasNext())
                            {
                                SongArchiveFragment.ZippedTrackInfo other = it2.next();
                                if (other.entryType == 127)
                                    continue;
                                else if (other.dataFile == null)
                                    continue;

                                // Only a still-unpaired mp3 (type 0) qualifies. An mp3 already
                                // joined to a .cdg keeps it, and a later .lrc with the same name
                                // stays listed on its own as type 5.
                                if (other.entryType == 0)
                                {
                                    if (this_mp3.equalsIgnoreCase(other.trackName))
                                    {
                                        // The existing mp3 item is upgraded in place, so this .lrc
                                        // gets no item of its own.
                                        thisTrack.entryType = 2;
                                        other.entryType = 2;
                                        other.sideFile = thisTrack.dataFile;
                                        break;
                                    }
                                }
                            }
                            // Added only when no mp3 claimed it. It stays pairable by an mp3 that
                            // appears later in the archive.
                            if (thisTrack.entryType == 5)
                                files.add(thisTrack);
                        }
                        else if (ext.equalsIgnoreCase(".cdg"))
                        {
                            SongArchiveFragment.ZippedTrackInfo thisTrack = new SongArchiveFragment.ZippedTrackInfo(name, ze);
                            thisTrack.entryType = 4;

                            Iterator<SongArchiveFragment.ZippedTrackInfo> it2 = files.iterator();
                            String this_mp3 = Utils.changePathExtension(name, ".mp3");
                            while (it2.hasNext())
                            {
                                SongArchiveFragment.ZippedTrackInfo other = it2.next();
                                if (other.entryType == 127)
                                    continue;
                                else if (other.dataFile == null)
                                    continue;

                                if (other.entryType == 0)
                                {
                                    if (this_mp3.equalsIgnoreCase(other.trackName))
                                    {
                                        // Same in-place merge as for .lrc, giving the mp3 item
                                        // type 1 with this .cdg as its side file.
                                        thisTrack.entryType = 1;
                                        other.entryType = 1;
                                        other.sideFile = thisTrack.dataFile;
                                        break;
                                    }
                                }
                            }
                            if (thisTrack.entryType == 4)
                                files.add(thisTrack);
                        }
                        else if (ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".kar"))
                        {
                            SongArchiveFragment.ZippedTrackInfo thisTrack = new SongArchiveFragment.ZippedTrackInfo(name, ze);
                            thisTrack.entryType = 3;
                            files.add(thisTrack);
                        }
                    }
                }
                else
                {
                    // Directories use the name-only constructor and bypass the filter, so every
                    // directory in the archive is listed.
                    SongArchiveFragment.ZippedTrackInfo thisTrack = new SongArchiveFragment.ZippedTrackInfo(ze.getName());
                    thisTrack.entryType = 127;
                    files.add(thisTrack);
                }
            }

            SongArchiveFragment.ZippedTrackInfo entries[] = files.toArray(new SongArchiveFragment.ZippedTrackInfo[files.size()]);
            // Stored in the inherited field because onAdapterItemClicked reads items back from it
            // by position.
            listAdapter = new ZippedTracksListAdapter(entries, inflater);
            return listAdapter;
        }
        catch (Exception e)
        {
            // Any failure while reading entries shows a toast and returns null. listAdapter is
            // only assigned on success, so it keeps its previous value.
            e.printStackTrace();
            Toast.makeText(context, R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ErrorOpening, Toast.LENGTH_LONG).show();
        }

        return null;
    }

    @Override
    public void onAdapterItemClicked(int pos)
    {
        // The cast holds only if listAdapter was last set by regenerateAdapter.
        final ZippedTracksListAdapter zippedFilesAdapter = (ZippedTracksListAdapter) listAdapter;
        final SongArchiveFragment.ZippedTrackInfo track = zippedFilesAdapter.getItem(pos);

        // Directory items and items without a data entry do nothing when tapped.
        if (track.dataFile != null && track.entryType != 127)
        {
            // The dialog is cancellable, but cancelling only closes it; the extraction thread
            // keeps running.
            final ProgressDialog loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ExtractingFiles), true, true, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    dialog.cancel();
                }
            });

            // Extraction runs off the calling thread. Results are reported through the dialog
            // state, a thread-safe toast and playFile.
            new Thread(new Runnable()
            {
                public void run()
                {
                    // Only the last path segment is used, so "songs/pop/Hit.mp3" becomes the temp
                    // file "Hit.mp3". Entries with equal base names in different folders therefore
                    // share one temp file.
                    File destFile  = Utils.getTempFileFromAppDir(new File(track.dataFile.getName()).getName());
                    File destFile2 = null;

                    if (track.sideFile != null)
                        destFile2 = Utils.getTempFileFromAppDir(new File(track.sideFile.getName()).getName());

                    // Extraction is skipped when each needed temp file already exists with the
                    // entry's recorded size. For example, a 4,000,000-byte mp3 whose temp copy is
                    // 4,000,000 bytes is reused, but a copy of any other length is extracted
                    // again. An entry whose size is unknown (-1) never matches.
                    if (!destFile.exists() || destFile.length() != track.dataFile.getSize() || (destFile2 != null && (!destFile2.exists() || destFile2.length() != track.sideFile.getSize())))
                    {
                        // Clears every cached file first, so only the most recently tapped track's
                        // files remain on disk.
                        Utils.emptyDirectory(Utils.AppTempDir);    // delete previously extracted files

                        // The side file is extracted only if the main file succeeded, because of
                        // the else-if chain. Either failure produces the same toast and no
                        // playback.
                        if (Utils.extractZippedFile(zipArchive, track.dataFile, destFile) == false)
                        {
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            Utils.showThreadSafeToastMessage((Activity) context, R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ErrorExtracting, Toast.LENGTH_LONG);
                        }
                        else if (destFile2 != null && Utils.extractZippedFile(zipArchive, track.sideFile, destFile2) == false)
                        {
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            Utils.showThreadSafeToastMessage((Activity) context, R.string.songArchiveBrowser_KaraokeItem_ZipArchive_ErrorExtracting, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // A dialog that was cancelled during extraction suppresses playback,
                            // although the files stay extracted for the next tap.
                            if (loadingDialog.isShowing())
                            {
                                loadingDialog.dismiss();
                                playFile(destFile, null);
                            }
                        }
                    }
                    else
                    {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();

                        // Only the main file is passed to playFile. The side file is just placed
                        // through the same temp-directory helper.
                        playFile(destFile, null);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onAdapterItemLongClicked(int pos)
    {
        // Long clicks are reported as not consumed.
        return false;
    }

    @Override
    public String getStatusString()
    {
        // Prefers the name given at construction over ZipFile.getName().
        return (zipArchiveFileName == null ? zipArchive.getName() : zipArchiveFileName);
    }
}
