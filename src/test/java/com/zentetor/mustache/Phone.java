/*
 * Test helpers that start the two servers and store their addresses in the app's default
 * preferences. drain waits for the background executor and the Robolectric main looper to run out
 * of work. The other helpers make a photo file, swipe the sliding menu and answer the gallery
 * pick, and each then calls drain so tests assert on settled state.
 */
package com.zentetor.mustache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.slidingmenu.lib.SlidingMenu;
import com.zentetor.mustache.util.ThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.shadows.ShadowActivity;

import standins.FaceServer;
import standins.S3Server;

/**
 * What the tests share: the phone's part (the stand-in servers, the gallery's answer) and waiting
 * for the app's background executor and main looper to be quiet.
 */
public final class Phone {

	/**
	 * The server fields are static and assigned by startServers. stopServers expects both to be
	 * set.
	 */
	public static S3Server s3;
	public static FaceServer faces;

	private Phone() {
	}

	/** Starts both servers and points the app's settings at them. */
	public static void startServers(Context context) throws Exception {
		s3 = new S3Server("happymustache");
		// commit writes the preference synchronously, so the app reads the endpoint on its next
		// lookup.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("s3_endpoint", s3.endpoint()).commit();
		startFaceServer(context);
	}

	/** Starts the face detection stand-in and points the app's "face_api_url" setting at it. */
	public static void startFaceServer(Context context) throws Exception {
		faces = new FaceServer();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("face_api_url", faces.url()).commit();
	}

	public static void stopServers() throws Exception {
		faces.stop();
		s3.stop();
	}

	/** Also waits a little in real time, for what other threads (the S3 client's progress) post. */
	public static void drain() {
		// Each of the 8 rounds catches work that the previous round posted. Work that keeps
		// re-posting for more rounds than that is not waited for.
		for (int i = 0; i < 8; i++) {
			try {
				ThreadHelper.getScheduler().submit(new Runnable() {
					public void run() {
					}
				}).get();
				Thread.sleep(20);
			} catch (Exception e) {
				// Interrupts and execution failures become an AssertionError, so the test fails
				// instead of moving on.
				throw new AssertionError(e);
			}
			// idleFor advances the looper clock 20 ms and runs every post that becomes due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets time pass on the main looper, for the app's delayed posts, and drains again. */
	public static void after(long millis) {
		drain();
		// The first drain settles pending work so delayed posts are queued before the clock moves
		// by millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		drain();
	}

	/** A JPEG photo: a face-like dark patch on a light ground, or one colour when plain. */
	public static File photo(Context context, int width, int height, boolean plain) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(200, 220, 240));
		if (!plain) {
			// The dark patch covers the central half on each axis; for example, 400x300 gives the
			// rectangle 100,75 to 300,225.
			canvas.clipRect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
			canvas.drawColor(Color.rgb(120, 90, 60));
		}
		// The name depends only on the size, so two photos of the same size share one file and the
		// later one overwrites it.
		File file = new File(context.getCacheDir(), "photo" + width + "x" + height + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** A swipe to the right across the sliding menu, from fromX. */
	public static void swipe(SlidingMenu menu, int fromX) {
		long t = SystemClock.uptimeMillis();
		// The swipe runs along the vertical middle, with events 10 ms apart: down, then moves of
		// 60 and 250 pixels, then up.
		int y = menu.getHeight() / 2;
		// Events go straight to the menu's dispatchTouchEvent, bypassing the activity's window.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX + 60, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, fromX + 250, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, fromX + 250, y, 0));
		drain();
	}

	/** Taps the pick button and answers the gallery with the file. */
	public static void pick(Activity activity, File file) {
		activity.findViewById(R.id.pick_photo).performClick();
		// The shadow records the picker intent started by the click, so the intent can be checked
		// and answered.
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// receiveResult delivers RESULT_OK with the file URI to onActivityResult under the request
		// code the activity used.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		drain();
	}
}
