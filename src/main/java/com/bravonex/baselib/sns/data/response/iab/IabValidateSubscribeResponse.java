package com.bravonex.baselib.sns.data.response.iab;

import com.google.gson.annotations.SerializedName;

/** The app server's answer to a subscription receipt: code 0 when valid, with the plan's expiry. */
public class IabValidateSubscribeResponse {
    @SerializedName("code")
    private Integer code;
    @SerializedName("data")
    private Data data;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("sku")
        private String sku;
        /** When the paid period ends, in epoch milliseconds. */
        @SerializedName("expiryTime")
        private long expiryTime;

        public String getSku() {
            return sku;
        }

        public long getExpiryTime() {
            return expiryTime;
        }
    }
}
