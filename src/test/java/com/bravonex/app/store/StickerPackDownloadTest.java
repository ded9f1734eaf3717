package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerResponseParser;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Sticker packs from the store's list: a free pack downloads into the sticker folder and is listed; a paid one stays locked. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackDownloadTest {
    @Before
    public void setUp() {
        TheApplication.init(RuntimeEnvironment.getApplication());
        ProcessCheck.init(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static StickerResponseParser loadList() {
        StickerResponseParser[] list = new StickerResponseParser[1];
        StickerResourceManager.getInstance().requestStickers(1, false, StickerResponseParser.class,
                new ResourceListener<StickerResponseParser>() {
                    @Override
                    public void onSuccess(StickerResponseParser result) {
                        list[0] = result;
                    }

                    @Override
                    public void onError(int code, Exception e) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
        StandIn.await(() -> list[0] != null);
        return list[0];
    }

    private static StickerInfo pack(StickerResponseParser list, String name) {
        for (StickerInfo info : list.stickers) {
            if (name.equals(info.packageName)) {
                return info;
            }
        }
        throw new AssertionError(name);
    }

    /** The pack's detail page inside the preview dialog the pack opened. */
    private static StickerPreViewDialogFragment detail(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DetailPreviewDlgFragment dialog = (DetailPreviewDlgFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG);
        assertNotNull(dialog);
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page instanceof StickerPreViewDialogFragment) {
                return (StickerPreViewDialogFragment) page;
            }
        }
        throw new AssertionError("no detail page");
    }

    @Test
    public void aFreePackDownloadsUnpacksAndIsListed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StickerResponseParser list = loadList();
        assertEquals(3, list.stickers.size());
        assertEquals("Animals", list.tags.get(1).name);
        StickerInfo cats = pack(list, "cats");
        assertEquals(1, cats.archieveState);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cats.onDlgShow(activity);
        View page = detail(activity).getView();
        page.findViewById(R.id.download_btn).performClick();
        StandIn.await(activity::isFinishing);

        File dir = new File(StickerUtils.getStickerDir(cats));
        assertTrue(new File(dir, "cats01.png").isFile());
        assertEquals(2, StickerUtils.getArchiveState(cats.versionCode, dir.getPath() + "/", cats.archivesContent));
        assertTrue(StickerResourceManager.getInstance().getItems().contains(cats));
        assertEquals(cats, shadowOf(activity).getResultIntent().getParcelableExtra("extra_resource_info"));
    }

    @Test
    public void aPaidPackStaysLockedForAnUnpaidUser() {
        StickerInfo gold = pack(loadList(), "gold");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        gold.onDlgShow(activity);
        View page = detail(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.premium_area).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.download_text).getVisibility());

        page.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(StickerUtils.getStickerDir(gold)).exists());
        assertFalse(activity.isFinishing());
    }
}
