package com.bravonex.baselib.sns.data.response.indexfeature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a home feed block: its id and type, as the server sends them (null when absent).
 */
public abstract class IndexFeatureDetailDataBase {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("type")
    private Integer type;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
