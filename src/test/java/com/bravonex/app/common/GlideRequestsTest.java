package com.bravonex.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide, set up by the app's module, hands out the app's request types, and their options chain. */
@RunWith(RobolectricTestRunner.class)
public class GlideRequestsTest {

    @Test
    public void requestsAreTheAppsTypesAndKeepTheirOptions() {
        CustomRequestManager manager = (CustomRequestManager) Glide.with(RuntimeEnvironment.getApplication());
        RequestBuilder<?> request = manager.asBitmap().centerCrop().override(40, 30)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).load("file:///x.png");

        assertTrue(request instanceof CustomRequestBuilder);
        assertEquals(40, request.getOverrideWidth());
        assertEquals(30, request.getOverrideHeight());
        assertEquals(DiskCacheStrategy.NONE, request.getDiskCacheStrategy());
        assertTrue(request.isTransformationSet() && !request.isMemoryCacheable());
        CustomRequestBuilder<?> copy = ((CustomRequestBuilder<?>) request).clone();
        assertEquals(40, copy.getOverrideWidth());
    }
}
