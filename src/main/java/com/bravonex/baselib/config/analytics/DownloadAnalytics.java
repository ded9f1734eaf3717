package com.bravonex.baselib.config.analytics;

import com.bravonex.baselib.stat.event.BaseReport;

/**
 * The report a store detail dialog sends when a purchase for its material returns (a missing
 * class: written from its caller): where the dialog was opened from, the material category, and
 * what kind of resource it is (free, ad, paid, premium).
 */
public class DownloadAnalytics extends BaseReport {
    private final byte source;
    private final int category;
    private final byte resourceSource;

    public DownloadAnalytics(byte source, int category, byte resourceSource) {
        this.source = source;
        this.category = category;
        this.resourceSource = resourceSource;
    }

    public static void report(byte source, int category, byte resourceSource) {
        new DownloadAnalytics(source, category, resourceSource).send();
    }

    @Override
    public String toString() {
        return "source=" + source + "&ma_cat=" + category + "&res_source=" + resourceSource;
    }
}
