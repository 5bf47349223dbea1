/*
 * STAND-IN for the device's MediaStore (the system media scanner and its provider, which
 * Robolectric lacks): a content provider for authority "media" that indexes the audio files of
 * the folders it is given, with their ID3 tags read by mp3agic, into an in-memory SQLite table,
 * and answers the app's queries on Audio.Media (and one item by id), Audio.Artists, Audio.Albums,
 * Audio.Genres and Genres/<id>/members by running the app's own projection, selection and sort
 * order over that table. Untagged files get what the scanner gives them: the file name as title,
 * "<unknown>" as artist, the folder name as album.
 */
package com.evlavik.karaoke_free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

	private SQLiteDatabase db;
	private final Map<String, Long> artistIds = new HashMap<>(), albumIds = new HashMap<>(), genreIds = new HashMap<>();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, artist TEXT,"
				+ " album TEXT, composer TEXT, year INTEGER, track INTEGER, is_music INTEGER,"
				+ " artist_id INTEGER, album_id INTEGER, genre TEXT, genre_id INTEGER)");
		return true;
	}

	/** Scans the folder and its subfolders, as the media scanner does, for audio files. */
	public void index(File folder) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) { index(f); continue; }
			String n = f.getName();
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(n.substring(n.lastIndexOf('.') + 1).toLowerCase());
			if (mime != null && mime.startsWith("audio/")) add(f);
		}
	}

	private void add(File f) {
		String title = f.getName().replaceFirst("\\.[^.]*$", ""), artist = null, album = null, genre = null, composer = null, year = null, track = null;
		if (f.getName().toLowerCase().endsWith(".mp3")) {
			try {
				Mp3File mp3 = new Mp3File(f.getPath());
				ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
				if (tag != null) {
					if (tag.getTitle() != null) title = tag.getTitle();
					artist = tag.getArtist(); album = tag.getAlbum(); genre = tag.getGenreDescription();
					year = tag.getYear(); track = tag.getTrack();
					if (mp3.hasId3v2Tag()) composer = mp3.getId3v2Tag().getComposer();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (artist == null) artist = "<unknown>";
		if (album == null) album = f.getParentFile().getName();
		ContentValues cv = new ContentValues();
		cv.put("_data", f.getPath());
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("album", album);
		cv.put("composer", composer);
		cv.put("year", number(year));
		cv.put("track", number(track));
		cv.put("is_music", 1);
		cv.put("artist_id", id(artistIds, artist));
		cv.put("album_id", id(albumIds, album));
		if (genre != null) {
			cv.put("genre", genre);
			cv.put("genre_id", id(genreIds, genre));
		}
		db.insertWithOnConflict("audio", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static Integer number(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.replaceFirst("/.*", "").trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long id(Map<String, Long> ids, String name) {
		Long id = ids.get(name);
		if (id == null) ids.put(name, id = (long) ids.size() + 1);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Paths: external/audio/media[/<id>], .../artists, .../albums, .../genres[/<id>/members]
		List<String> path = uri.getPathSegments();
		List<String> args = new ArrayList<>();
		String table;
		if (path.size() < 3 || !path.get(1).equals("audio"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		switch (path.get(2)) {
			case "media":
				table = "SELECT * FROM audio";
				if (path.size() > 3) { table += " WHERE _id = ?"; args.add(path.get(3)); }
				break;
			case "artists":
				table = "SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
						+ " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id";
				break;
			case "albums":
				table = "SELECT album_id AS _id, album, COUNT(*) AS numsongs, MIN(artist) AS artist FROM audio GROUP BY album_id";
				break;
			case "genres":
				if (path.size() > 4 && path.get(4).equals("members")) {
					table = "SELECT * FROM audio WHERE genre_id = ?";
					args.add(path.get(3));
				} else
					table = "SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM (" + table + ")"
				+ (selection == null || selection.isEmpty() ? "" : " WHERE " + selection)
				+ (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder);
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The app never writes to the media store");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app never writes to the media store");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app never writes to the media store");
	}
}
