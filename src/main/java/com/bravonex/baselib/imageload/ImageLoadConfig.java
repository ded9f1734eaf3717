package com.bravonex.baselib.imageload;

import com.bravonex.baselib.image.GlideDefaults;
import com.bumptech.glide.request.RequestOptions;

/** The template cells' image options, as GlideDefaults gives them (a missing class: written from its callers). */
public class ImageLoadConfig {
    public static RequestOptions getDefault() {
        return GlideDefaults.getRequestOptions();
    }
}
