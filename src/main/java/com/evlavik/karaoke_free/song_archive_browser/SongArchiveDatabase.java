/*
 * Keeps an SQLite index of a song folder tree so the browser can list, search and classify songs
 * without walking the disk. A background scan fills two tables: one row per indexed folder,
 * identified by its root-relative path, and one row per file, identified by name and folder id,
 * each file row carrying a media type code. A first scan inserts everything; later scans mark
 * every row unseen, walk the tree again, re-mark what they meet and then delete rows still unseen.
 * Static query methods turn rows back into File subclasses that answer isDirectory and isFile from
 * the index, and static add, remove and rename methods patch single rows and keep the type codes
 * of audio and lyrics pairs in step.
 */
package com.evlavik.karaoke_free.song_archive_browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlavik.karaoke_free.SongArchiveFragment;
import com.evlavik.karaoke_free.Utils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;

/**
 * The instance side runs the scans through the helper's own connections. The static side works on
 * an SQLiteDatabase the caller has already opened, so the caller chooses the connection and when
 * to close it.
 */
public class SongArchiveDatabase extends SQLiteOpenHelper {
	private static final String SONG_ARCHIVE_DB_NAME = "SongArchiveDB";
	/**
	 * Schema version 1. A database still at this version has both tables dropped and rebuilt by
	 * onUpgrade.
	 */
	private static final int SONG_ARCHIVE_DB_VERSION_1_0 = 0x01;
	/**
	 * Current schema version, passed to the helper constructor. onUpgrade acts only on the step
	 * from version 1 to this one.
	 */
	private static final int SONG_ARCHIVE_DB_VERSION_1_1 = 0x02;
	
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME = "SongArchiveSubFolders";
	private static final String DB_TABLE__COLUMN_NAME__ID = "_id";
	/**
	 * Holds the folder path relative to the root plus a trailing separator, or the separator alone
	 * for the root. Every lookup by path rebuilds this exact form from a File, so the scan and the
	 * query methods must build it the same way.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH = "folderPath";
	/**
	 * Links a folder row to its parent row's _id. The sub-folder listing selects on this column.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__PARENT_FOLDER_ID = "parentFolderId";
	/**
	 * The folder's disk lastModified value at the time it was last recorded. The incremental scan
	 * compares it with the disk to decide whether the folder's file rows can be kept without
	 * relisting.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE = "lastModifiedDate";
	/**
	 * Mark-and-sweep flag shared by both tables: 1 means the row was found in the running scan, 0
	 * means it has not been found yet.
	 */
	private static final String DB_TABLE__COLUMN_NAME__CHECKED_FLAG = "checkedFlag";
	/**
	 * DEFAULT 1 makes a freshly inserted row count as found, so the sweep at the end of a scan
	 * never deletes rows that the same scan added.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__DEFINITION = "CREATE TABLE " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + " ( " + DB_TABLE__COLUMN_NAME__ID + " INTEGER PRIMARY KEY, " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " TEXT NOT NULL, " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__PARENT_FOLDER_ID + " INTEGER, " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE + " BIGINT, " + DB_TABLE__COLUMN_NAME__CHECKED_FLAG + " TINYINT DEFAULT 1 );";
	
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__NAME = "SongArchiveFiles";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME = "fileName";
	/**
	 * The _id of the owning folder row. fileName holds the name relative to that folder, not to
	 * the root.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID = "folderId";
	/**
	 * Holds one of the codes produced by getMediaFileType.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE = "fileType";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__DEFINITION = "CREATE TABLE " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " ( " + DB_TABLE__COLUMN_NAME__ID + " INTEGER PRIMARY KEY, " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " TEXT NOT NULL, " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " INTEGER NOT NULL, " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " TINYINT DEFAULT 0 NOT NULL, " + DB_TABLE__COLUMN_NAME__CHECKED_FLAG + " TINYINT DEFAULT 1 );";
	
	private static final int DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__NOT_FOUND = 0;
	private static final int DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__FOUND = 1;
	
	/**
	 * Depth cap passed as level. The root gets 7, each step down subtracts 1, and subfolders are
	 * entered only while level > 0. Folders up to seven levels below the root are indexed; deeper
	 * ones are never visited, so the sweep removes any old rows they had.
	 */
	private static final int SONG_ARCHIVE_MAX_SUB_FOLDER_LEVEL = 7;
	
	/**
	 * Returns the id and the stored date together so that isFolderInDB can report both from one
	 * query.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__IS_THERE_A_RECORD_WITH_FOLDER_NAME = "SELECT " + DB_TABLE__COLUMN_NAME__ID + ", " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE + " FROM " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " = ? ";
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_FOLDER_PATH_BY_ID = "SELECT " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " FROM " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + " WHERE " + DB_TABLE__COLUMN_NAME__ID + " = ? ";
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_SUB_FOLDERS_IN_FOLDER = "SELECT " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " FROM " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__PARENT_FOLDER_ID + " = ? ";
	/**
	 * The LIKE pattern comes from the caller and is matched against the whole stored relative
	 * path, not only the last folder name.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_SOME_SUB_FOLDERS_IN_FOLDER = "SELECT " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " FROM " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__PARENT_FOLDER_ID + " = ? AND " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH + " LIKE ? ";
	/**
	 * ORDER BY folderId keeps the rows of one folder next to each other. getFilesFromFilename
	 * relies on this to look each folder path up only once, and getFileFromFilename takes the
	 * first row.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILE_BY_FILENAME = "SELECT " + DB_TABLE__COLUMN_NAME__ID + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE ? ORDER BY " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " ";
	/**
	 * Drops the .lrc half of an audio/LRC pair (type 2) and the .cdg half of an audio/CDG pair
	 * (type 1), so each paired song is listed once, by its audio file. Lone lyrics files (types 4
	 * and 5) still appear. SQLite LIKE ignores ASCII case, so ".LRC" is matched as well.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILE_BY_FILENAME_EXCLUDING_ASSOCIATED_MEDIA = "SELECT " + DB_TABLE__COLUMN_NAME__ID + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE ? AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 2 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.lrc\" ) AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 1 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.cdg\" )  ORDER BY " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " ";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_SOME_FILES_IN_FOLDER = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE ? ";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_SOME_FILES_IN_FOLDER_EXCLUDING_ASSOCIATED_MEDIA = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE ? AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 2 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.lrc\" ) AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 1 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.cdg\" ) ";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILES_IN_FOLDER = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? ";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILES_IN_FOLDER_EXCLUDING_ASSOCIATED_MEDIA = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 2 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.lrc\" ) AND NOT ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 1 AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE \"%.cdg\" ) ";
	/**
	 * Types 5 and 4 are LRC or CDG files with no matching audio file beside them.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_UNASSOCIATED_LYRICS_MEDIA = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? AND ( ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 5 ) OR ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 4 ) ) ";
	/**
	 * Type 0 is an audio file with no lyrics file beside it.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_UNASSOCIATED_AUDIO_MEDIA = "SELECT " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + ", " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? AND ( " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE + " = 0 ) ";
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__IS_THERE_A_RECORD_WITH_FILE_NAME_AND_FOLDER_ID = "SELECT " + DB_TABLE__COLUMN_NAME__ID + " FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = ? ";
	/**
	 * SELECT 1 only tests whether a row exists. With no wildcards in the argument, LIKE acts as an
	 * equality test that ignores ASCII case, across every folder.
	 */
	private static final String DB_TABLE__SONG_ARCHIVE_FILES__QUERY__IS_THERE_A_RECORD_WITH_FILE_NAME = "SELECT 1 FROM " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + " WHERE " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " LIKE ? ";
	
	/**
	 * Set by onCreate and read and cleared by analyseFolderAsynch to choose the full scan over the
	 * incremental one. It lives only in this object, so a newly built helper starts with false.
	 */
	private boolean isNewAndEmpty = false;
	
	public SongArchiveDatabase(Context context) {
		// Opening is lazy: the database file is created or upgraded on the first
		// getReadableDatabase or getWritableDatabase call, not in this constructor.
		super(context, SONG_ARCHIVE_DB_NAME, null, SONG_ARCHIVE_DB_VERSION_1_1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, during the first open.
		db.execSQL(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__DEFINITION);
		db.execSQL(DB_TABLE__SONG_ARCHIVE_FILES__DEFINITION);
		// Tells the next analyseFolderAsynch call that both tables are empty, so the full scan can
		// insert rows without looking them up first.
		isNewAndEmpty = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other pair of versions leaves the tables as they are. The drop and recreate discards
		// the whole index but leaves isNewAndEmpty false, so the next scan takes the incremental
		// path. On empty tables that path finds no rows and inserts each one.
		if (newVersion == SONG_ARCHIVE_DB_VERSION_1_1 && oldVersion == SONG_ARCHIVE_DB_VERSION_1_0) {
			db.execSQL("DROP TABLE " + DB_TABLE__SONG_ARCHIVE_FILES__NAME + ";");
			db.execSQL("DROP TABLE " + DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME + ";");
			db.execSQL(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__DEFINITION);
			db.execSQL(DB_TABLE__SONG_ARCHIVE_FILES__DEFINITION);
		}
	}
	
	/**
	 * A new object on each call: the scan thread and the UI's queries use these helpers at the
	 * same time, so no values may be shared between calls.
	 */
	private static final ContentValues newContentValues() {
		return new ContentValues();
	}
	
	/**
	 * A num of 1 returns a new one-element array. Any other value returns a new two-element array.
	 */
	private static final String[] newQueryArgs(int num) {
		return new String[num == 1 ? 1 : 2];
	}
	
	/**
	 * Every callback runs on the scan's own worker thread, not on the thread that started the
	 * scan. Both the completion callback and the error callback receive a database obtained from
	 * getReadableDatabase after the scan has closed its writable handle.
	 */
	public interface FolderAnalysingThreadListener {
		public void onAnalysisComplete(SQLiteDatabase db);
		/**
		 * Progress is a value in the range 0 to 100 built from nested shares of the tree. The
		 * recursive routines show how each value is derived.
		 */
		public void onAnalysisProgress(float currPercProgress);
		public void onAnalysisExceptionThrown(Exception err, SQLiteDatabase db);
	}
	
	/**
	 * Starts the scan on a new thread and returns at once. The full scan is chosen only when
	 * onCreate has run on this helper since the last call. Because onCreate runs at the first
	 * open, a fresh database gets the full scan only if something opened it before this call;
	 * otherwise the incremental scan runs on empty tables and inserts everything.
	 */
	public void analyseFolderAsynch(File folder, FileFilter filter, FolderAnalysingThreadListener listener) {
		if (this.isNewAndEmpty) {
			// The flag is cleared before the thread starts, so a second call goes incremental even
			// if the first full scan has not finished yet.
			isNewAndEmpty = false;
			analyseNewFolderAsynch(folder, filter, listener);
			return;
		}
		/* Avoid illegal access with finals /* */
		final FolderAnalysingThreadListener slistener = listener;
		final File sfolder = folder;
		final FileFilter sfilter = filter;
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					analyseFolder(sfolder, sfilter, slistener);
					// analyseFolder has closed its writable handle by this point, so
					// getReadableDatabase opens a connection again for the listener.
					slistener.onAnalysisComplete(getReadableDatabase());
				}
				catch (Exception e) {
					e.printStackTrace();
					slistener.onAnalysisExceptionThrown(e, getReadableDatabase());
				}
			}
		});
		backgroundThread.start();
	}
	
	/**
	 * Incremental scan. It clears every flag, walks the tree to re-mark or insert rows, then
	 * deletes every row left unmarked.
	 */
	private void analyseFolder(File folder, FileFilter filter, FolderAnalysingThreadListener progressListener) {
		if (folder == null || !folder.isDirectory())
			throw new IllegalArgumentException("The folder argument is not a directory!");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = newContentValues();
			// With every flag cleared first, any row the walk does not reach stays at 0 and is
			// deleted below. That covers files removed from disk, folders that became empty and
			// folders beyond the depth cap.
			cv.put(DB_TABLE__COLUMN_NAME__CHECKED_FLAG, DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__NOT_FOUND);
			db.update(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, cv, null, null);
			db.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, null, null);
			// The root is given parent id -1, the whole progress range of 100 starting at offset
			// 0, and the full depth cap.
			recursiveAnalyseFolderRoutine(db, folder, folder, -1, filter, progressListener, 100.0f, 0, SONG_ARCHIVE_MAX_SUB_FOLDER_LEVEL);
			// The sweep runs only if the walk finished. If an exception stops the walk, the
			// deletes are skipped; the next scan clears and re-marks all flags anyway.
			db.delete(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, DB_TABLE__COLUMN_NAME__CHECKED_FLAG + " = " + DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__NOT_FOUND, null);
			db.delete(DB_TABLE__SONG_ARCHIVE_FILES__NAME, DB_TABLE__COLUMN_NAME__CHECKED_FLAG + " = " + DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__NOT_FOUND, null);
			// Closed explicitly on success. The finally block closes it again only if it is still
			// open, which also releases it after an exception.
			db.close();
		}
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * A public entry point that forces a full rebuild from scratch. It does not read or change
	 * isNewAndEmpty.
	 */
	public void analyseNewFolderAsynch(File folder, FileFilter filter, FolderAnalysingThreadListener listener) {
		/* Avoid illegal access with finals /* */
		final FolderAnalysingThreadListener slistener = listener;
		final File sfolder = folder;
		final FileFilter sfilter = filter;
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					analyseNewFolder(sfolder, sfilter, slistener);
					slistener.onAnalysisComplete(getReadableDatabase());
				}
				catch (Exception e) {
					e.printStackTrace();
					slistener.onAnalysisExceptionThrown(e, getReadableDatabase());
				}
			}
		});
		backgroundThread.start();
	}
	
	private void analyseNewFolder(File folder, FileFilter filter, FolderAnalysingThreadListener progressListener) {
		if (folder == null || !folder.isDirectory())
			throw new IllegalArgumentException("The folder argument is not a directory!");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Both tables are emptied before the walk, so whatever was indexed before is replaced
			// entirely by what this scan finds.
			db.delete(DB_TABLE__SONG_ARCHIVE_FILES__NAME, null, null);
			db.delete(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, null, null);
			recursiveAnalyseNewFolderRoutine(db, folder, folder, -1, filter, progressListener, 100.0f, 0, SONG_ARCHIVE_MAX_SUB_FOLDER_LEVEL);
			db.close();
		}
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Returns the _id of the row whose folderPath equals the given string exactly, or -1 if there
	 * is none. When a row is found and lastModifiedPtr has an element, the stored date overwrites
	 * lastModifiedPtr[0], so the caller loses its own value unless it kept a copy.
	 */
	private static final long isFolderInDB(SQLiteDatabase db, String folder, long[] lastModifiedPtr) {
		long id = -1;
		String[] args = newQueryArgs(1);
		args[0] = folder;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__IS_THERE_A_RECORD_WITH_FOLDER_NAME, args);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
				if (lastModifiedPtr != null && lastModifiedPtr.length > 0)
					lastModifiedPtr[0] = c.getLong(1);
			}
			c.close();
		}
		return id;
	}
	
	/**
	 * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails. A negative parentFolderId
	 * marks the root, which has no parent row.
	 */
	private static final long addFolderToDB(SQLiteDatabase db, String folder, long parentFolderId, long lastModifiedDate) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__FOLDER_PATH, folder);
		cv.put(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__PARENT_FOLDER_ID, (parentFolderId < 0 ? "NULL" : "" + parentFolderId));
		cv.put(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE, lastModifiedDate);
		return db.insert(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, null, cv);		
	}
	
	/**
	 * Sets the found flag on one folder row. A null or empty lastModifiedPtr leaves the stored
	 * date unchanged. Returns false when no row has that id.
	 */
	private static final boolean markAsFoundFolderInDB(SQLiteDatabase db, long folder, long[] lastModifiedPtr) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__COLUMN_NAME__CHECKED_FLAG, DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__FOUND);
		if (lastModifiedPtr != null && lastModifiedPtr.length > 0)
			cv.put(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE, lastModifiedPtr[0]);
		int res = db.update(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, cv, DB_TABLE__COLUMN_NAME__ID + " = " + folder, null);
		return (res > 0);		
	}
	
	/**
	 * Matches the name exactly, within one folder only. Returns -1 when there is no such row.
	 */
	private static final long isFileInDB(SQLiteDatabase db, String fileName, long folderId) {
		long id = -1;
		String[] args = newQueryArgs(2);
		args[0] = fileName;
		args[1] = "" + folderId;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_FILES__QUERY__IS_THERE_A_RECORD_WITH_FILE_NAME_AND_FOLDER_ID, args);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}
	
	private static final long addFileToDB(SQLiteDatabase db, String filename, long folderID, int fileType) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME, filename);
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID, folderID);
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, fileType);
		return db.insert(DB_TABLE__SONG_ARCHIVE_FILES__NAME, null, cv);
	}
	
	/**
	 * Also rewrites the type code, because a partner lyrics or audio file may have appeared or
	 * vanished since the last scan.
	 */
	private static final boolean markAsFoundFileInDB(SQLiteDatabase db, long fileId, int fileType) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__COLUMN_NAME__CHECKED_FLAG, DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__FOUND);
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, fileType);
		int res = db.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__COLUMN_NAME__ID + " = " + fileId, null);
		return (res > 0);		
	}
	
	/**
	 * Marks every file row of one folder as found without looking at the disk. The rows keep the
	 * type codes they already had.
	 */
	private static final boolean markAsFoundFilesOfFolderInDB(SQLiteDatabase db, long folderId) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__COLUMN_NAME__CHECKED_FLAG, DB_TABLE__COLUMN_VALUE__CHECKED_FLAG__FOUND);
		int res = db.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + folderId, null);
		return (res > 0);		
	}

	/**
	 * File.equals compares abstract paths, not file contents or existence on disk. This is a
	 * linear search, and a file may need up to two of them to be classified.
	 */
	private static final boolean fileExistsInListOfFiles(File fileToCheck, File[] listOfFilesToCheckWith) {
		boolean found = false;
		for (File other : listOfFilesToCheckWith) {
			if (fileToCheck.equals(other)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Type codes: 0 audio without lyrics, 1 audio/CDG pair, 2 audio/LRC pair,
	 * 3 MIDI, 4 CDG without audio, 5 LRC without audio, 127 anything else.
	 * @param filesInSameFolder - it can be <code>null</code>!
	 */
	private static final byte getMediaFileType(File f, File[] filesInSameFolder) {
		int type;
		// The extension is compared with dot-prefixed strings such as ".mp3", ignoring case.
		String ext = Utils.getPathExtension(f.getName());
		String absPath = f.getAbsolutePath();
		if (ext == null || ext.length() == 0)
			type = 127;
		else if (ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".kar"))
			type = 3;
		else {
			// Single-file updates pass no sibling list, so partners are looked up on disk. A scan
			// passes its listing, so only listed siblings count and a partner left out by the
			// scan's filter is ignored. For example, "a.mp3" listed beside "a.cdg" gives 1, and
			// "a.cdg" with no "a.mp3" gives 4.
			if (filesInSameFolder == null || filesInSameFolder.length == 0) {
				// An mp3 that has both a .cdg and a .lrc sibling gets 1, because the CDG partner
				// is tested first.
				if (ext.equalsIgnoreCase(".mp3")) {
					if (new File(Utils.changePathExtension(absPath, ".cdg")).exists())
						type = 1;
					else  if (new File(Utils.changePathExtension(absPath, ".lrc")).exists())
						type = 2;
					else
						type = 0;
				}
				else if (ext.equalsIgnoreCase(".cdg")) {
					if (new File(Utils.changePathExtension(absPath, ".mp3")).exists())
						type = 1;
					else
						type = 4;
				}
				else if (ext.equalsIgnoreCase(".lrc")) {
					if (new File(Utils.changePathExtension(absPath, ".mp3")).exists())
						type = 2;
					else
						type = 5;
				}
				else
					type = 127;
			}
			else {
				// Same decision tree as the disk branch, answered against the in-memory listing
				// instead of the disk.
				if (ext.equalsIgnoreCase(".mp3")) {
					if (fileExistsInListOfFiles(new File(Utils.changePathExtension(absPath, ".cdg")), filesInSameFolder))
						type = 1;
					else  if (fileExistsInListOfFiles(new File(Utils.changePathExtension(absPath, ".lrc")), filesInSameFolder))
						type = 2;
					else
						type = 0;
				}
				else if (ext.equalsIgnoreCase(".cdg")) {
					if (fileExistsInListOfFiles(new File(Utils.changePathExtension(absPath, ".mp3")), filesInSameFolder))
						type = 1;
					else
						type = 4;
				}
				else if (ext.equalsIgnoreCase(".lrc")) {
					if (fileExistsInListOfFiles(new File(Utils.changePathExtension(absPath, ".mp3")), filesInSameFolder))
						type = 2;
					else
						type = 5;
				}
				else
					type = 127;
			}
		}
		// Every code, the largest being 127, fits in a signed byte, which matches the TINYINT
		// column and TrueKaraokeFile's field.
		return (byte)type;
	}
	
	/**
	 * The single-file update methods pass the folder's current disk date here. That keeps the
	 * stored date equal to the disk's, so the next incremental scan keeps this folder's rows as
	 * they are instead of relisting it.
	 */
	private static final boolean updateFoldersLastModifiedDate(SQLiteDatabase db, long folder, long newlastModifiedDate) {
		ContentValues cv = newContentValues();
		cv.put(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__COLUMN_NAME__LAST_MODIFIED_DATE, newlastModifiedDate);
		int res = db.update(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__NAME, cv, DB_TABLE__COLUMN_NAME__ID + " = " + folder, null);
		return (res > 0);
	}
	
	/**
	 * fractprogress is the share of the 0 to 100 progress range given to this folder, and
	 * progressoffset is where that share starts.
	 */
	private final void recursiveAnalyseFolderRoutine(SQLiteDatabase db, File rootFolder, File currFolder, long parentFolderId, FileFilter filter, FolderAnalysingThreadListener progressListener, float fractprogress, float progressoffset, int level) {			
		// A one-element array lets isFolderInDB hand back the stored date together with the id.
		long[] lastModifiedPtr = new long[1];
		lastModifiedPtr[0] = currFolder.lastModified();
		// The disk date is kept separately because isFolderInDB overwrites lastModifiedPtr[0] with
		// the stored date.
		long realLastModifiedDate = lastModifiedPtr[0];
		boolean skipThisFolder = false;
		// listFiles returns null when currFolder cannot be listed.
		File[] rootArray = currFolder.listFiles(filter);
		
		// Empty or unlistable folders are never recorded, except an empty root, so that files
		// added later have a folder row. In an incremental scan, their old rows are removed by the
		// sweep.
		if (rootArray == null || rootArray.length == 0 && !rootFolder.equals(currFolder))
			return;
		
		// Built in the same form the query and update methods rebuild from a File: the separator
		// alone for the root, otherwise the relative path plus a trailing separator.
		String foldname = (rootFolder.equals(currFolder) ? File.separator : Utils.getPathRelativeToParentFolder(rootFolder, currFolder.getAbsolutePath()) + File.separatorChar);
		long thisFolderID = isFolderInDB(db, foldname, lastModifiedPtr);
		
		// A new folder row gets the disk date, and the column default counts it as found.
		if (thisFolderID == -1)
			thisFolderID = addFolderToDB(db, foldname, parentFolderId, lastModifiedPtr[0]);
		else {
			// Equal dates mean the folder's file rows are kept as stored and only its subfolders
			// are walked. A changed date puts the disk date back into the pointer, so
			// markAsFoundFolderInDB stores it.
			if (realLastModifiedDate == lastModifiedPtr[0])
				skipThisFolder = true;
			else
				lastModifiedPtr[0] = realLastModifiedDate;
			if (skipThisFolder)
				lastModifiedPtr = null;
			// If the update fails, this subtree is abandoned. Its rows stay unmarked and the sweep
			// deletes them.
			if (!markAsFoundFolderInDB(db, thisFolderID, lastModifiedPtr))
				return;
		}
		
		// -1 here means the insert failed. Nothing below this folder can be recorded without a
		// parent id.
		if (thisFolderID == -1)
			return;
				
		// Worked example: a share of 100 split over 4 entries gives 25 each. Entry 2 reports 50,
		// and a subfolder at that entry spreads its own entries over 50 to 75. Reported values
		// never reach 100 on their own.
		float nextProgressSubFract = fractprogress / (float)rootArray.length;
		float currProgress;
		int i;
		if (skipThisFolder) {
			// The types in these rows are not recomputed, so a pairing change that did not alter
			// the folder's date keeps its old code.
			markAsFoundFilesOfFolderInDB(db, thisFolderID);
			// Here the level is checked once, before the loop. The changed-folder branch checks it
			// for each directory entry instead.
			if (level > 0) {	
				for (i = 0; i < rootArray.length; ++i) {
					File f = rootArray[i];
					currProgress = progressoffset + (float)i*nextProgressSubFract;
					if (f.isDirectory())
						recursiveAnalyseFolderRoutine(db, rootFolder, f, thisFolderID, filter, progressListener, nextProgressSubFract, currProgress, level-1);
					// In this branch progress is reported for every entry, folders included. The
					// other branch reports it only for files.
					if (progressListener != null)
						progressListener.onAnalysisProgress(currProgress);
				}
			}
		}
		else {
			for (i = 0; i < rootArray.length; ++i) {
				File f = rootArray[i];
				currProgress = progressoffset + (float)i*nextProgressSubFract;
				if (f.isDirectory()) {
					if (level > 0)
						recursiveAnalyseFolderRoutine(db, rootFolder, f, thisFolderID, filter, progressListener, nextProgressSubFract, currProgress, level-1);
				}
				else {
					// The name is taken relative to the file's own folder, matching both the
					// isFileInDB lookup and the folderId column.
					String filename = Utils.getPathRelativeToParentFolder(currFolder, f.getAbsolutePath());
					long thisFileID = isFileInDB(db, filename, thisFolderID);
					// An unknown file is inserted with its computed type. A known one is marked
					// found and its type is refreshed. Passing rootArray lets partners be matched
					// against the listing in memory rather than on disk.
					if (thisFileID == -1)
						addFileToDB(db, filename, thisFolderID, getMediaFileType(f, rootArray));
					else
						markAsFoundFileInDB(db, thisFileID, getMediaFileType(f, rootArray));
					if (progressListener != null)
						progressListener.onAnalysisProgress(currProgress);
				}
			}
		}
	}
	
	/**
	 * Full-scan variant with no lookups: every listed folder and file is inserted. The tables must
	 * be empty beforehand, which analyseNewFolder ensures; a path already present would get a
	 * second row.
	 */
	private final void recursiveAnalyseNewFolderRoutine(SQLiteDatabase db, File rootFolder, File currFolder, long parentFolderId, FileFilter filter, FolderAnalysingThreadListener progressListener, float fractprogress, float progressoffset, int level) {			
		long realLastModifiedDate = currFolder.lastModified();
		File[] rootArray = currFolder.listFiles(filter);
				
		if (rootArray == null || rootArray.length == 0 && !rootFolder.equals(currFolder))
			return;
		
		String foldname = (rootFolder.equals(currFolder) ? File.separator : Utils.getPathRelativeToParentFolder(rootFolder, currFolder.getAbsolutePath()) + File.separatorChar);
		
		// The disk date is stored directly, because there is no earlier row to compare it with.
		long thisFolderID = addFolderToDB(db, foldname, parentFolderId, realLastModifiedDate);
		
		// -1 means the insert failed, so this folder's contents are left out.
		if (thisFolderID == -1)
			return;
		// The same progress split as in the incremental routine: each entry gets an equal share of
		// this folder's range.
		float nextProgressSubFract = fractprogress / (float)rootArray.length;
		float currProgress;
		int i;
		for (i = 0; i < rootArray.length; ++i) {
			File f = rootArray[i];
			currProgress = progressoffset + (float)i*nextProgressSubFract;
			if (f.isDirectory()) {
				if (level > 0)
					recursiveAnalyseNewFolderRoutine(db, rootFolder, f, thisFolderID, filter, progressListener, nextProgressSubFract, currProgress, level-1);
			}
			else {
				String filename = Utils.getPathRelativeToParentFolder(currFolder, f.getAbsolutePath());
				addFileToDB(db, filename, thisFolderID, getMediaFileType(f, rootArray));
				if (progressListener != null)
					progressListener.onAnalysisProgress(currProgress);
			}
		}
	}
	
	/**
	 * Built from database rows by the query methods. Its isDirectory and isFile return fixed
	 * answers without touching the disk.
	 */
	public static class TrueKaraokeFile extends File {
		/* A File subclass that stores music file Type retreived from the Database */
		
		private static final long serialVersionUID = -4733203335009017794L;
		
		/**
		 * One of the getMediaFileType codes, as read from the fileType column.
		 */
		private byte fileType;
		public TrueKaraokeFile (File dir, String name, byte fileType) {
			super(dir, name);
			this.fileType = fileType;
		}
		public TrueKaraokeFile(String dirPath, String name, byte fileType) {
			super(dirPath, name);
			this.fileType = fileType;
		}
		public TrueKaraokeFile(String path, byte fileType) {
			super(path);
			this.fileType = fileType;
		}
		public TrueKaraokeFile(URI uri, byte fileType) {
			super(uri);
			this.fileType = fileType;
		}
		@Override
		public boolean isDirectory() {
			return false;
		}
		@Override
		public boolean isFile() {
			return true;
		}
		public byte getMediaFileType() {
			return this.fileType;
		}
	}
	
	/**
	 * Built from folder rows by getSubFoldersInFolder_ExtQuery. It always reports itself as a
	 * directory, whatever is on disk.
	 */
	public static class TrueDirectory extends File {
		private static final long serialVersionUID = -1210579855721845007L;

		public TrueDirectory(File dir, String name) {
			super(dir, name);
		}

		public TrueDirectory(String dirPath, String name) {
			super(dirPath, name);
		}

		public TrueDirectory(String path) {
			super(path);
		}

		public TrueDirectory(URI uri) {
			super(uri);
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public boolean isFile() {
			return false;
		}		
	}
	
	/**
	 * Plain text is wrapped in % so that it matches anywhere in the name. A null or empty query
	 * lists every file in the folder.
	 */
	public static final File[] getFilesInFolder(SQLiteDatabase db, File folder, File rootFolder, boolean excludeAssociatedMedia, final String query) {
		if (query == null || query.length() == 0)
			return getFilesInFolder_ExtQuery(db, folder, rootFolder, excludeAssociatedMedia, null);
		else
			return getFilesInFolder_ExtQuery(db, folder, rootFolder, excludeAssociatedMedia, "%" + query + "%");
	}
	
	/**
	 * Returns null, not an empty array, when the folder has no row, the cursor is null or no row
	 * matches, so callers must check for null. An empty pattern counts as no filter.
	 */
	public static final File[] getFilesInFolder_ExtQuery(SQLiteDatabase db, File folder, File rootFolder, boolean excludeAssociatedMedia, final String query) {
		File[] filesArr = null;
		// File names are stored relative to their folder, so each result path is built on the
		// folder's own absolute path.
		String absRoot = folder.getAbsolutePath() + File.separatorChar;
		String foldname;
		if (rootFolder.equals(folder))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(rootFolder, folder.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		// A folder that is empty or lies beyond the depth cap has no row, so it yields null here.
		long fid = isFolderInDB(db, foldname, null);
		if (fid == -1)
			return filesArr;
		
		Cursor c;
		if (query == null || query.length() == 0) {
			String[] args = newQueryArgs(1);
			args[0] = "" + fid;
			c = db.rawQuery(excludeAssociatedMedia ? DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILES_IN_FOLDER_EXCLUDING_ASSOCIATED_MEDIA : DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILES_IN_FOLDER, args);			
		}
		else {
			String[] args = newQueryArgs(2);
			args[0] = "" + fid;
			args[1] = query;
			c = db.rawQuery(excludeAssociatedMedia ? DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_SOME_FILES_IN_FOLDER_EXCLUDING_ASSOCIATED_MEDIA : DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_SOME_FILES_IN_FOLDER, args);
		}
		if (c == null)
			return filesArr;
		if (c.moveToFirst()) {
			// The array is sized from getCount, and the loop stops at whichever ends first, the
			// array or the cursor.
			filesArr = new File[c.getCount()];
			int i = 0;
			do {
				filesArr[i] = new TrueKaraokeFile(absRoot + c.getString(0), (byte)c.getInt(1));
			} while(++i < filesArr.length && c.moveToNext());
		}
		c.close();
		return filesArr;
	}
	
	/**
	 * Lists type 4 and 5 rows of one folder, that is, CDG and LRC files without audio. Returns
	 * null when there are none.
	 */
	public static final File[] getUnassociatedLyricsFilesInFolder(SQLiteDatabase db, File folder, File rootFolder) {
		File[] filesArr = null;
		String absRoot = folder.getAbsolutePath() + File.separatorChar;
		String foldname;
		if (rootFolder.equals(folder))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(rootFolder, folder.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long fid = isFolderInDB(db, foldname, null);
		if (fid == -1)
			return filesArr;
		String[] args = newQueryArgs(1);
		args[0] = "" + fid;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_UNASSOCIATED_LYRICS_MEDIA, args);
		if (c == null)
			return filesArr;
		if (c.moveToFirst()) {
			filesArr = new File[c.getCount()];
			int i = 0;
			do {
				filesArr[i] = new TrueKaraokeFile(absRoot + c.getString(0), (byte)c.getInt(1));
			} while(++i < filesArr.length && c.moveToNext());
		}
		c.close();
		return filesArr;		
	}
	
	/**
	 * Lists type 0 rows of one folder, that is, audio files without lyrics. Returns null when
	 * there are none.
	 */
	public static final File[] getUnassociatedAudioFilesInFolder(SQLiteDatabase db, File folder, File rootFolder) {
		File[] filesArr = null;
		String absRoot = folder.getAbsolutePath() + File.separatorChar;
		String foldname;
		if (rootFolder.equals(folder))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(rootFolder, folder.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long fid = isFolderInDB(db, foldname, null);
		if (fid == -1)
			return filesArr;
		String[] args = newQueryArgs(1);
		args[0] = "" + fid;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_UNASSOCIATED_AUDIO_MEDIA, args);
		if (c == null)
			return filesArr;
		if (c.moveToFirst()) {
			filesArr = new File[c.getCount()];
			int i = 0;
			do {
				filesArr[i] = new TrueKaraokeFile(absRoot + c.getString(0), (byte)c.getInt(1));
			} while(++i < filesArr.length && c.moveToNext());
		}
		c.close();
		return filesArr;		
	}
	
	
	public static final File[] getSubFoldersInFolder(SQLiteDatabase db, File folder, File rootFolder, final String query) {
		if (query == null || query.length() == 0)
			return getSubFoldersInFolder_ExtQuery(db, folder, rootFolder, null);
		else
			return getSubFoldersInFolder_ExtQuery(db, folder, rootFolder, "%" + query + "%");
	}
	
	/**
	 * Folder paths are stored relative to the root, so results are built on the root's absolute
	 * path, unlike the file queries, which use the folder's path. Returns null when the folder is
	 * unknown or has no matching subfolders.
	 */
	public static final File[] getSubFoldersInFolder_ExtQuery(SQLiteDatabase db, File folder, File rootFolder, final String query) {
		File[] foldersArr = null;
		String absRoot = rootFolder.getAbsolutePath() + File.separatorChar;
		String foldname;
		if (rootFolder.equals(folder))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(rootFolder, folder.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long fid = isFolderInDB(db, foldname, null);
		if (fid == -1)
			return foldersArr;
		Cursor c;
		if (query == null || query.length() == 0) {
			String[] args = newQueryArgs(1);
			args[0] = "" + fid;
			c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_SUB_FOLDERS_IN_FOLDER, args);
		}
		else {
			String[] args = newQueryArgs(2);
			args[0] = "" + fid;
			args[1] = query;
			c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_SOME_SUB_FOLDERS_IN_FOLDER, args);
		}
		if (c == null)
			return foldersArr;
		if (c.moveToFirst()) {
			foldersArr = new File[c.getCount()];
			int i = 0;
			do {
				foldersArr[i] = new TrueDirectory(absRoot + c.getString(0));
			} while(++i < foldersArr.length && c.moveToNext());
		}
		c.close();
		return foldersArr;	
	}
	
	/**
	 * Subfolders come first, then files, and the same query filters both. Returns null when both
	 * lists are empty.
	 */
	public static final File[] getFilesAndSubFoldersInFolder(SQLiteDatabase db, File folder, File rootFolder, boolean excludeAssociatedMedia, final String query) {
		File[] filesList = getFilesInFolder(db, folder, rootFolder, excludeAssociatedMedia, query);
		File[] subFoldersList = getSubFoldersInFolder(db, folder, rootFolder, query);
		// A null list counts as zero entries.
		int totalLen = (filesList == null ? 0 : filesList.length);
		totalLen += (subFoldersList == null ? 0 : subFoldersList.length);
		File[] files = null;
		if (totalLen > 0) {
			files = new File[totalLen];
			int i = 0;
			if (subFoldersList != null)
				for (i = 0; i < subFoldersList.length; ++i)
					files[i] = subFoldersList[i];
			if (filesList != null) {
				for (i = 0; i < filesList.length; ++i)
					files[i + (subFoldersList == null ? 0 : subFoldersList.length)] = filesList[i];
			}
		}
		return files;
	}
	
	/**
	 * fname is used as a LIKE pattern with no wildcards added, so it matches a whole name ignoring
	 * ASCII case. When several folders hold that name, the first row, the one with the lowest
	 * folder id, wins. Returns null if no file row or no folder row is found.
	 */
	public static final File getFileFromFilename(SQLiteDatabase db, String fname, File rootFolder) {
		File f;
		String[] args = newQueryArgs(1);
		args[0] = fname;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILE_BY_FILENAME, args);
		Cursor c2 = null;
		if (c != null) {
			if (c.moveToFirst()) {
				String trueFileName = c.getString(1);
				long folderId = c.getInt(2);
				byte fileType = (byte)c.getInt(3);
				// The argument array is reused for the second query. The first query has already
				// run with its value.
				args[0] = "" + folderId;
				c2 = db.rawQuery(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_FOLDER_PATH_BY_ID, args);
				if (c2 != null) {				
					if (c2.moveToFirst()) {
						String absPath = c2.getString(0);
						// Joins the root path, a separator, the stored folder path (which already
						// ends in a separator) and the stored file name.
						f = new TrueKaraokeFile(rootFolder.getAbsolutePath() + File.separatorChar + absPath + trueFileName, fileType);
						c.close();
						c2.close();
						return f;						
					}
				}
			}
		}
		if (c != null)
			c.close();
		if (c2 != null)
			c2.close();
		return null;
	}
	
	/**
	 * Substring search over every folder. The results follow the rows' folder-id order, or null is
	 * returned when nothing matches.
	 */
	public static final File[] getFilesFromFilename(SQLiteDatabase db, String fname_query, File rootFolder, boolean exclude_associated_media) {
		File[] files;		
		String[] args = newQueryArgs(1);
		args[0] = "%" + fname_query + "%";
		Cursor c = db.rawQuery(exclude_associated_media ? DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILE_BY_FILENAME_EXCLUDING_ASSOCIATED_MEDIA : DB_TABLE__SONG_ARCHIVE_FILES__QUERY__GET_FILE_BY_FILENAME, args);
		if (c != null) {
			if (c.moveToFirst()) {
				files = new File[c.getCount()];
				int i = 0, folderId;
				byte fileType;
				// The rows arrive ordered by folder, so the folder path is looked up only when the
				// folder id changes. The starting -1 forces the first lookup.
				long currFolderId = -1;
				String currFolderPath = null;
				do {
					String trueFileName = c.getString(1);
					folderId = c.getInt(2);
					fileType = (byte)c.getInt(3);
					
					if (folderId != currFolderId) {
						currFolderId = folderId;
						currFolderPath = null;
						args[0] = "" + folderId;
						Cursor c2 = db.rawQuery(DB_TABLE__SONG_ARCHIVE_SUB_FOLDERS__QUERY__GET_FOLDER_PATH_BY_ID, args);
						if (c2 != null) {				
							if (c2.moveToFirst()) {
								String absPath = c2.getString(0);
								currFolderPath = rootFolder.getAbsolutePath() + File.separatorChar + absPath;
							}
							c2.close();
						}
					}
					
					// A file whose folder row cannot be found is dropped: the array shrinks by one
					// and i does not advance. Example: 3 rows with the middle folder missing leave
					// an array of length 2, i = 1 before row 3 is read, and row 3 fills index 1.
					if (currFolderPath != null) {
						files[i++] = new TrueKaraokeFile(currFolderPath + trueFileName, fileType);
					}
					else
						files = (File[]) Utils.Arrays.copyOf(files, files.length - 1);
					
				} while(i < files.length && c.moveToNext());
				c.close();
				return files;
			}
		}
		if (c != null)
			c.close();		
		return null;
	}
	
	
	/**
	 * True when a file in any folder has a name matching the pattern. Wildcards are added only if
	 * the caller includes them.
	 */
	public static final boolean isAFileInDB(SQLiteDatabase db, String fileName) {
		boolean result = false;
		String[] args = newQueryArgs(1);
		args[0] = fileName;
		Cursor c = db.rawQuery(DB_TABLE__SONG_ARCHIVE_FILES__QUERY__IS_THERE_A_RECORD_WITH_FILE_NAME, args);
		if (c != null) {
			result = c.moveToFirst();
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Indexes one file that is already on disk, classifying it against the disk. Returns false
	 * when the database is read-only, the parent folder is not indexed or the insert fails.
	 */
	public static boolean addFileToDB(final SQLiteDatabase writableDB, final File filename, final File archiveFolder) {
		if (writableDB.isReadOnly())
			return false;
		boolean result = false;
		
		File fileparent = filename.getParentFile();
		String foldname;
		// The parent's path is rebuilt in the same form the scan stored it.
		if (archiveFolder.equals(fileparent))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(archiveFolder, fileparent.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long thisFolderID = isFolderInDB(writableDB, foldname, null);
		if (thisFolderID == -1)
			return result;
		
		byte newMediaType = getMediaFileType(filename, null);
		
		long newfileid = addFileToDB(writableDB, filename.getName(), thisFolderID, newMediaType);
		if (newfileid != -1)
			result = true;
		else
			return result;
		
		// Syncing the stored date with the disk lets the next incremental scan keep this folder's
		// rows, including the new one, without relisting.
		updateFoldersLastModifiedDate(writableDB, thisFolderID, fileparent.lastModified());
		
		ContentValues cv;
		File newAssociated = null;
		// Only a file that forms a pair has its partner retyped. For example, adding "song.lrc"
		// next to "song.mp3" gives the new row type 2, and the "song.mp3" row, which had type 0,
		// is set to 2 as well.
		if (newMediaType == 1 || newMediaType == 2)
			newAssociated = SongArchiveFragment.getAssociatedFile_Raw(filename);
		
		if (newAssociated != null) {
			cv = newContentValues();
			cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, newMediaType);
			// The partner's name is bound as an argument, while the numeric folder id is written
			// into the clause.
			writableDB.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID, new String[] { newAssociated.getName() });
		}		
		
		return result;
	}
	
	/**
	 * Adds a single folder row; its contents are not listed. The root is refused, since the scan
	 * stores it as the separator row. The parent folder must already be indexed, otherwise false
	 * is returned.
	 */
	public static boolean addFolderToDB(final SQLiteDatabase writableDB, final File foldername, final File archiveFolder) {
		if (writableDB.isReadOnly() || foldername.equals(archiveFolder))
			return false;
		boolean result = false;
		
		File folderparent = foldername.getParentFile();
		String folderparentname;
		if (archiveFolder.equals(folderparent))
			folderparentname = File.separator;
		else {
			folderparentname = Utils.getPathRelativeToParentFolder(archiveFolder, folderparent.getAbsolutePath());
			folderparentname +=	File.separatorChar;
		}
		long thisParentFolderID = isFolderInDB(writableDB, folderparentname, null);
		if (thisParentFolderID == -1)
			return result;
		
		// Stored in the scan's form: the relative path plus a trailing separator.
		long newfolderid = addFolderToDB(writableDB,
				Utils.getPathRelativeToParentFolder(archiveFolder, foldername.getAbsolutePath()) + File.separatorChar,
				thisParentFolderID, foldername.lastModified());
		if (newfolderid != -1)
			result = true;
		else
			return result;
		
		// The parent's stored date is synced with the disk, as in the single-file add.
		updateFoldersLastModifiedDate(writableDB, thisParentFolderID, folderparent.lastModified());
		
		return result;
	}
	
	/**
	 * Dispatches on the current state of the disk, so it must be called after the file or folder
	 * exists. A missing path gives false.
	 */
	public static boolean addToDB(final SQLiteDatabase writableDB, final File filename, final File archiveFolder) {
		boolean result = false;
		if (!filename.exists())
			return result;
		if (filename.isFile())
			result = addFileToDB(writableDB, filename, archiveFolder);
		else if (filename.isDirectory())
			result = addFolderToDB(writableDB, filename, archiveFolder);	
		return result;
	}

	/**
	 * Removes one file row. Its partner is retyped from the disk, so the file should already be
	 * gone from disk. Example: after "song.cdg" is deleted, the "song.mp3" row becomes 0, or 2 if
	 * "song.lrc" exists. Returns true only when a row was actually deleted.
	 */
	public static boolean removeFileFromDB(final SQLiteDatabase writableDB, final File filename, final File archiveFolder) {
		if (writableDB.isReadOnly())
			return false;
		boolean result = false;
		
		File fileparent = filename.getParentFile();
		String foldname;
		if (archiveFolder.equals(fileparent))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(archiveFolder, fileparent.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long thisFolderID = isFolderInDB(writableDB, foldname, null);
		if (thisFolderID == -1)
			return result;
		
		String whereClause = DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID;
		
		File oldAssociated;
		ContentValues cv;
		
		// The partner retyping and the date sync happen only when a row was actually deleted.
		if (writableDB.delete(DB_TABLE__SONG_ARCHIVE_FILES__NAME, whereClause, new String[] { filename.getName() }) > 0) {
			oldAssociated = SongArchiveFragment.getAssociatedFile_Raw(filename);
			if (oldAssociated != null) {
				cv = newContentValues();
				cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, getMediaFileType(oldAssociated, null));
				writableDB.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID, new String[] { oldAssociated.getName() });
			}
			updateFoldersLastModifiedDate(writableDB, thisFolderID, fileparent.lastModified());
			result = true;
		}
		return result;
	}	
	
	/**
	 * Renames a file within one folder only; a move to another folder returns false. The row keeps
	 * its _id, and the new type is read from the disk, so the file should already be renamed
	 * there.
	 */
	public static boolean renameFileInDB(final SQLiteDatabase writableDB, final File currFilename, final File newFilename, final File archiveFolder) {
		File fileparent = currFilename.getParentFile();
		if (!fileparent.equals(newFilename.getParentFile()))
			return false;
		boolean result = false;
		
		String foldname;
		if (archiveFolder.equals(fileparent))
			foldname = File.separator;
		else {
			foldname = Utils.getPathRelativeToParentFolder(archiveFolder, fileparent.getAbsolutePath());
			foldname +=	File.separatorChar;
		}
		long thisFolderID = isFolderInDB(writableDB, foldname, null);
		if (thisFolderID == -1)
			return result;
		
		ContentValues cv = newContentValues();
		byte newMediaType = getMediaFileType(newFilename, null);
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME, newFilename.getName());
		cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, newMediaType);
		// A count of 0 means no row had the old name in that folder.
		int res = writableDB.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID, new String[] { currFilename.getName() });
		if (res <= 0)
			return result;		
		else
			result = true;

		File oldAssociated;
		
		// The old name's partner is retyped from the disk now that the old name is gone. Example:
		// renaming "a.mp3" to "b.mp3" beside "a.cdg" and "b.lrc" gives the renamed row type 2,
		// "a.cdg" becomes 4 and "b.lrc" is set to 2.
		oldAssociated = SongArchiveFragment.getAssociatedFile(currFilename);
		if (oldAssociated != null) {
			cv = newContentValues();
			cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, getMediaFileType(oldAssociated, null));
			writableDB.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID, new String[] { oldAssociated.getName() });
		}
		File newAssociated = null;
		// Only a new name that forms a pair has its new partner given the same type.
		if (newMediaType == 1 || newMediaType == 2)
			newAssociated = SongArchiveFragment.getAssociatedFile_Raw(newFilename);		
		if (newAssociated != null) {
			cv = newContentValues();
			cv.put(DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_TYPE, newMediaType);
			writableDB.update(DB_TABLE__SONG_ARCHIVE_FILES__NAME, cv, DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FILE_NAME + " = ? AND " + DB_TABLE__SONG_ARCHIVE_FILES__COLUMN_NAME__FOLDER_ID + " = " + thisFolderID, new String[] { newAssociated.getName() });
		}
		
		// The stored date is synced with the disk, as in the add and remove methods.
		updateFoldersLastModifiedDate(writableDB, thisFolderID, fileparent.lastModified());

		return result;
	}
}
