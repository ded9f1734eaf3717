package com.bravonex.cloudlib;

import android.app.Activity;

import com.bravonex.app.iab.BillingClient;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.client.IabHelper;
import com.bravonex.baselib.util.ApiEndpointsKt;

import java.util.List;

/**
 * What the template library asks of the app (a missing class: written from its callers,
 * TemplateLoadTask): where the template lists are served and how the products of paid templates
 * are queried from Play billing.
 */
public class CloudLibConfig {
    public static Delegate delegate = new Delegate();

    public static class Delegate {
        private final BillingHelper billingHelper = new BillingHelper();

        /** The list of template packs and their tags; placeholders: new flag, locale, country, version, OS release. */
        public String getTemplateListUrl() {
            return ApiEndpointsKt.getApiUrl() + "/v1/poster?ml=%d&locale=%s&country=%s&version=%s"
                    + "&platform=android&platform_version=%s" + ApiEndpointsKt.getTestQueryParam();
        }

        /** One page of a template category; placeholders: category id, page index, page size. */
        public String getTemplatePageUrl() {
            return ApiEndpointsKt.getApiUrl() + "/v1/poster/page?category=%d&page=%d&size=%d";
        }

        public BillingHelper getBillingHelper() {
            return billingHelper;
        }
    }

    public static class BillingHelper {
        /** Blocking: the user's purchases and the listings of the given products, or null without billing. */
        public PurchaseInventory querySkuDetailSync(Activity activity, List<String> skus, List<String> upgradeSkus) {
            IabHelper helper = new BillingClient();
            final boolean[] ready = new boolean[1];
            helper.startSetup(result -> ready[0] = result.isSuccess());
            try {
                return ready[0] ? helper.queryInventory(true, skus, upgradeSkus) : null;
            } finally {
                helper.dispose();
            }
        }
    }
}
