/*
 * Provides one shared background thread that runs posted Runnables in order on its own Looper. The
 * first post or cancel call starts the thread and creates its Handler. Both methods are
 * synchronized with that setup, so callers on any thread share the same Handler.
 */
package com.bravonex.baselib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.bravonex.baselib.config.SingletonHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public class CommonAsyncThread extends HandlerThread {

  private static SingletonHolder<CommonAsyncThread> instance = new SingletonHolder<CommonAsyncThread>() {
    @Override
    protected CommonAsyncThread create() {
      return new CommonAsyncThread();
    }
  };

  public static CommonAsyncThread getInstance() {
    return instance.get();
  }

  private Handler handler;

  private AtomicBoolean started = new AtomicBoolean(false);

  public CommonAsyncThread() {
    super("CommonAsyncThread", Process.THREAD_PRIORITY_DEFAULT);
  }

  /**
   * Starts the thread at most once and then builds the Handler; getLooper waits until the started
   * thread has prepared its Looper. Any Throwable from start, such as the one a second start
   * raises, is ignored.
   */
  private synchronized void ensureStarted() {
    if (handler != null)
      return;
    try {
      if (!started.get()) {
        start();
        started.set(true);
      }
    } catch (Throwable ignore) {
    }
    handler = new Handler(getLooper());
  }

  public synchronized void post(Runnable r) {
    ensureStarted();
    handler.post(r);
  }

  public synchronized void cancel(Runnable r) {
    ensureStarted();
    handler.removeCallbacks(r);
  }
}
