/*
 * Holds one static executor that the app's code and its tests share.
 */
package com.zentetor.mustache.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The app's one background executor: decoding, database, upload and face detection run on it, in the
 * order they are submitted.
 */
public class ThreadHelper {

	/**
	 * A single thread runs tasks one at a time in submission order. Tasks need no locking among
	 * themselves, but a slow one delays all later ones.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

	public static ScheduledExecutorService getScheduler() {
		return SCHEDULER;
	}
}
