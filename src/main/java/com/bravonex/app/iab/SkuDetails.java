package com.bravonex.app.iab;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** The listing of one product as the billing service reports it: price, trial and intro offer. */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final int freeTrialDays;
    private final String introPrice;
    private final long introPriceAmountMicros;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.getString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        freeTrialDays = periodDays(o.optString("freeTrialPeriod"));
        introPrice = o.optString("introductoryPrice");
        introPriceAmountMicros = o.optLong("introductoryPriceAmountMicros");
    }

    /** Days of an ISO-8601 period such as P3D, P1W, P1M or P1Y; -1 when there is none. */
    static int periodDays(String period) {
        if (TextUtils.isEmpty(period) || period.length() < 3 || period.charAt(0) != 'P') {
            return -1;
        }
        int n;
        try {
            n = Integer.parseInt(period.substring(1, period.length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        switch (period.charAt(period.length() - 1)) {
            case 'D': return n;
            case 'W': return n * 7;
            case 'M': return n * 30;
            case 'Y': return n * 365;
            default: return -1;
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price with its currency sign, e.g. "$29.99". */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public int getFreeTrialDays() {
        return freeTrialDays;
    }

    /** The free-trial period in days that the plan titles show. */
    public int getPeriod() {
        return freeTrialDays;
    }

    public String getIntroPrice() {
        return introPrice;
    }

    public long getIntroPriceAmountMicros() {
        return introPriceAmountMicros;
    }
}
