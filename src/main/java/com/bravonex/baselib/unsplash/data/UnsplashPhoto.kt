/*
 * Maps one photo of the Unsplash API's JSON with Gson. It holds the photo's id plus nested classes
 * for its image urls, its download links, and its author with the author's profile link. Every
 * parameter has a default, so a key missing from the JSON leaves "" for the id and null for the
 * rest.
 */
package com.bravonex.baselib.unsplash.data

import com.google.gson.annotations.SerializedName

/**
 * One photo of the Unsplash API (the fields the picker reads: id, image urls, download links and
 * the author).
 */
data class UnsplashPhoto(
    @SerializedName("id") val photoId: String = "",
    @SerializedName("urls") val urls: PhotoUrls? = null,
    @SerializedName("links") val links: PhotoLinks? = null,
    @SerializedName("user") val user: PhotoUser? = null
) {
    data class PhotoUrls(
        @SerializedName("thumb") val thumbUrl: String? = null,
        @SerializedName("regular") val regularUrl: String? = null
    )

    data class PhotoLinks(
        @SerializedName("download") val downloadLink: String? = null,
        @SerializedName("download_location") val downloadLocation: String? = null
    )

    data class PhotoUser(
        @SerializedName("name") val name: String? = null,
        @SerializedName("username") val username: String? = null,
        @SerializedName("links") val links: UserLinks? = null
    )

    data class UserLinks(
        @SerializedName("html") val htmlLink: String? = null
    )
}
