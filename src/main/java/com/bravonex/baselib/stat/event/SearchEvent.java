package com.bravonex.baselib.stat.event;

public class SearchEvent extends BaseReport {
    public static byte TYPE_1 = 1;
    public static byte TYPE_2 = 2;

    public static byte ACT_1 = 1;
    public static byte ACT_2 = 2;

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
