/*
 * Keeps integer counters keyed by numeric string ids and stores them in a file under the app's
 * private directory named data. Callers load a SparseIntArray with loadFromFile, read and change
 * it through readCount and incrementIn, and write it back with saveToFile. SparseIntArray is not
 * Serializable, so saveToFile copies it into a HashMap for Java serialization. A file last
 * modified on a different calendar day is deleted on load, so counts start again each day. I/O and
 * deserialization failures are swallowed, and loading then yields an empty map.
 */
package com.bravonex.app.usage;

import android.content.Context;
import android.util.SparseIntArray;

import com.bravonex.baselib.common.TheApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class CounterStore {

	private static int defaultCapacity = 100;

	public static int readCount(SparseIntArray map, String key) {
		// The key must parse as an int. A key such as "12a" throws NumberFormatException here, and
		// the same holds in incrementIn.
		Integer count = map.get(Integer.valueOf(key));
		if (count == null) {
			return 0;
		}
		return count;
	}

	/**
	 * Changes the given map in place and returns the same instance. The first increment of "42"
	 * stores 1 and the next stores 2.
	 */
	public static SparseIntArray incrementIn(String key, SparseIntArray map) {
		int intKey = Integer.valueOf(key);
		Integer countObj = map.get(intKey);
		if (countObj == null) {
			map.put(intKey, 1);
		} else {
			map.put(intKey, countObj + 1);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public static void saveToFile(String fileName, SparseIntArray map) {
		if (map == null) {
			return;
		}
		// loadFromFile builds the same path, so both methods must be given the same file name to
		// see the same data.
		File file = new File(TheApplication.getAppContext().getDir("data", Context.MODE_PRIVATE), fileName);
		ObjectOutputStream os = null;
		HashMap<Integer, Integer> writeMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < map.size(); i++) {
			int key = map.keyAt(i);
			int value = map.get(key);
			writeMap.put(key, value);
		}
		try {
			// FileOutputStream truncates the old contents, so each save replaces the whole file.
			// Writing also refreshes the modification time that the daily check reads.
			os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(writeMap);
			os.flush();
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static SparseIntArray loadFromFile(String fileName) {
		File file = new File(TheApplication.getAppContext().getDir("data", Context.MODE_PRIVATE), fileName);
		// For a missing file, lastModified returns 0, which falls on a 1970 day. So a missing file
		// also takes this branch, and the delete does nothing.
		if (!isSameDay(file.lastModified(), System.currentTimeMillis())) {
			// reset
			file.delete();
			return new SparseIntArray(defaultCapacity);
		}
		ObjectInputStream ois = null;
		HashMap<Integer, Integer> map = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			map = (HashMap<Integer, Integer>) ois.readObject();
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} catch (ClassNotFoundException e) {
			// ignore
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// The map is null when opening, reading or casting failed. The caller then gets an empty
		// map, as if no counts had been saved.
		if (map == null) {
			return new SparseIntArray(defaultCapacity);
		} else {
			SparseIntArray sparseMap = new SparseIntArray(defaultCapacity);
			Set<Integer> keySet = map.keySet();
			for (Integer key : keySet) {
				sparseMap.put(key.intValue(), map.get(key).intValue());
			}
			return sparseMap;
		}
	}

	/**
	 * Compares year and day of year in the default time zone, so the same calendar day in different
	 * years counts as a different day.
	 */
	public static boolean isSameDay(long lastTime, long currentTime) {
		// One Calendar is reused, so the year must be read before the second setTimeInMillis. For
		// example, Dec 31 and the following Jan 1 differ in both fields.
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(lastTime);
		int day = mCal.get(GregorianCalendar.DAY_OF_YEAR);
		int year = mCal.get(GregorianCalendar.YEAR);

		mCal.setTimeInMillis(currentTime);
		int today = mCal.get(GregorianCalendar.DAY_OF_YEAR);

		return (day == today) && (year == mCal.get(GregorianCalendar.YEAR));
	}

}
