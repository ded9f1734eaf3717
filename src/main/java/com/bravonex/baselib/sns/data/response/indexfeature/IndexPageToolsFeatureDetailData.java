package com.bravonex.baselib.sns.data.response.indexfeature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tool card of the home page; its type is the tool, isNew marks a tool to be shown as new.
 */
public class IndexPageToolsFeatureDetailData extends IndexFeatureDetailDataBase {
    @Expose
    @SerializedName("isNew")
    private Boolean isNew;

    public Boolean getIsNew() {
        return isNew;
    }
}
