package com.bravonex.cloudlib.ads;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;

/**
 * An ad placed in a template list (a missing interface: written from its caller,
 * BaseTemplateAdapter). No ad service is part of this build, so no list holds one.
 */
public interface AdViewProvider {
    void setAdKey(String key);

    /** The ad's view, made or (with convertView) refilled, inside parent. */
    View getAdView(View convertView, ViewGroup parent, RequestManager glide);
}
