/*
 * Gson model of an autocomplete reply whose data object holds a list of suggestion strings; each
 * getter returns null when its field is absent from the JSON.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AutoCompleteResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private AutoCompleteData data;

    public AutoCompleteData getData() {
        return data;
    }

    public static class AutoCompleteData {
        @Expose
        @SerializedName("suggests")
        private List<String> suggests;

        public List<String> getSuggests() {
            return suggests;
        }
    }
}
