package com.android.vending.billing;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, the host that sells the app's subscriptions and
 * in-app products and keeps the user's purchases. It is not rebuilt here: it lets the app's own
 * billing classes run. It answers unpaid: it holds no purchases, and a purchase flow does not go
 * through (RESULT_BILLING_UNAVAILABLE). Products listed with putProduct are reported with their
 * prices. Only a test's own call (setPurchase, approveNextPurchase) makes it report a purchase.
 * A receipt's signature is a SHA-256 digest of the receipt, which the app-server stand-in checks.
 */
public final class PlayBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Map<String, String[]> purchases = new LinkedHashMap<>();
    private static boolean approveNext;

    private PlayBillingService() {
    }

    /** Lists a product with its price and, for a subscription, its free-trial period (e.g. "P7D"). */
    public static synchronized void putProduct(String type, String sku, String price, long priceMicros,
                                               String freeTrialPeriod) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_amount_micros", priceMicros).put("freeTrialPeriod", freeTrialPeriod));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's call: the user owns this product, bought at purchaseTime. */
    public static synchronized void setPurchase(String type, String sku, long purchaseTime, boolean autoRenewing) {
        try {
            String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", "com.bravonex.app").put("productId", sku)
                    .put("purchaseTime", purchaseTime).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("autoRenewing", autoRenewing)
                    .toString();
            purchases.put(sku, new String[]{type, data, sign(data)});
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's call: the next purchase flow goes through as if the user had paid. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        approveNext = false;
    }

    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int isBillingSupported(String type) {
        return RESULT_OK;
    }

    /** The listings (JSON) of the given products that are on sale with this type. */
    public static synchronized List<String> getSkuDetails(String type, List<String> skus) {
        List<String> out = new ArrayList<>();
        for (String sku : skus) {
            JSONObject p = products.get(sku);
            if (p != null && type.equals(p.optString("type"))) {
                out.add(p.toString());
            }
        }
        return out;
    }

    /** The user's purchases of this type, each as {receipt JSON, signature}. */
    public static synchronized List<String[]> getPurchases(String type) {
        List<String[]> out = new ArrayList<>();
        for (String[] p : purchases.values()) {
            if (p[0].equals(type)) {
                out.add(new String[]{p[1], p[2]});
            }
        }
        return out;
    }

    /** Runs a purchase flow; on RESULT_OK, out gets {receipt JSON, signature}. */
    public static synchronized int purchase(String type, String sku, String[] out) {
        if (!approveNext) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        if (!products.containsKey(sku)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        approveNext = false;
        setPurchase(type, sku, System.currentTimeMillis(), "subs".equals(type));
        String[] p = purchases.get(sku);
        out[0] = p[1];
        out[1] = p[2];
        return RESULT_OK;
    }

    /** Consumes an in-app product, so it can be bought again. */
    public static synchronized int consume(String sku) {
        return purchases.remove(sku) != null ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
    }
}
