package com.bravonex.baselib.image;

import com.bumptech.glide.request.RequestOptions;

/** The template rows' image options, as GlideDefaults gives them (a missing class: written from its callers). */
public class ImageLoadOptions {
    public static RequestOptions getDefault() {
        return GlideDefaults.getRequestOptions();
    }
}
