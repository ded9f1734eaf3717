/*
 * Gson model of one pattern asset file: icon, raw items and the pattern id that keys
 * PatternManager's map; only id and icon have getters.
 */
package com.bravonex.app.release.pattern.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 图案配置
 */
public class PatternConfig{

    @SerializedName("icon")
    @Expose
    private String icon;

    @SerializedName("items")
    @Expose
    private List<Object> items = null;

    @SerializedName("patternId")
    @Expose
    private Integer patternId;

    public Integer getPatternId() {
        return patternId;
    }

    public String getIcon() {
        return icon;
    }
}
