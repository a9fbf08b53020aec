/*
 * Runs the app as the phone would see it on launch and saves a picture of its first screen. The
 * servers are started before the activity is built, so the settings already point at them when it
 * starts; the decor view is then drawn into an ARGB_8888 bitmap of its own size and written out as
 * a PNG.
 */
package com.zentetor.mustache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (mvn test leaves it out): does the phone's part. It starts the S3 server
 * and the face detection stand-in on this machine, points the app's settings at them, starts
 * MustacheActivity inside MustacheApplication, and saves a picture of the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.startServers(RuntimeEnvironment.getApplication());

		MustacheActivity activity = Robolectric.buildActivity(MustacheActivity.class).setup().get();
		Phone.drain();

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect on the file.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The home screen is in " + file.getAbsolutePath());

		Phone.stopServers();
	}
}
