/*
 * Persists five watermark-related strings through PrefClassProperty delegates, each built with
 * String as its value type and an empty-string default, and tagged with one of the watermark
 * response classes. The delegated properties are private, so every read or write goes through the
 * get/set function pairs and then through the delegate.
 */
package com.bravonex.app.watermark.data

import com.bravonex.app.pref.PrefClassProperty

/**
 * Pairings as shown: logo uses WaterMarkTextMapResponse, name uses WaterMarkStyleMapResponse,
 * social and original use the V2 classes, and saved items use the list response.
 */
private val logoAttribPref = PrefClassProperty(WaterMarkTextMapResponse::class.java,String::class.java,"")
private val nameAttribPref = PrefClassProperty(WaterMarkStyleMapResponse::class.java,String::class.java,"")
private val socialAttribPref = PrefClassProperty(WaterMarkStyleMapResponseV2::class.java,String::class.java,"")
private val originalAttribPref = PrefClassProperty(WaterMarkTextMapResponseV2::class.java,String::class.java,"")
private val savedItemsPref = PrefClassProperty(WaterMarkListResponse::class.java,String::class.java,"")

private var logoWaterMarkAttribString by logoAttribPref
private var nameWaterMarkAttribString by nameAttribPref
private var socialWaterMarkAttribString by socialAttribPref
private var originalWaterMarkAttribString by originalAttribPref
private var waterMarkSavedItemsString by savedItemsPref

fun getLogoWaterMarkAttribString2() : String = logoWaterMarkAttribString
fun setLogoWaterMarkAttribString2(value : String) {
    logoWaterMarkAttribString = value
}

fun getNameWaterMarkAttribString2() : String = nameWaterMarkAttribString
fun setNameWaterMarkAttribString2(value : String) {
    nameWaterMarkAttribString = value
}

fun getSocialWaterMarkAttribString2() : String = socialWaterMarkAttribString
fun setSocialWaterMarkAttribString2(value : String) {
    socialWaterMarkAttribString = value
}

fun getOriginalWaterMarkAttribString2() : String = originalWaterMarkAttribString
fun setOriginalWaterMarkAttribString2(value : String) {
    originalWaterMarkAttribString = value
}

fun getWaterMarkSavedItemsString2() : String = waterMarkSavedItemsString
fun setWaterMarkSavedItemsString2(value : String) {
    waterMarkSavedItemsString = value
}
