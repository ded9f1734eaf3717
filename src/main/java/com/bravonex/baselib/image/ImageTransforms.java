package com.bravonex.baselib.image;

import com.bumptech.glide.request.RequestOptions;

/** The store rows' image options, as GlideDefaults gives them (a missing class: written from its callers). */
public class ImageTransforms {
    public static RequestOptions getTransform() {
        return GlideDefaults.getRequestOptions();
    }
}
