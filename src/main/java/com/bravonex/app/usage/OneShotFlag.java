/*
 * Lazily created singleton holding one flag, which markDone sets to true and nothing here resets.
 */
package com.bravonex.app.usage;

public class OneShotFlag {

	private static OneShotFlag instance;
	private boolean done;

	public static OneShotFlag getInstance() {
		if (instance == null) {
			instance = new OneShotFlag();
		}
		return instance;
	}

	public void markDone() {
		done = true;
	}

}
