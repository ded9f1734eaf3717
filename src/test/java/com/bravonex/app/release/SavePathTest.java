package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Where a saved collage goes: the app's folder on external storage unless the user chose one. */
@RunWith(RobolectricTestRunner.class)
public class SavePathTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultFolderIsCreatedUnderExternalStorageAndAChosenOneWins() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = SavePath.getSavePath(context);
        assertEquals(root + "/" + context.getString(R.string.photo_eman_ppa), path);
        assertTrue(new File(path).isDirectory());
        assertEquals(root + "/.hdtest", SavePath.getHdTestPath(context));

        String chosen = new File(context.getCacheDir(), "mine").getAbsolutePath();
        SavePath.setSavePath(context, chosen);
        ShadowLooper.idleMainLooper();
        assertEquals(chosen, SavePath.getSavePath(context));
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen + "/.hdtest", SavePath.getHdTestPath(context));
    }

    @Test
    public void aCollageWithoutBackgroundIsSavedAndHandedOnAsPng() throws Exception {
        EditorActivity editor = BackgroundJobsTest.openBackgroundTool();
        BackgroundJobsTest.clickItem(editor, 0); // none
        assertEquals("image/png", ShareInfo.fromIntent(ResultPageJobsTest.save(editor)).getSizeText());
    }

    @Test
    public void afterASaveThatFailsTheEditorsToolsOpen() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        File file = new File(context.getCacheDir(), "file");
        assertTrue(file.createNewFile());
        SavePath.setSavePath(context, new File(file, "mine").getAbsolutePath()); // a folder that cannot be made
        ShadowLooper.idleMainLooper();
        assertNull(ResultPageJobsTest.save(editor));
        EditorJobsTest.tool(editor, "border").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findViewById(R.id.outer_seek_bar));
    }
}
