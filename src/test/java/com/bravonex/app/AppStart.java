package com.bravonex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/**
 * Starts the app as Android's launcher does, for the tests: the manifest's launcher activity with
 * its MAIN/LAUNCHER intent, then each screen it hands on to, with its timers run (Rx timers and the
 * main looper's delayed messages, up to ten seconds a screen), until a screen stays. Rx io work runs
 * in place while a screen starts.
 */
public final class AppStart {
    private AppStart() {
    }

    /** The intent Android's launcher sends: MAIN/LAUNCHER at the manifest's launcher activity. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the app from its launcher and returns the main page it shows. */
    public static MainPageActivity mainPage() {
        return (MainPageActivity) start(launcherIntent()).get();
    }

    /**
     * Starts the screen of the intent and follows the screens it hands on to (a screen that starts
     * another and finishes); returns the controller of the screen that stays.
     */
    public static ActivityController<? extends Activity> start(Intent intent) {
        // Under native graphics, Robolectric's runtime aborts the JVM when its JNI class table is first
        // set up on a worker thread (the app draws on its own threads): a buffer copy sets it up here.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        TestScheduler timers = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            ActivityController<? extends Activity> screen = build(intent).setup();
            while (true) {
                Intent next = runTimers(screen.get(), timers);
                if (next == null || !screen.get().isFinishing()) {
                    return screen;
                }
                shadowOf(screen.get()).getNextStartedActivity();
                screen.pause().stop().destroy();
                screen = build(next).setup();
            }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    /**
     * Runs the screen's timers second by second until it starts another screen; returns its intent,
     * left for the caller to read.
     */
    private static Intent runTimers(Activity activity, TestScheduler timers) {
        for (int second = 0; second <= 10; second++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            timers.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not in the build: " + intent.getComponent(), e);
        }
    }
}
