/*
 * Drives the photo flow in Robolectric: a photo is picked, the auto mustache button may be tapped,
 * and the test then reads what the app left behind in three places. Those are the progress text,
 * the photos and faces tables of mustache.db, and the fragment shown in the content frame. Servers
 * are started through Phone for each test with the new activity and stopped after it, so no test
 * inherits a stopped server from another. pickAndTapAuto collects every progress text into a list
 * that shown then searches, because the text is replaced several times and only its last value
 * stays on screen.
 */
package com.zentetor.mustache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.mustache.fragments.FragmentMustachePhoto;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a photo and seeing it, and the auto mustache: upload and face detection. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	private MustacheActivity activity;
	/**
	 * Filled by pickAndTapAuto and searched by shown; JUnit makes a new instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<String> progress = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MustacheActivity.class).setup().get();
		Phone.startServers(activity);
	}

	@After
	public void tearDown() throws Exception {
		Phone.stopServers();
	}

	/**
	 * Reads the first photos row, with columns in this order: 0 width, 1 height, 2 url, 3
	 * faces_checked, 4 resized_file_name, 5 the number of faces rows for that photo. Every column
	 * is read as a string, so numbers compare as "1" and a NULL column comes back as null; fails
	 * when no photo was saved.
	 */
	private String[] photoRow() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mustache.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT width, height, url, faces_checked, resized_file_name,"
				+ " (SELECT COUNT(*) FROM faces WHERE photo_id = photos.id) FROM photos", null);
		assertTrue(c.moveToFirst());
		String[] row = new String[6];
		for (int i = 0; i < row.length; i++) {
			row[i] = c.getString(i);
		}
		c.close();
		db.close();
		return row;
	}

	private void pickAndTapAuto(File photo) {
		Phone.pick(activity, photo);
		TextView text = (TextView) activity.findViewById(R.id.progress_bar);
		// The watcher is added after the pick, so only texts set from the auto tap onwards are
		// collected.
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				progress.add(s.toString());
			}
		});
		activity.findViewById(R.id.add_mustache_auto).performClick();
		Phone.drain();
	}

	/** Whether the progress text showed a text that starts so; the S3 client reports progress on a thread of its own. */
	private boolean shown(String start) {
		for (String text : progress) {
			if (text.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pickedPhotoIsShownSavedAndOffersMustaches() throws Exception {
		// The last argument false asks for a photo the face server finds a face in;
		// plainPhotoHasNoFaces passes true to get none.
		Phone.pick(activity, Phone.photo(activity, 640, 480, false));

		assertEquals(View.GONE, activity.findViewById(R.id.home).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_mustache).getVisibility());
		// Only width and height are compared, since the pick alone must already have saved the
		// photo with its size.
		assertArrayEquals(new String[] { "640", "480" }, Arrays.copyOf(photoRow(), 2));
	}

	@Test
	public void autoUploadsFindsTheFaceAndOpensTheMustacheScreen() throws Exception {
		pickAndTapAuto(Phone.photo(activity, 1600, 1200, false));

		// The whole list is the failure message, so a failing run shows every progress text that
		// was seen.
		assertTrue(progress.toString(), shown("100% uploaded.") && shown("Found 1 face"));
		String[] row = photoRow();
		// resized_file_name holds a file URI; a 1600x1200 pick is expected to be scaled to width
		// 800 and named with an _800 suffix.
		File resized = new File(URI.create(row[4]));
		assertTrue(resized.getName().endsWith("_800"));
		assertEquals(800, BitmapFactory.decodeFile(resized.getPath()).getWidth());
		// The url must point into the happymustache bucket on the S3 server Phone started, and
		// fetching it must return exactly the bytes of the resized file, so the 800 wide copy is
		// what was uploaded, not the original.
		assertTrue(row[2].startsWith(Phone.s3.endpoint() + "/happymustache/"));
		InputStream uploaded = new URL(row[2]).openStream();
		assertArrayEquals(Files.readAllBytes(resized.toPath()), uploaded.readAllBytes());
		uploaded.close();
		// faces_checked is 1 and one faces row exists, so the one face found was stored.
		assertEquals("1", row[3]);
		assertEquals("1", row[5]);

		// The switch to the mustache screen is expected only after a delay, so the fragment is
		// checked after Phone.after(3000).
		Phone.after(3000);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentMustachePhoto);
	}

	@Test
	public void plainPhotoHasNoFaces() throws Exception {
		pickAndTapAuto(Phone.photo(activity, 640, 480, true));
		Phone.after(3000);

		assertTrue(shown("Face detection only works with humans.  We couldn't find any faces"));
		String[] row = photoRow();
		// A checked photo with no face keeps faces_checked at 1 but has no faces row, which tells
		// it apart from a photo never checked.
		assertEquals("0", row[5]);
		assertEquals("1", row[3]);
	}

	@Test
	public void faceServiceDownShowsTheErrorAndAutoAsksAgain() throws Exception {
		// With the face server stopped, detection fails and faces_checked stays 0, so the photo
		// still counts as unchecked; after a new face server is started, a second tap on the auto
		// button runs detection again and sets it to 1.
		Phone.faces.stop();
		pickAndTapAuto(Phone.photo(activity, 640, 480, false));

		assertTrue(shown("Some sort of error happened."));
		assertEquals("0", photoRow()[3]);

		Phone.startFaceServer(activity);
		activity.findViewById(R.id.add_mustache_auto).performClick();
		Phone.drain();
		assertTrue(shown("Found 1 face"));
		assertEquals("1", photoRow()[3]);
	}

	@Test
	public void failedUploadShowsTheUploadError() throws Exception {
		// With the S3 server stopped the upload fails and the url column stays NULL, which
		// photoRow returns as null.
		Phone.s3.stop();
		pickAndTapAuto(Phone.photo(activity, 640, 480, false));

		assertTrue(shown("Upload failed son.  Try again."));
		assertEquals(null, photoRow()[2]);
	}
}
