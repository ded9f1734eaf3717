package com.bravonex.app.cloud.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ResultPageJobsTest {

    /** The editor's save opens the result page, which shows the saved collage; back closes it. */
    @Test
    public void savedCollageShowsOnTheResultPage() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        editor.findViewById(R.id.editor_save).performClick();
        StandIn.await(() -> !editor.isProcessing());
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(ResultPageActivity.class.getName(), intent.getComponent().getClassName());

        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.result_preview)).getDrawable()).getBitmap();
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(intent).getPath());
        assertEquals(saved.getWidth(), shown.getWidth());
        assertEquals(saved.getHeight(), shown.getHeight());

        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        // a try-again result of the page goes on from the editor to the main page
        shadowOf(editor).receiveResult(intent, 34833, new Intent(editor, MainPageActivity.class).putExtra("try_again_fun", (byte) 4));
        assertEquals(4, shadowOf(editor).getNextStartedActivity().getByteExtra("try_again_fun", (byte) 0));
        assertTrue(editor.isFinishing());
    }

    /** Opened with a picker as its entry, the page closes with the try-again extras the main page reads. */
    @Test
    public void backFromAPickerEntryReturnsTheTryAgainExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultPageActivity.class)
                .putExtra("share_info", new ShareInfo("/none.jpg", 0))
                .putExtra("entry", PhotoSelectorActivity.class.getSimpleName());
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, intent).setup().get();
        page.onBackPressed();
        assertEquals(34816, shadowOf(page).getResultCode());
        assertEquals(EditStatsReport.getCachedPageType(), shadowOf(page).getResultIntent().getByteExtra("try_again_fun", (byte) -1));
        assertTrue(shadowOf(page).getResultIntent().hasExtra("try_again_filter"));
        assertTrue(page.isFinishing());
    }
}
