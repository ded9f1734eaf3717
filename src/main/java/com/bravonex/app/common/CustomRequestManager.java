package com.bravonex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

/**
 * Request manager that returns CustomRequestBuilder from every typed and load call, and makes sure
 * any options it stores are CustomRequestOptions.
 */
public class CustomRequestManager extends com.bumptech.glide.l {
    @Override
    public com.bumptech.glide.k a(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public com.bumptech.glide.k a(Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    public com.bumptech.glide.k a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public com.bumptech.glide.k a(File file) {
        return loadFile(file);
    }

    /**
     * The short-named overrides forward to the readable methods, which build or cast to
     * CustomRequestBuilder.
     */
    @Override
    public com.bumptech.glide.k a(Class resourceClass) {
        return asTypedRequest(resourceClass);
    }

    @Override
    public com.bumptech.glide.k a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public com.bumptech.glide.k a(String string) {
        return loadString(string);
    }

    @Override
    public com.bumptech.glide.k a(byte[] model) {
        return loadBytes(model);
    }

    @Override
    public com.bumptech.glide.k f() {
        return asBitmap();
    }

    @Override
    public com.bumptech.glide.k g() {
        return asGif();
    }

    @Override
    public com.bumptech.glide.k h() {
        return asDrawable();
    }

    public CustomRequestManager(com.bumptech.glide.e_2 glide, com.bumptech.glide.manager.h lifecycle,
            com.bumptech.glide.manager.l treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the subclass directly from the base's a and b fields, so every typed request starts
     * out as a CustomRequestBuilder and the casts in the other methods hold.
     */
    public <ResourceType> CustomRequestBuilder<ResourceType> asTypedRequest(Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    /**
     * The base f, g and h are assumed to route through a(Class), which is overridden above, so
     * their results can be cast to CustomRequestBuilder.
     */
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder) super.f();
    }

    public CustomRequestBuilder<com.bumptech.glide.load.d.e.c_2> asGif() {
        return (CustomRequestBuilder) super.g();
    }

    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder) super.h();
    }

    /**
     * The untyped loads are declared to give Drawable builders.
     */
    public CustomRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        return (CustomRequestBuilder) super.a(bitmap);
    }

    public CustomRequestBuilder<Drawable> loadDrawable(Drawable drawable) {
        return (CustomRequestBuilder) super.a(drawable);
    }

    public CustomRequestBuilder<Drawable> loadString(String string) {
        return (CustomRequestBuilder) super.a(string);
    }

    public CustomRequestBuilder<Drawable> loadUri(Uri uri) {
        return (CustomRequestBuilder) super.a(uri);
    }

    public CustomRequestBuilder<Drawable> loadFile(File file) {
        return (CustomRequestBuilder) super.a(file);
    }

    public CustomRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (CustomRequestBuilder) super.a(resourceId);
    }

    public CustomRequestBuilder<Drawable> loadBytes(byte[] model) {
        return (CustomRequestBuilder) super.a(model);
    }

    /**
     * Options stored by the manager must be CustomRequestOptions. Anything else is merged into a
     * new one first, so later casts to the subclass hold.
     */
    @Override
    protected void a(com.bumptech.glide.e.h options) {
        if (options instanceof CustomRequestOptions) {
            super.a(options);
        } else {
            super.a(new CustomRequestOptions().applyOptions(options));
        }
    }
}
