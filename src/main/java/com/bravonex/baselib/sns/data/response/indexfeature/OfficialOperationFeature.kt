/*
 * Gson maps this feature's JSON "data" array to operation detail entries; the list stays null when
 * the key is absent.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OfficialOperationFeature : IndexFeatureBase(){

    /** official operation detail data list  */
    @Expose
    @SerializedName("data")
    var officialOperationDetailDataList: List<OfficialOperationDetailData>? = null

}
