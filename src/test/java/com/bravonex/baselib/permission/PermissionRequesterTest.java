/*
 * Walks from the main page into the store, opens the party sticker pack's detail and taps its
 * download button, scripting each storage outcome through Robolectric's package manager and
 * activity shadows. A denial while the system may still ask shows the retry dialog. Once asking
 * again is refused, retry makes no new request and shows the settings dialog, whose button opens
 * the app details screen. Granting the permission there and coming back to the store makes the
 * pack's first image appear on disk.
 */
package com.bravonex.baselib.permission;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreBaseFragment;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Storage as the store asks for it in place before a free pack downloads (main page, store entry, a
 * pack's detail): the system prompt, the retry dialog after a denial, the settings dialog once asking
 * again is refused, and the download when the grant comes back from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of the dialog's standard message view, which exists only once the dialog is
     * shown.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void storeAsksForStorageAndDownloadsOnceGrantedFromTheSettings() {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.tvStore).performClick();
        Activity store = AppStart.start(shadowOf(main).getNextStartedActivity()).get();
        StoreStickerFragment stickers = null;
        // Runs pending main-thread work so the store's fragments are attached before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // If several sticker fragments are attached, the last one found is kept.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) store).getSupportFragmentManager().getFragments()) {
            stickers = f instanceof StoreStickerFragment ? (StoreStickerFragment) f : stickers;
        }
        StoreBaseFragment<?> page = stickers;
        // At least three packs must be loaded before the list is laid out.
        StandIn.await(() -> page.getAdapter().getItemCount() >= 3);
        RecyclerView list = page.getView().findViewById(R.id.store_recycler_view);
        // Measuring and laying out at 1080x1920 makes the RecyclerView create its visible rows;
        // without it getChildCount would be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StickerInfo party = null;
        // Only visible rows are searched; the loop stops at the first whose pack is named party
        // and taps its banner.
        for (int i = 0; i < list.getChildCount() && party == null; i++) {
            StickerInfo info = (StickerInfo) page.getAdapter().getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            if ("party".equals(info.packageName)) {
                party = info;
                list.getChildAt(i).findViewById(R.id.store_item_banner).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The pack's detail is a preview dialog in the page's child fragment manager, holding a
        // StickerPreViewDialogFragment that has the download button.
        DetailPreviewDlgFragment preview = (DetailPreviewDlgFragment) page.getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG);
        Fragment detail = preview.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StickerPreViewDialogFragment).findFirst().get();

        // the system prompt; denied while it may ask again, the retry dialog
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        detail.getView().findViewById(R.id.download_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(store).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The denial is fed back with the request code the shadow recorded, as the system would
        // deliver it.
        store.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.photo_tnih_golaid_erots_noissimrep), message(retry));

        // "don't ask again": retrying prompts no more and offers the settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last request is still the first one, so retrying after the refusal prompted nothing.
        assertEquals(asked, shadowOf(store).getLastRequestedPermission());
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.bravonex.baselib.R.string.photo_liated_golaid_erots_noissimrep),
                message(settings));
        // Emptying the queue of activities started for a result makes the next read return only
        // what the settings dialog starts.
        while (shadowOf(store).getNextStartedActivityForResult() != null) {
            // the system prompt's screen, started before
        }
        // The dialog's negative button is the one that opens the app's settings.
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());

        // granted there: back in the store, the pack downloads
        File pack = new File(StickerUtils.getStickerDir(party), "party01.png");
        assertFalse(pack.isFile());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The settings screen returns RESULT_CANCELED with no data, yet the pack still downloads,
        // so the store acts on the permission now held rather than on the result.
        shadowOf(store).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        StandIn.await(pack::isFile);
    }
}
