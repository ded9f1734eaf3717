package com.bravonex.baselib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.baselib.R;
import com.bravonex.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The download dialog: fetches an archive, unpacks it and hands the folder back; a failure offers a retry. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadDialogTest {
    private String downloaded;

    private FileDownloadDialog show(AppCompatActivity activity, String path, File dir) {
        FileDownloadDialog dialog = FileDownloadDialog.newInstance(AppServer.url() + path,
                new File(dir, "pack.zip").getPath(), new File(dir, "pack").getPath(), true,
                new FileDownloadDialog.DownloadListener() {
                    @Override
                    public void onDownloaded(String parentPath) {
                        downloaded = parentPath;
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "download");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Runs the main looper until the download thread's message has been handled. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsUnpacksAndHandsTheFolderBack() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File dir = Files.createTempDirectory("dl").toFile();
        FileDownloadDialog dialog = show(activity, "/files/base/pack.zip", dir);
        await(() -> downloaded != null);

        assertEquals(new File(dir, "pack").getPath(), downloaded);
        assertTrue(new File(dir, "pack/pack.txt").isFile());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aMissingFileShowsTheFailedTitleAndTheRetry() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File dir = Files.createTempDirectory("dl").toFile();
        FileDownloadDialog dialog = show(activity, "/files/base/missing.zip", dir);
        View retry = dialog.getDialog().findViewById(R.id.download_refresh);
        await(() -> retry.getVisibility() == View.VISIBLE);

        assertTrue(retry.isShown());
        assertEquals(activity.getString(R.string.photo_deliaf_daolnwod_esab),
                shadowOf(dialog.getDialog()).getTitle().toString());
        assertNull(downloaded);
    }
}
