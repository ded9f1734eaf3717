package com.bravonex.app.infoc.report;

/**
 * What the editor did to the collage, for the share report (a missing class: written from its
 * callers).
 */
public class ShareReportFields {
    /** Set when the layout tool switched the collage's layout. */
    public static boolean layoutSwitched;
    /** The edits the share state compares against (ShareStateTracker): forced bits and changes. */
    public static boolean forceTimestamp;
    public static boolean forceFromEditor;
    public static int layoutMode;
    public static int pageMode;
    public static boolean videoGridModeChanged;
    public static boolean pageChanged;
    public static boolean bgTypeChanged;
    public static boolean durationChanged;
    public static boolean videoSplitChanged;
    public static boolean shapeChanged;
    public static int resolutionChangeCount;
    public static boolean actualDurationChanged;

    public static boolean isVideoGridModeChanged() {
        return videoGridModeChanged;
    }

    public static boolean isPageChanged() {
        return pageChanged;
    }

    public static boolean isBgTypeChanged() {
        return bgTypeChanged;
    }
}
