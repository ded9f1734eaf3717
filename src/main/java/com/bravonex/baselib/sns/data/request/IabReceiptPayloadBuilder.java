/*
 * Collects the fields of an IabReceiptPayload one setter at a time, then builds it with a single
 * constructor call. Each setter stores its value and returns the same builder, so calls chain in
 * any order. A field never set stays null, or 0 for material. The builder keeps its values after
 * building, so it can build again.
 */
package com.bravonex.baselib.sns.data.request;

public class IabReceiptPayloadBuilder {
    private IabReceiptPayload.Receipt receipt;
    private String version;
    private String country;
    private String deviceModel;
    private String locale;
    private String platformVersion;
    private int material;

    public IabReceiptPayloadBuilder setReceipt(IabReceiptPayload.Receipt receipt) {
        this.receipt = receipt;
        return this;
    }

    public IabReceiptPayloadBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public IabReceiptPayloadBuilder setCountry(String country) {
        this.country = country;
        return this;
    }

    public IabReceiptPayloadBuilder setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public IabReceiptPayloadBuilder setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public IabReceiptPayloadBuilder setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
        return this;
    }

    public IabReceiptPayloadBuilder setMaterial(int material) {
        this.material = material;
        return this;
    }

    /**
     * Passes all seven fields in the constructor's order: receipt, version, country, deviceModel,
     * locale, platformVersion, material.
     */
    public IabReceiptPayload createIabReceiptPayload() {
        return new IabReceiptPayload(receipt, version, country, deviceModel, locale, platformVersion, material);
    }
}
