/*
 * Glide request manager whose request builders come from asTypedRequest, which constructs
 * CustomRequestBuilder directly. The base asBitmap, asGif, asDrawable and load methods start from
 * as(Class), which is redirected there, so their results can be cast back to the subclass. Request
 * options handed to the manager are converted to CustomRequestOptions before the base stores them.
 */
package com.bravonex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class CustomRequestManager extends RequestManager {
    @Override
    public CustomRequestBuilder<Drawable> load(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(File file) {
        return loadFile(file);
    }

    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return asTypedRequest(resourceClass);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(String string) {
        return loadString(string);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(byte[] model) {
        return loadBytes(model);
    }

    /**
     * lifecycle ties starting, pausing and clearing of this manager's requests to its owner's
     * lifecycle, and treeNode links it to the managers below it.
     */
    public CustomRequestManager(Glide glide, Lifecycle lifecycle,
            RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the subclass directly from the base's glide and context fields, so every typed request starts
     * out as a CustomRequestBuilder and the casts in the other methods hold.
     */
    public <ResourceType> CustomRequestBuilder<ResourceType> asTypedRequest(Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    /**
     * The base asBitmap, asGif and asDrawable route through as(Class), which is overridden above, so
     * their results can be cast to CustomRequestBuilder.
     */
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder) super.asBitmap();
    }

    public CustomRequestBuilder<GifDrawable> asGif() {
        return (CustomRequestBuilder) super.asGif();
    }

    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder) super.asDrawable();
    }

    public CustomRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        // Each load helper goes through the base load, which starts from asDrawable and so reaches
        // asTypedRequest; that is why the result is typed Drawable and the cast holds.
        return (CustomRequestBuilder) super.load(bitmap);
    }

    public CustomRequestBuilder<Drawable> loadDrawable(Drawable drawable) {
        return (CustomRequestBuilder) super.load(drawable);
    }

    public CustomRequestBuilder<Drawable> loadString(String string) {
        return (CustomRequestBuilder) super.load(string);
    }

    public CustomRequestBuilder<Drawable> loadUri(Uri uri) {
        return (CustomRequestBuilder) super.load(uri);
    }

    public CustomRequestBuilder<Drawable> loadFile(File file) {
        return (CustomRequestBuilder) super.load(file);
    }

    public CustomRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (CustomRequestBuilder) super.load(resourceId);
    }

    public CustomRequestBuilder<Drawable> loadBytes(byte[] model) {
        return (CustomRequestBuilder) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Options of the custom type are passed on as they are; any other RequestOptions is copied
        // into a new CustomRequestOptions, so both branches hand the base an instance of the
        // subclass.
        if (options instanceof CustomRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // applyOptions merges every setting present in options into the empty instance; a
            // centerCrop and placeholder set on a plain RequestOptions arrive unchanged in the
            // copy.
            super.setRequestOptions(new CustomRequestOptions().applyOptions(options));
        }
    }
}
