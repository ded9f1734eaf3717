/*
 * Checks that the launcher intent names SplashActivity and that starting from it ends on
 * MainPageActivity, whose shown texts are gathered depth-first and whose decor view is drawn into
 * an ARGB bitmap written as a PNG; native graphics mode makes that drawing produce real pixels.
 * The countdown's timing is then driven by hand: RxJava's computation scheduler is replaced by a
 * TestScheduler, io work runs at once on the trampoline, and later the main-thread scheduler is
 * held too. This shows when a stopped or resumed splash starts the main page. The handlers are
 * restored in a finally block so other tests get the default schedulers.
 */
package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/**
 * The start: the launcher's intent opens SplashActivity, whose countdown opens the main page with
 * the home cards. This is also the start command (README): it reports the screen that shows, its
 * visible texts and a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensTheSplashWhoseCountdownShowsTheMainPage() throws Exception {
        assertEquals(SplashActivity.class.getName(), AppStart.launcherIntent().getComponent().getClassName());
        Activity screen = AppStart.start(AppStart.launcherIntent()).get();

        List<String> texts = new ArrayList<>();
        View window = screen.getWindow().getDecorView();
        collectTexts(window, texts);
        // A relative path, so the file lands under the working directory's target folder, which
        // must exist for the stream to open.
        File png = new File("target/start-screen.png");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen " + screen.getClass().getName());
        System.out.println("start: texts " + texts);
        System.out.println("start: window " + png.getAbsolutePath());

        assertTrue(screen instanceof MainPageActivity);
        // The asserted strings are the home cards' shown texts as they stand.
        assertTrue(texts.contains("cvGrid") && texts.contains("cvEdit") && texts.contains("llPoster"));

        // Home during the countdown: nothing opens while away; back, one new countdown opens the main page once.
        TestScheduler timers = new TestScheduler();
        // Countdown timers now fire only on advanceTimeBy, and io work runs at once on the calling
        // thread.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppStart.launcherIntent()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // 300 ms into the countdown the splash is stopped, and a further second passes with no
            // start recorded; after restart and resume, one second starts exactly one activity, as
            // the second, null read shows.
            timers.advanceTimeBy(300, TimeUnit.MILLISECONDS);
            splash.pause().stop();
            timers.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
            splash.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            timers.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
            assertNull(shadowOf(splash.get()).getNextStartedActivity());

            // Home before onResume's hop to the main thread lands: the late hop starts no countdown.
            TestScheduler hops = new TestScheduler();
            // onResume's hop to the main thread is queued on this scheduler and runs only at
            // triggerActions, which happens after stop, so the 2 s advance must start nothing.
            RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> hops);
            ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, AppStart.launcherIntent()).setup();
            left.pause().stop();
            hops.triggerActions();
            timers.advanceTimeBy(2, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(left.get()).getNextStartedActivity());
        } finally {
            // Passing null restores the default schedulers.
            RxAndroidPlugins.setMainThreadSchedulerHandler(null);
            RxJavaPlugins.setComputationSchedulerHandler(null);
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole; buttons are TextViews, so their labels are gathered too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
