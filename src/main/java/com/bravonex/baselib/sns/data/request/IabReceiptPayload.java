package com.bravonex.baselib.sns.data.request;

import com.google.gson.annotations.SerializedName;

/** The body of a receipt validation request: the receipt and the device it comes from. */
public class IabReceiptPayload {
    @SerializedName("receipt")
    final Receipt receipt;
    @SerializedName("version")
    final String version;
    @SerializedName("country")
    final String country;
    @SerializedName("deviceModel")
    final String deviceModel;
    @SerializedName("locale")
    final String locale;
    @SerializedName("platformVersion")
    final String platformVersion;
    @SerializedName("material")
    final int material;

    IabReceiptPayload(Receipt receipt, String version, String country, String deviceModel, String locale,
                      String platformVersion, int material) {
        this.receipt = receipt;
        this.version = version;
        this.country = country;
        this.deviceModel = deviceModel;
        this.locale = locale;
        this.platformVersion = platformVersion;
        this.material = material;
    }

    /** The purchase data as the billing service gave it, and its signature. */
    public static class Receipt {
        @SerializedName("data")
        final String data;
        @SerializedName("signature")
        final String signature;

        public Receipt(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }
    }
}
