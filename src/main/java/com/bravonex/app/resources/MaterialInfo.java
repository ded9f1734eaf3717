package com.bravonex.app.resources;

/**
 * Exposes a material's display name, banner URL, type, and whether it is new or paid.
 */
public interface MaterialInfo {
    String getResourceDisplayName();
    String getResourceBannerUrl();
    int getMaterialType();
    boolean isNewResource();
    boolean isNeedToPayMaterial();
}
