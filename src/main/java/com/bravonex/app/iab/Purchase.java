/*
 * Parses the receipt once in the constructor and keeps the raw text and the signature as given, so
 * validation calls can pass getPurchaseData and getSignature on unchanged. Only productId is
 * required, and its absence throws JSONException. Every other field falls back to 0, false or an
 * empty string when missing.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.model.IabPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase that the billing service reports, read from its receipt (JSON) and signature. */
public class Purchase implements IabPurchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final boolean autoRenewing;
    private final String orderId;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        // PremiumService adds day lengths in milliseconds to this value and compares the sum with
        // currentTimeMillis, so it is used as epoch milliseconds.
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        // A missing autoRenewing field reads as false, which PremiumService counts as a canceled
        // subscription running out its period.
        autoRenewing = o.optBoolean("autoRenewing");
        orderId = o.optString("orderId");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getItemType() {
        return itemType;
    }

    @Override
    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Returns the same value as getPurchaseTime; no separate download time is read.
     */
    public long getDownloadTime() {
        return purchaseTime;
    }

    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Returns the same text as getOriginalJson: the receipt exactly as it was passed in.
     */
    public String getPurchaseData() {
        return originalJson;
    }

    @Override
    public String getSignature() {
        return signature;
    }
}
