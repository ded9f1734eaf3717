package com.bravonex.app.infoc.report;

/**
 * What the editor did to the collage, for the share report (a missing class: written from its
 * callers).
 */
public class ShareReportFields {
    /** Set when the layout tool switched the collage's layout. */
    public static boolean layoutSwitched;
}
