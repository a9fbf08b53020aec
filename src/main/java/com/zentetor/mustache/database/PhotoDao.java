/*
 * Maps Photo and FaceResponse objects onto the photos and faces tables. One shared instance is
 * used, and its DBHelper must be set through setHelper before any read or write. Photos are
 * upserted by id. A photo's faces are always rewritten as a whole set and read back in insertion
 * order.
 */
package com.zentetor.mustache.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentetor.mustache.domain.Face;
import com.zentetor.mustache.domain.FaceResponse;
import com.zentetor.mustache.domain.Photo;
import com.zentetor.mustache.domain.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves photos and their faces through the application's DBHelper.
 */
public class PhotoDao {

	/**
	 * Created when the class loads; every caller shares this instance and therefore the helper set
	 * on it.
	 */
	private static final PhotoDao INSTANCE = new PhotoDao();

	/**
	 * Stays null until setHelper runs, so an earlier call to any other method throws
	 * NullPointerException.
	 */
	private DBHelper helper;

	public static PhotoDao getInstance() {
		return INSTANCE;
	}

	public void setHelper(DBHelper helper) {
		this.helper = helper;
	}

	/** Inserts the photo, or replaces the one with the same id. */
	public void savePhoto(Photo photo) {
		ContentValues values = new ContentValues();
		values.put("id", photo.id);
		values.put("hash", photo.hash);
		values.put("width", photo.width);
		values.put("height", photo.height);
		values.put("created", photo.created);
		values.put("url", photo.url);
		values.put("file_name", photo.fileName);
		values.put("faces_checked", photo.facesChecked ? 1 : 0);
		values.put("thumbnail", photo.thumbnail);
		values.put("thumbnail_width", photo.thumbnailWidth);
		values.put("thumbnail_height", photo.thumbnailHeight);
		values.put("resized_file_name", photo.resizedFileName);
		values.put("resized_width", photo.resizedWidth);
		values.put("resized_height", photo.resizedHeight);
		// On a duplicate id, CONFLICT_REPLACE deletes the old row and inserts this one, so every
		// column takes the new value rather than being merged.
		helper.getWritableDatabase().insertWithOnConflict("photos", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Keeps the response's faces as the faces of that photo. */
	public void saveFace(String photoId, FaceResponse response) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and the inserts commit together. If an insert throws, endTransaction rolls
		// back and the photo keeps its old faces.
		db.beginTransaction();
		try {
			// Deleting first means saving the same response twice yields one set of rows, not
			// duplicates. A response with no faces leaves the photo with none.
			db.delete("faces", "photo_id = ?", new String[] { photoId });
			for (Face face : response.getFaces()) {
				ContentValues values = new ContentValues();
				values.put("photo_id", photoId);
				values.put("nose_x", face.getNose().x);
				values.put("nose_y", face.getNose().y);
				values.put("mouth_left_x", face.getMouthLeft().x);
				values.put("mouth_left_y", face.getMouthLeft().y);
				values.put("mouth_right_x", face.getMouthRight().x);
				values.put("mouth_right_y", face.getMouthRight().y);
				db.insert("faces", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The faces saved for the photo, in the order they were found; empty when there are none. */
	public List<Face> getFaces(String photoId) {
		ArrayList<Face> faces = new ArrayList<Face>();
		Cursor c = helper.getReadableDatabase().query("faces",
				new String[] { "nose_x", "nose_y", "mouth_left_x", "mouth_left_y", "mouth_right_x", "mouth_right_y" },
				"photo_id = ?", new String[] { photoId }, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				faces.add(new Face(new PointF(c.getFloat(0), c.getFloat(1)),
						new PointF(c.getFloat(2), c.getFloat(3)),
						new PointF(c.getFloat(4), c.getFloat(5))));
			}
		} finally {
			// The cursor is closed even when building a Face throws.
			c.close();
		}
		return faces;
	}
}
