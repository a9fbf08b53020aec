package com.zentetor.mustache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentetor.mustache.util.ThreadHelper;

import java.time.Duration;

/**
 * Lets the app's background executor and the main looper run until both are quiet.
 */
public final class Jobs {

	private Jobs() {
	}

	public static void drain() {
		for (int i = 0; i < 8; i++) {
			try {
				ThreadHelper.getScheduler().submit(new Runnable() {
					public void run() {
					}
				}).get();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets time pass on the main looper, for the app's delayed posts, and drains again. */
	public static void after(long millis) {
		drain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		drain();
	}
}
