/*
 * Serves a fixed array of File objects to a list view as rows of a single type, each drawn by
 * SongArchiveFragment.inflateFileBrowserListItem with the given layout inflater. The array is
 * assigned only in the constructor, so row count and row ids stay fixed for the adapter's life,
 * and registered observers are stored but nothing here ever calls them.
 */
package com.evlavik.karaoke_free.adapters.song_archive_browser;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.evlavik.karaoke_free.SongArchiveFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter over a fixed array of files to pick one from; every row is enabled.
 */
public class FilesListAdapter implements ListAdapter{
    
    private File[] filesList;
    private LayoutInflater inflater;
    /**
     * Observers are only added and removed; no method in this class notifies them.
     */
    private ArrayList<DataSetObserver> observers=new ArrayList<DataSetObserver>();
    
    public FilesListAdapter(
                File[] files,
                LayoutInflater inf){
        inflater = inf;
        filesList = files;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows.
        return filesList == null ? 0 : filesList.length;
    }

    @Override
    public File getItem(int position) {
        // No bounds or null check: callers must pass a position below getCount(), or an index
        // exception is thrown.
        return filesList[position];
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds can return true only because the array
        // never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled convertView is handed on as is; whether it is reused is decided by the
        // inflating method.
        return SongArchiveFragment.inflateFileBrowserListItem(inflater, filesList[position], convertView);
    }
    
    @Override
    public int getItemViewType(int position) {
        return 0;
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
        return filesList == null || filesList.length == 0;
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
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
