/*
 * Makes Glide's request builder keep returning this subclass from the chained option and load
 * calls it overrides, so a caller can keep using the extra methods after any of them. Each
 * overridden method forwards to a named helper, and the helper calls the matching base method and
 * casts its result back to CustomRequestBuilder. The casts depend on the base returning either
 * this builder or a copy made through clone(), which is routed to cloneRequest so the copy keeps
 * this class. Builders are created by CustomRequestManager.asTypedRequest, which constructs this
 * class directly.
 */
package com.bravonex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * TranscodeType is the resource type the request finally delivers, such as Drawable, Bitmap or
 * GifDrawable, and is fixed when the manager creates the builder; no option method changes it, so
 * each returns CustomRequestBuilder<TranscodeType>.
 */
public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(int placeholderResId) {
        return setPlaceholderResId(placeholderResId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> frame(long frameTimeMicros) {
        // frameTimeMicros is a position in microseconds, so a frame two seconds into a video is
        // 2_000_000; Glide uses it when it decodes a still frame from a video source.
        return setFrameTimeMicros(frameTimeMicros);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> format(DecodeFormat format) {
        return setDecodeFormat(format);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> signature(Key signature) {
        return setSignature(signature);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> set(Option option, Object value) {
        // Here the option and value arrive untyped and reach setOption unchecked; calling
        // setOption directly keeps the compile-time check that the value matches the option's
        // type.
        return setOption(option, value);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> transform(Transformation transformation) {
        // The untyped argument is handed to setBitmapTransformation, which declares
        // Transformation<Bitmap>; only calls made through that helper get the Bitmap type check.
        return setBitmapTransformation(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> decode(Class clazz) {
        // Sets the resource class that is decoded before it is transcoded into TranscodeType.
        return setResourceClass(clazz);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return setUseAnimationPool(useAnimationPool);
    }

    /**
     * clone() leads to cloneRequest, so the copy is this subclass.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Uri uri) {
        return loadUri(uri);
    }

    /**
     * apply(options) reaches applyOptions, which calls the base apply(other).
     */
    @Override
    public CustomRequestBuilder<TranscodeType> apply(BaseRequestOptions other) {
        return applyOptions(other);
    }

    /**
     * listener(listener) sets the request listener, while addListener(listener) adds one.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> listener(RequestListener requestListener) {
        // Unlike the other overrides this calls the base directly instead of a named helper, and
        // its cast rests on the same rule as theirs.
        return (CustomRequestBuilder) super.listener(requestListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> transition(TransitionOptions transitionOptions) {
        // TransitionOptions control the animation shown when the result is displayed; the helper's
        // bound, ? super TranscodeType, also accepts options built for a supertype of the
        // delivered type.
        return setTransitionOptions(transitionOptions);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(File file) {
        return loadFile(file);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Integer resourceId) {
        // Takes a boxed Integer holding an Android resource id; a plain int argument also lands
        // here, because with no int overload boxing makes Integer the most specific match over
        // Object.
        return loadResourceId(resourceId);
    }

    /**
     * load(Object) is the catch-all model load. The typed overloads around it get the more specific
     * loader when the argument's static type matches.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        return loadAny(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(String string) {
        // Glide reads a String model as a URL, a file path or a Uri string.
        return loadString(string);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(byte[] model) {
        // The array holds encoded image data; the base load(byte[]) turns off disk caching and
        // memory caching unless those were set earlier in the chain.
        return loadBytes(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> error(int errorResId) {
        return setErrorResId(errorResId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return setSkipMemoryCache(skip);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height are pixel sizes that replace the size measured from the target view;
        // override(200, 200) decodes for a 200 by 200 target.
        return setOverrideSize(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> centerCrop() {
        // centerCrop, centerInside, fitCenter and circleCrop set a required transformation, while
        // the optional forms further down are skipped rather than failing when the decoded type
        // has no matching transformation.
        return centerCropOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> centerInside() {
        return centerInsideOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> fitCenter() {
        return fitCenterOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> circleCrop() {
        return circleCropOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterCrop() {
        return optionalCenterCropOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalFitCenter() {
        return optionalFitCenterOption();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> dontTransform() {
        // Clears any transformation set earlier in the chain, including one from centerCrop or
        // transform; options applied after it can add one again.
        return dontTransformOption();
    }

    CustomRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass,
            Context context) {
        // Package-private, so only classes in this package create builders;
        // CustomRequestManager.asTypedRequest does so and passes itself as the requestManager.
        super(glide, requestManager, transcodeClass, context);
    }

    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    public CustomRequestBuilder<TranscodeType> setUseAnimationPool(boolean useAnimationPool) {
        return (CustomRequestBuilder) super.useAnimationPool(useAnimationPool);
    }

    public CustomRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    public CustomRequestBuilder<TranscodeType> setPriority(Priority priority) {
        return (CustomRequestBuilder) super.priority(priority);
    }

    public CustomRequestBuilder<TranscodeType> setPlaceholder(Drawable placeholderDrawable) {
        return (CustomRequestBuilder) super.placeholder(placeholderDrawable);
    }

    public CustomRequestBuilder<TranscodeType> setPlaceholderResId(int placeholderResId) {
        return (CustomRequestBuilder) super.placeholder(placeholderResId);
    }

    public CustomRequestBuilder<TranscodeType> setErrorResId(int errorResId) {
        return (CustomRequestBuilder) super.error(errorResId);
    }

    public CustomRequestBuilder<TranscodeType> setSkipMemoryCache(boolean skip) {
        return (CustomRequestBuilder) super.skipMemoryCache(skip);
    }

    public CustomRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
        return (CustomRequestBuilder) super.override(width, height);
    }

    public CustomRequestBuilder<TranscodeType> setSignature(Key signature) {
        return (CustomRequestBuilder) super.signature(signature);
    }

    public <Y> CustomRequestBuilder<TranscodeType> setOption(Option<Y> option, Y value) {
        // Type-checked form: an Option<Integer> only accepts an Integer value.
        return (CustomRequestBuilder) super.set(option, value);
    }

    public CustomRequestBuilder<TranscodeType> setResourceClass(Class<?> clazz) {
        return (CustomRequestBuilder) super.decode(clazz);
    }

    public CustomRequestBuilder<TranscodeType> setFrameTimeMicros(long frameTimeMicros) {
        return (CustomRequestBuilder) super.frame(frameTimeMicros);
    }

    public CustomRequestBuilder<TranscodeType> setDecodeFormat(DecodeFormat format) {
        return (CustomRequestBuilder) super.format(format);
    }

    public CustomRequestBuilder<TranscodeType> setDownsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestBuilder) super.downsample(downsampleStrategy);
    }

    public CustomRequestBuilder<TranscodeType> centerCropOption() {
        return (CustomRequestBuilder) super.centerCrop();
    }

    public CustomRequestBuilder<TranscodeType> centerInsideOption() {
        return (CustomRequestBuilder) super.centerInside();
    }

    public CustomRequestBuilder<TranscodeType> fitCenterOption() {
        return (CustomRequestBuilder) super.fitCenter();
    }

    public CustomRequestBuilder<TranscodeType> circleCropOption() {
        return (CustomRequestBuilder) super.circleCrop();
    }

    public CustomRequestBuilder<TranscodeType> optionalCenterCropOption() {
        return (CustomRequestBuilder) super.optionalCenterCrop();
    }

    public CustomRequestBuilder<TranscodeType> optionalFitCenterOption() {
        return (CustomRequestBuilder) super.optionalFitCenter();
    }

    public CustomRequestBuilder<TranscodeType> setBitmapTransformation(Transformation<Bitmap> transformation) {
        return (CustomRequestBuilder) super.transform(transformation);
    }

    public CustomRequestBuilder<TranscodeType> dontTransformOption() {
        return (CustomRequestBuilder) super.dontTransform();
    }

    public CustomRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> other) {
        // Merges only the settings that other has set, so a placeholder already on this builder
        // survives merging an other that sets none.
        return (CustomRequestBuilder) super.apply(other);
    }

    public CustomRequestBuilder<TranscodeType> setTransitionOptions(
            TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (CustomRequestBuilder) super.transition(transitionOptions);
    }

    public CustomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (CustomRequestBuilder) super.addListener(requestListener);
    }

    public CustomRequestBuilder<TranscodeType> addThumbnailListener(RequestListener<TranscodeType> requestListener) {
        // Calls the same base addListener as addListener does, so the listener joins this
        // builder's own list; nothing here attaches it to a thumbnail request.
        return (CustomRequestBuilder) super.addListener(requestListener);
    }

    public CustomRequestBuilder<TranscodeType> loadAny(Object model) {
        // Each load helper casts whatever the base load returns; that may be a copy rather than
        // this builder, for example when auto-clone is on, so callers must keep chaining on the
        // returned value.
        return (CustomRequestBuilder) super.load(model);
    }

    public CustomRequestBuilder<TranscodeType> loadBitmap(Bitmap bitmap) {
        return (CustomRequestBuilder) super.load(bitmap);
    }

    public CustomRequestBuilder<TranscodeType> loadDrawable(Drawable drawable) {
        return (CustomRequestBuilder) super.load(drawable);
    }

    public CustomRequestBuilder<TranscodeType> loadString(String string) {
        return (CustomRequestBuilder) super.load(string);
    }

    public CustomRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (CustomRequestBuilder) super.load(uri);
    }

    public CustomRequestBuilder<TranscodeType> loadFile(File file) {
        return (CustomRequestBuilder) super.load(file);
    }

    public CustomRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (CustomRequestBuilder) super.load(resourceId);
    }

    public CustomRequestBuilder<TranscodeType> loadBytes(byte[] model) {
        return (CustomRequestBuilder) super.load(model);
    }

    /**
     * Copying goes through the base clone(), and the result is cast so settings made on the copy can
     * continue as this subclass.
     */
    public CustomRequestBuilder<TranscodeType> cloneRequest() {
        return (CustomRequestBuilder) super.clone();
    }
}
