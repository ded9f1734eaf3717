/*
 * Runs under Robolectric and checks three things about saving: the default folder's path and
 * existence, the image type handed on when a collage has no background, and how the editor
 * recovers from a failed save. The save tests drive the editor through helpers of other job tests,
 * so they rely on the state those helpers set up. The last test sets the save folder twice, first
 * to a path that cannot be made and then to the cache folder, so that its second save can succeed.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Where a saved collage goes: the app's folder on external storage unless the user chose one. */
@RunWith(RobolectricTestRunner.class)
public class SavePathTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultFolderIsCreatedUnderExternalStorage() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The isDirectory check below shows that asking for the path also leaves the folder in
        // place.
        String path = SavePath.getSavePath(context);
        assertEquals(root + "/" + context.getString(R.string.photo_eman_ppa), path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void aCollageWithoutBackgroundIsSavedAndHandedOnAsPng() throws Exception {
        EditorActivity editor = BackgroundJobsTest.openBackgroundTool();
        BackgroundJobsTest.clickItem(editor, 0); // none
        assertEquals("image/png", ShareInfo.fromIntent(ResultPageJobsTest.save(editor)).getMimeType());
    }

    @Test
    public void afterASaveThatFailsTheEditorsToolsOpen() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        File file = new File(context.getCacheDir(), "file");
        assertTrue(file.createNewFile());
        // A plain file sits where the parent folder would be, so no directory can be created under
        // it.
        SavePath.setSavePath(context, new File(file, "mine").getAbsolutePath()); // a folder that cannot be made
        ShadowLooper.idleMainLooper();
        // A failed save yields null here, and the border tool opening afterwards shows the editor
        // was left usable.
        assertNull(ResultPageJobsTest.save(editor));
        EditorJobsTest.tool(editor, "border").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findViewById(R.id.outer_seek_bar));

        // a save at 3:1 from a 2048-wide first photo that runs out of memory steps down to the next size
        SavePath.setSavePath(context, context.getCacheDir().getAbsolutePath()); // a folder that can be written
        // The first photo is overwritten with a 2048 by 1 PNG, so the source width is known.
        try (FileOutputStream out = new FileOutputStream(ReflectionHelpers.<ImageParams[]>getField(editor, "images")[0].path)) {
            Bitmap.createBitmap(2048, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(18).performClick(); // 3:1
        GridJobsTest.waitForCanvas(editor);
        ResultPageJobsTest.save(editor);
        BaseSaveActivity task = ReflectionHelpers.getField(editor, "saveTask");
        String first = task.getOutputPath();
        // The memory failure is passed straight to the task, and a retry writes to a new output
        // path, which the wait below watches for.
        task.handleSaveError(new OutOfMemoryError());
        StandIn.await(() -> !first.equals(task.getOutputPath())); // retried at the next size down, not error 146
        assertEquals(2048, BitmapFactory.decodeFile(task.getOutputPath()).getHeight()); // 3:1 pins the height
    }
}
