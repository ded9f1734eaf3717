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
public class CustomRequestManager extends RequestManager {
    @Override
    public RequestBuilder a(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public RequestBuilder a(Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    public RequestBuilder a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public RequestBuilder a(File file) {
        return loadFile(file);
    }

    /**
     * The short-named overrides forward to the readable methods, which build or cast to
     * CustomRequestBuilder.
     */
    @Override
    public RequestBuilder a(Class resourceClass) {
        return asTypedRequest(resourceClass);
    }

    @Override
    public RequestBuilder a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public RequestBuilder a(String string) {
        return loadString(string);
    }

    @Override
    public RequestBuilder a(byte[] model) {
        return loadBytes(model);
    }

    @Override
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    public RequestBuilder g() {
        return asGif();
    }

    @Override
    public RequestBuilder h() {
        return asDrawable();
    }

    public CustomRequestManager(Glide glide, Lifecycle /*com.bumptech.glide.manager.Lifecycle*/ lifecycle,
            RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the subclass directly from the base's a and b fields, so every typed request starts
     * out as a CustomRequestBuilder and the casts in the other methods hold.
     */
    public <ResourceType> CustomRequestBuilder<ResourceType> asTypedRequest(Class<ResourceType> resourceClass) {
        (= unchanged, see tables)
    }

    /**
     * The base f, g and h are assumed to route through a(Class), which is overridden above, so
     * their results can be cast to CustomRequestBuilder.
     */
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder) super.fitCenter() /*or centerInside(), verify*/;
    }

    public CustomRequestBuilder<GifDrawable> asGif() {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder) super.centerCrop();
    }

    /**
     * The untyped loads are declared to give Drawable builders.
     */
    public CustomRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadDrawable(Drawable drawable) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadString(String string) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadUri(Uri uri) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadFile(File file) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<Drawable> loadBytes(byte[] model) {
        (= unchanged, see tables)
    }

    /**
     * Options stored by the manager must be CustomRequestOptions. Anything else is merged into a
     * new one first, so later casts to the subclass hold.
     */
    @Override
    protected void a(RequestOptions options) {
        if (options instanceof CustomRequestOptions) {
            (= unchanged, see tables)
        } else {
            (= unchanged, see tables)
        }
    }
}
