package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The grid jobs in the editor: a grid collage, its layouts and edges, and the canvas ratio. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {
    private Application app;

    @Before
    public void startTheApp() {
        app = RuntimeEnvironment.getApplication();
        TheApplication.init(app); // as the app's start does
        ProcessCheck.init(app.getPackageName());
        LayoutResourcesViewModel.instance.loadLayouts(app);
    }

    /** Picks count photos for the grid mode, as the picker does, and opens the editor on them. */
    private EditorActivity openEditor(int count) throws IOException {
        ImageParams[] picks = new ImageParams[count];
        for (int i = 0; i < count; i++) {
            File photo = new File(app.getCacheDir(), "pick" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(300 + 100 * i, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picks[i] = new ImageParams(photo.getPath());
        }
        EditorConfig.editMode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(picks);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        waitForCanvas(editor);
        return editor;
    }

    /** Lets the loader's worker decode the photos and the editor put them on the canvas. */
    private static void waitForCanvas(EditorActivity editor) {
        for (int i = 0; i < 200 && editor.isProcessing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isProcessing());
    }

    private static View cell(EditorActivity editor, int id) {
        View cell = editor.findViewById(R.id.editor_canvas).findViewById(id);
        assertNotNull("cell " + id, cell);
        return cell;
    }

    @Test
    public void threePhotosFillTheCellsOfTheirLayoutAndAnotherLayoutLaysThemOutAgain() throws IOException {
        EditorActivity editor = openEditor(3);
        int width = editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        // the first layout for three: two cells above, one below across the canvas
        assertTrue(cell(editor, 1) instanceof MaskedImageView);
        assertEquals(width / 2, cell(editor, 1).getLayoutParams().width, 1);
        assertEquals(width, cell(editor, 3).getLayoutParams().width, 1);

        // the layout tool's pick: three columns
        editor.bgController.applyLayout("grid_3_2", false);
        editor.notifyPhotoChanged();
        waitForCanvas(editor);
        for (int id = 1; id <= 3; id++) {
            assertEquals(width / 3f, cell(editor, id).getLayoutParams().width, width * 0.02f);
        }
        assertEquals("grid_3_2", ImageContainer.getInstance().getLayoutPackageIndex());
    }

    @Test
    public void draggingTheSharedEdgeMovesBothCellsAndStopsShortOfTheBorder() throws IOException {
        EditorActivity editor = openEditor(2);
        ShapePath left = editor.getItems().get(0).template;
        ShapePath right = editor.getItems().get(1).template;
        EdgeSnapper handle = new EdgeSnapper(editor, editor, 1);
        handle.setPoints(new PointF(50f, 0f), new PointF(50f, 100f));
        handle.setMetrics(400, 400, 0, 0);
        handle.setPosition(200f, 200f, true);

        assertFalse(handle.updateSnap(242f, 200f, true)); // 10% of the canvas to the right
        assertEquals(60f, left.maxX, 0.01f);
        assertEquals(60f, right.minX, 0.01f);
        assertEquals(40f, right.maxX, 0.01f);

        handle.setPoints(new PointF(60f, 0f), new PointF(60f, 100f));
        handle.setPosition(240f, 200f, true);
        assertTrue(handle.updateSnap(22f, 200f, true)); // within the snap distance of the left border
        assertEquals(60f, left.maxX, 0.01f);
    }

    @Test
    public void theRatioToolGivesTheCanvasThePickedAspect() throws IOException {
        EditorActivity editor = openEditor(2);
        editor.openTool("ratio");
        ViewGroup ratios = editor.findViewById(R.id.ratio_list);
        ratios.findViewWithTag(4).performClick(); // 4:5
        waitForCanvas(editor);

        ViewGroup.LayoutParams canvas = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        assertEquals(4f / 5f, canvas.width / (float) canvas.height, 0.01f);
        assertEquals(4, ImageContainer.getInstance().getProportion());
        assertEquals(canvas.width / 2, cell(editor, 1).getLayoutParams().width, 1);
    }
}
