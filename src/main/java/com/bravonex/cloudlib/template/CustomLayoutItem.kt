package com.bravonex.cloudlib.template

import com.google.gson.annotations.SerializedName

/**
 * One cell of a template's custom layout, as the template's JSON gives it (a missing class:
 * written from its callers); TemplateUtils puts the template's base URL before its path.
 */
class CustomLayoutItem {
    @SerializedName("path")
    var path: String? = null
}
