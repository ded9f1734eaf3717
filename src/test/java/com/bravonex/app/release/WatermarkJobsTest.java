package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.watermark.ui.FragmentWatermark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's watermark tool, from the app's start through the picker into the editor. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkJobsTest {

    static RecyclerView grid(FragmentWatermark tool) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = tool.getView().findViewById(R.id.watermarks);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void unpaidUserIsAskedToUpgradeForALockedName() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        editor.findViewById(R.id.editor_menu).findViewWithTag("watermark").performClick();
        FragmentWatermark tool = (FragmentWatermark) editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG);
        assertNotNull(tool);
        assertEquals("the social handles show first", 11, grid(tool).getAdapter().getItemCount());

        tool.getView().findViewById(R.id.wmName).performClick();
        RecyclerView names = grid(tool);
        assertEquals(10, names.getAdapter().getItemCount());
        names.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean asked = false;
        for (Fragment f : tool.getChildFragmentManager().getFragments()) {
            asked |= f.getTag() != null && (f.getTag().equals("PremiumDlgFragment") || f.getTag().equals("GoToPGPlay"));
        }
        assertTrue("name 2002 is beyond the free names", asked);
    }

    @Test
    public void aFreeNameIsTypedAddedToThePhotoAndKeptInItsSlot() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        editor.findViewById(R.id.editor_menu).findViewWithTag("watermark").performClick();
        FragmentWatermark tool = (FragmentWatermark) editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG);
        tool.getView().findViewById(R.id.wmName).performClick();
        grid(tool).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        ((TextView) box.findViewById(R.id.edit_text)).setText("Ann");
        box.findViewById(R.id.btn_confirm).performClick();
        for (int i = 0; i < 100 && editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE));
        TextView slot = grid(tool).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wmText);
        assertTrue(slot.getText().toString().startsWith("Ann"));
    }
}
