package com.bravonex.baselib.image;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

/**
 * The request options the store and template screens load their images with (a missing class:
 * written from its callers): plain RGB_565 decoding, enough for banners and previews.
 */
public class GlideDefaults {
    public static RequestOptions getRequestOptions() {
        return new RequestOptions().format(DecodeFormat.PREFER_RGB_565);
    }
}
