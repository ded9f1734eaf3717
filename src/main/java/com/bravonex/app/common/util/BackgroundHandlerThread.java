/*
 * Runs one shared worker thread with its own looper, created on first use, and hands out a Handler
 * bound to it so callers can queue work off their own thread. Each public method takes the class
 * lock and calls ensureHandler first.
 */
package com.bravonex.app.common.util;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandlerThread extends HandlerThread {
	private static BackgroundHandlerThread sThread;
	private static Handler sHandler;

	public BackgroundHandlerThread() {
		super("BackgroundThread");
	}

	/**
	 * Has no lock of its own; callers must hold the class lock so the null check and the creation
	 * happen only once.
	 */
	private static void ensureHandler() {
		if (sThread == null) {
			sThread = new BackgroundHandlerThread();
			sThread.start();
			sHandler = new Handler(sThread.getLooper());
		}
	}

	public static Handler getHandler() {
		synchronized (BackgroundHandlerThread.class) {
			ensureHandler();
			return sHandler;
		}
	}

	public static void post(Runnable r) {
		synchronized (BackgroundHandlerThread.class) {
			ensureHandler();
			sHandler.post(r);
		}
	}

	public static void setPriority(final boolean backgroundPriority) {
		synchronized (BackgroundHandlerThread.class) {
			ensureHandler();
			if (backgroundPriority) {
				sHandler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						// Runs on the worker thread, so setThreadPriority without a thread id
						// changes that thread; it is queued at the front so it takes effect before
						// tasks already waiting.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
				});
			} else {
				sHandler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
					}
				});
			}
		}
	}
}
