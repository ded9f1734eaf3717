/*
 * Posts runnables to a Handler bound to the looper of the thread that created the queue, and
 * tracks each pending one in a doubly linked list that ends at a sentinel head node. post wraps
 * the runnable in a node inserted just before head, and the node's CleanupRunnable is what
 * actually gets posted. When it runs, it unlinks its node and then runs the runnable. The list and
 * every node share one ReentrantLock, and the posted task reaches both runnable and node only
 * through weak references.
 */
package com.bravonex.baselib.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RunnableQueue {
    static class RunnableNode {
        RunnableNode prev;
        RunnableNode next;
        /**
         * The node holds the runnable strongly while CleanupRunnable holds it weakly, so the list
         * is what keeps a pending runnable reachable.
         */
        final Runnable runnable;
        Lock lock;
        final CleanupRunnable task;

        public RunnableNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            this.task = new CleanupRunnable(new WeakReference<Runnable>(runnable), new WeakReference<RunnableNode>(this));
        }

        /**
         * Joins the neighbours to each other, then clears this node's own links so a second unlink
         * changes nothing; returns the node's task.
         */
        public CleanupRunnable unlink() {
            lock.lock();
            try {
                if(next != null)
                    next.prev = prev;
                if(prev != null)
                    prev.next = next;
                next = null;
                prev = null;
            } finally {
                lock.unlock();
            }
            return task;
        }

        /**
         * Inserts node directly before this one. Called on head, posting A then B gives A <-> B
         * <-> head, so the list keeps insertion order.
         */
        public void insert(RunnableNode node) {
            lock.lock();
            try {
                if(prev != null) {
                    prev.next = node;
                }
                node.prev = prev;
                prev = node;
                node.next = this;
            } finally {
                lock.unlock();
            }
        }
    }

    static class CleanupRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<RunnableNode> nodeRef;

        CleanupRunnable(WeakReference<Runnable> runnableRef, WeakReference<RunnableNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }


        @Override
        public void run() {
            Runnable runnable = runnableRef.get();
            RunnableNode node = nodeRef.get();
            // Unlinking first drops the list's strong reference; the local variable keeps the
            // runnable alive for the run that follows.
            if(node != null) {
                node.unlink();
            }
            if(runnable != null) {
                runnable.run();
            }
        }
    }

    private Lock lock = new ReentrantLock();
    final RunnableNode head = new RunnableNode(lock, null);
    private final Handler.Callback callback = null;
    private final CallbackHandler handler = new CallbackHandler();

    public final boolean post(Runnable runnable) {
        CleanupRunnable task = wrap(runnable);
        boolean posted = handler.post(task);
        // Handler.post returns false when its looper is exiting; the node is then unlinked so it
        // does not stay in the list.
        if (!posted) {
            RunnableNode node = task.nodeRef.get();
            if (node != null) {
                node.unlink();
            }
        }
        return posted;
    }

    private CleanupRunnable wrap(Runnable runnable) {
        // Null is rejected before any node is created or linked.
        if (runnable == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        RunnableNode node = new RunnableNode(lock,runnable);
        head.insert(node);
        return node.task;
    }

    /**
     * Posted runnables run directly and never pass through handleMessage.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<Callback> callbackRef = null;

        CallbackHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            if (callbackRef == null) return;
            Callback callback = callbackRef.get();
            if (callback == null) return;
            callback.handleMessage(message);
        }
    }
}
