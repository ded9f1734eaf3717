package com.bravonex.app.iab.model;

/** A purchase as the billing service reports it: its receipt, the receipt's signature and the SKU. */
public interface IabPurchase {
    String getOriginalJson();

    String getSignature();

    String getSku();
}
