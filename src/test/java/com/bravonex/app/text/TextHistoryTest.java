/*
 * Checks that TextTemplateViewModel's recent-text store keeps only the twenty newest typed texts,
 * newest first, each returned with the layer style saved with it. The test writes 41 texts through
 * the suspend setter, blocking on each call, then reads the list once and checks its size, order
 * and the newest entry's colour.
 */
package com.bravonex.app.text;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.bravonex.app.release.model2.TextLayerParams;
import com.bravonex.app.release.model3.TextStoreItem;
import com.bravonex.app.release.text.TextTemplateViewModel;
import com.bravonex.baselib.common.TheApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/** Typed texts kept in the Room table text_history_model and offered again. */
@RunWith(RobolectricTestRunner.class)
public class TextHistoryTest {

    @Test
    public void typedTextsAreKeptInTwentySlotsAndOfferedAgainWithTheirStyle() throws Exception {
        TheApplication.init(RuntimeEnvironment.getApplication());
        TextTemplateViewModel model = TextTemplateViewModel.INSTANCE;
        // Waits for the database to open (other tests may have kept texts in it already).
        recent(model);
        // 41 writes are more than twice the twenty slots, so at least 21 texts must be dropped.
        for (int i = 0; i < 41; i++) {
            TextLayerParams attrib = new TextLayerParams();
            // Only the last text is red, so the first item's colour shows that its own style came
            // back with it.
            attrib.setTextForegroundColor(i == 40 ? Color.RED : Color.WHITE);
            String text = "text " + i;
            // runBlocking on the unconfined dispatcher runs the suspend call on the test thread
            // and returns once it ends, so the writes land one after another.
            BuildersKt.runBlocking(Dispatchers.getUnconfined(),
                    (scope, cont) -> model.setRecentTextItem(text, attrib, cont));
            Thread.sleep(3);
        }
        List<TextStoreItem> items = recent(model);
        assertEquals(20, items.size());
        assertEquals("text 40", items.get(0).getText());
        assertEquals(Color.RED, items.get(0).getAttrib().getTextForegroundColor());
        // The oldest texts gave their slots to the newest ones.
        assertEquals("text 21", items.get(19).getText());
    }

    private static ArrayList<TextStoreItem> recent(TextTemplateViewModel model) throws Exception {
        return BuildersKt.runBlocking(Dispatchers.getUnconfined(), (scope, cont) -> model.getRecentTextItems(cont));
    }
}
