package com.bravonex.imagelib.config;

/**
 * The image library's state of the current edit that the edit reports read: the filters applied
 * (primary and secondary, each with the source it came from), how often the filter bar was moved,
 * and the count and level of the style applied.
 */
public class ImageLibConfig {

    public static String primaryFilterSource;
    public static Filter primaryFilter;
    public static String secondaryFilterSource;
    public static Filter secondaryFilter;
    public static int filterBarChangeCount;
    public static int styleCount;
    public static int styleLevel;

    /** A filter applied: its type (0 for none) and its id. */
    public static class Filter {
        private final int filterType;
        private final int filterId;

        public Filter(int filterType, int filterId) {
            this.filterType = filterType;
            this.filterId = filterId;
        }

        public int getFilterType() {
            return filterType;
        }

        public int getFilterId() {
            return filterId;
        }
    }
}
