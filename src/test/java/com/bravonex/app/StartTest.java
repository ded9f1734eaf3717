package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
        assertTrue(texts.contains("cvGrid") && texts.contains("cvEdit") && texts.contains("llPoster"));
    }

    private static void collectTexts(View view, List<String> texts) {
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
