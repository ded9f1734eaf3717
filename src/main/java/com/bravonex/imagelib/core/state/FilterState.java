package com.bravonex.imagelib.core.state;

/**
 * One adjustment applied to an image: its kind (type 0 = none), the chosen preset id, its value
 * and level, and any extra text the kind needs.
 */
public class FilterState {
    public int type;
    public int id;
    public float value;
    public int level;
    public String extra;

    public FilterState() {
    }

    public FilterState(int type, int id, float value, int level, String extra) {
        this.type = type;
        this.id = id;
        this.value = value;
        this.level = level;
        this.extra = extra;
    }

    public boolean isApplied() {
        return type != 0;
    }
}
