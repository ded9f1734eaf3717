/*
 * Holds a lazily created singleton with an ordered list of dialog nodes. Each node pairs an id
 * with a DialogCondition, and the result of isReady is recorded as whether that dialog was shown.
 * The show methods walk the list and stop at the first node that returns true. A
 * WindowManager.BadTokenException raised while showing is sent to CrashReporter instead of being
 * thrown. release empties the lists and drops the singleton, so later callers must go through
 * getInstance again rather than keep the old reference.
 */
package com.bravonex.app.usage;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.WindowManager;

import com.bravonex.baselib.config.CrashReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogQueue {

	private static DialogQueue instance;

	private boolean dialogShown = false;
	private static int clickCount;
	private static int interval;

	private boolean paused = false;

	private SparseIntArray keyCounts;
	private List<DialogNode> nodes;

	public static DialogQueue getInstance() {
		if (instance == null) {
			instance = new DialogQueue();
		}
		return instance;
	}

	public DialogQueue() {
		keyCounts = new SparseIntArray(100);
		nodes = new ArrayList<DialogNode>(100);
	}

	public void resume() {
		showPending();
	}

	/**
	 * Tries nodes in registration order. It stops early if the activity is finishing, but a
	 * cleared reference, where the activity is null, does not stop the walk.
	 */
	public void showQueued(WeakReference<Activity> activityRef) {
        DialogNode node = null;
        try {
            int len = nodes.size();
            for (int i = 0; i < len; i++) {
                Activity activity = activityRef.get();
                if (activity != null && activity.isFinishing()) {
                    return;
                }

                node = nodes.get(i);
                // Holds the result of the last node tried, so it stays false after a walk in which
                // no node was ready.
                dialogShown = node.condition.isReady();
                if (dialogShown) {
                    return;
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // node is the one whose condition threw. It is null only if the exception came before
            // the first node was fetched.
            if (node != null) {
                CrashReporter.reportException(new Throwable("WindowManager.BadTokenException node = " + node.nodeId + ", error = " + e.getMessage()));
            } else {
                CrashReporter.reportException(new Throwable("WindowManager.BadTokenException error = " + e.getMessage()));
            }
        }
	}

	/**
	 * Only nodes with this id are tried, and addNode keeps at most one per id. A successful show
	 * sets clickCount to 0, so showPending stops retrying it.
	 */
	public void showById(int id) {
		if (paused) {
			return;
		}
        DialogNode node = null;
        try {
            int len = nodes.size();
            for (int i = 0; i < len; i++) {
                node = nodes.get(i);
                if (node.nodeId == id) {
                    dialogShown = node.condition.isReady();
                    if (dialogShown) {
                        clickCount = 0;
                        return;
                    }
                }
            }
        } catch (WindowManager.BadTokenException e) {
            if (node != null) {
                CrashReporter.reportException(new Throwable("WindowManager.BadTokenException node = " + node.nodeId + ", error = " + e.getMessage()));
            } else {
                CrashReporter.reportException(new Throwable("WindowManager.BadTokenException error = " + e.getMessage()));
            }
        }
	}

	/**
	 * Registers the dialog of a node id, tried in registration order; a second registration of the
	 * same id replaces the first.
	 */
	public void addNode(int id, DialogCondition condition) {
		// The loop walks backward so that removing an element does not shift the next one past the
		// index.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (nodes.get(i).nodeId == id) {
				nodes.remove(i);
			}
		}
		DialogNode node = new DialogNode();
		node.nodeId = id;
		node.condition = condition;
		nodes.add(node);
	}

	public int getClickCount() {
		return clickCount;
	}

	/**
	 * clickCount is used as the node id to show, and zero means nothing is pending.
	 */
	public void showPending() {
		if (paused) {
			return;
		}
		if (clickCount != 0) {
			showById(clickCount);
		}
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void release() {
		keyCounts.clear();
		keyCounts = null;
		nodes.clear();
		nodes = null;
		instance = null;
	}

	public interface DialogCondition {
		/** Implement code to decide whether the dialog is ready to be shown. */
		public boolean isReady();
	}

	private static class DialogNode {
		private int nodeId;
		private DialogCondition condition;
	}

}
