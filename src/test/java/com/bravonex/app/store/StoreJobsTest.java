package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.StoreBaseFragment;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store from the main page's store entry: its pages list the packs of the app server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    static StoreActivity openStore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.tvStore).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        return (StoreActivity) AppStart.start(store).get();
    }

    static StoreBaseFragment<?> page(StoreActivity store, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : store.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (StoreBaseFragment<?>) f;
            }
        }
        throw new AssertionError(type.getName());
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void theStoreListsStickerPacks() {
        StoreActivity store = openStore();
        StoreBaseFragment<?> stickers = page(store, StoreStickerFragment.class);
        StandIn.await(() -> stickers.getAdapter().getItemCount() >= 3);
    }
}
