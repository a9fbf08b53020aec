/*
 * Creates the two-table schema on first open: photos keyed by a text id, and faces that point to a
 * photo through photo_id. Both PhotoDao queries and PhotoDao writes depend on these column names.
 */
package com.zentetor.mustache.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the picked photos and the faces found on them.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file is new, and calls onUpgrade when
	 * this number is raised.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// faces_checked holds a boolean as 0 or 1, because SQLite has no boolean type.
		db.execSQL("CREATE TABLE photos (id TEXT PRIMARY KEY, hash TEXT, width INTEGER, height INTEGER,"
				+ " created INTEGER, url TEXT, file_name TEXT, faces_checked INTEGER, thumbnail TEXT,"
				+ " thumbnail_width INTEGER, thumbnail_height INTEGER, resized_file_name TEXT,"
				+ " resized_width INTEGER, resized_height INTEGER)");
		// faces has no key of its own; getFaces orders its rows by the implicit rowid.
		db.execSQL("CREATE TABLE faces (photo_id TEXT NOT NULL, nose_x REAL, nose_y REAL,"
				+ " mouth_left_x REAL, mouth_left_y REAL, mouth_right_x REAL, mouth_right_y REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
