/*
 * Daily sticker usage counts keyed by numeric id. They are loaded lazily from sticker_count_map on
 * the first getCount or increment and kept in a static map. flush posts a copy to the background
 * thread, so later increments don't change what is written. setEnabled only writes a preference
 * flag.
 */
package com.bravonex.app.usage;

import android.util.SparseIntArray;

import com.bravonex.app.common.util.BackgroundHandlerThread;
import com.bravonex.baselib.prefs.AppPrefs;

public class StickerCountCache extends CounterStore {

	private static SparseIntArray counts;
	private static String countFileName = "sticker_count_map";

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

	public static void flush() {
		final SparseIntArray snapshot = counts == null ? null : counts.clone();
		BackgroundHandlerThread.post(new Runnable() {

			@Override
			public void run() {
				saveToFile(countFileName, snapshot);
			}

		});
	}

	public static void setEnabled(boolean enabled) {
		AppPrefs.getInstance().setClickedPromotionSticker(enabled);
	}

}
