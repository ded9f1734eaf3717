package com.bravonex.app.usage;

import android.util.SparseIntArray;

import com.bravonex.app.common.util.BackgroundHandlerThread;
import com.bravonex.baselib.prefs.AppPrefs;

/**
 * Per-day click counts for backgrounds, kept in memory and written to the "bg_count_map" file; the
 * file is dropped when it was last modified on another day.
 */
public class BgCountCache extends CounterStore {

	public static int capacity = 10 * 1000;
	private static SparseIntArray counts;
	private static String countFileName = "bg_count_map";
	private static int pendingValue = -1;

	/**
	 * bgId must parse as an int, since keys are stored as int; a non-numeric id throws
	 * NumberFormatException.
	 */
	public static int getCount(String bgId) {
		if (counts == null) {
			counts = loadFromFile(countFileName);
		}
		return readCount(counts, bgId);
	}

	public static void increment(String bgId) {
		if (counts == null) {
			counts = loadFromFile(countFileName);
		}
		counts = incrementIn(bgId, counts);
	}

	/**
	 * Saving runs on the background thread and writes a copy of counts taken when flush is called;
	 * if nothing was loaded yet, saveToFile returns without writing.
	 */
	public static void flush() {
		final SparseIntArray snapshot = counts == null ? null : counts.clone();
		BackgroundHandlerThread.post(new Runnable() {

			@Override
			public void run() {
				saveToFile(countFileName, snapshot);
			}

		});
	}

	public static void setPending(int value) {
		pendingValue = value;
	}

	public static void setEnabled(boolean enabled) {
		AppPrefs.getInstance().setClickedPromotionBackground(enabled);
	}

}
