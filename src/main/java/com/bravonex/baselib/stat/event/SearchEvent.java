/*
 * Reports a search-list event as search_type and act joined by &, where TYPE_HISTORY 1 and
 * TYPE_TRENDING 2 are the search types and ACT_SHOW 1 and ACT_CLICK 2 are the actions.
 */
package com.bravonex.baselib.stat.event;

public class SearchEvent extends BaseReport {
    public static byte TYPE_HISTORY = 1;
    public static byte TYPE_TRENDING = 2;

    public static byte ACT_SHOW = 1;
    public static byte ACT_CLICK = 2;

    private String moduleName = "grid_search_material"; //所表示的模块名称
    private byte searchType;
    private byte act;

    public SearchEvent(byte searchType, byte act) {
        this.searchType = searchType;
        this.act = act;
    }

    @Override
    public String toString() {
        return "search_type=" + searchType +
                "&act=" + act;
    }
}
