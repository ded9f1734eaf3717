/*
 * Gson model of a search reply whose data is a JSON array of results, each with an image URL, a
 * numeric id and a numeric type.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResultResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private List<ResultItem> data;

    public List<ResultItem> getData() {
        return data;
    }

    public class ResultItem {

        @Expose
        @SerializedName("img_url")
        private String imgUrl;

        /**
         * id and type stay 0 when missing from the JSON.
         */
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("type")
        private int type;

        public String getImgUrl() {
            return imgUrl;
        }

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }
    }

}
