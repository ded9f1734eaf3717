/*
 * Gson model of the labels reply: data carries two string lists, read from "labels" and
 * "top_labels", each null when absent.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchLabelsResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private LabelsData data;

    public LabelsData getData() {
        return data;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing SearchLabelsResponse.
     */
    public class LabelsData {
        @Expose
        @SerializedName("labels")
        private List<String> labels;

        @Expose
        @SerializedName("top_labels")
        private List<String> topLabels;

        public List<String> getLabels() {
            return labels;
        }

        public List<String> getTopLabels() {
            return topLabels;
        }
    }
}
