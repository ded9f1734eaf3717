/*
 * Builds the store list URL template, with four %s placeholders for country, locale, app version
 * and Android version.
 */
package com.bravonex.app.resources;

import com.bravonex.baselib.util.ApiEndpointsKt;

public class StoreUrls {
    /**
     * Computed once when the class is initialized, so later calls reuse the same base URL and test
     * parameter.
     */
    public final static String STORE_URL = buildStoreUrl();

    private static String buildStoreUrl() {
        return ApiEndpointsKt.getWebUrl() + "/v1/material/store?country=%s&" +
                "locale=%s&version=%s&platform=android&platform_version=%s" + ApiEndpointsKt.getTestQueryParam();
    }
}
