package com.bravonex.baselib.sns.data.response.iab;

import com.google.gson.annotations.SerializedName;

/** The app server's answer to a product receipt: code 0 when valid, with the download URL. */
public class IabValidateProductResponse {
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
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
