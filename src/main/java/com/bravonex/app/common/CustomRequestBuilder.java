package com.bravonex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

/**
 * Subclass of the library's request builder with the same short-to-readable mapping as
 * CustomRequestOptions, plus load and listener calls, each returning this type for chaining.
 */
public class CustomRequestBuilder<TranscodeType> extends com.bumptech.glide.k implements Cloneable {
    @Override
    public com.bumptech.glide.e.a_2 a(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(int retryCount) {
        return setRetryCount(retryCount);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(long timeout) {
        return setTimeout(timeout);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.i priority) {
        return setPriority(priority);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.b.j diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.b_2 option) {
        return applyCustomOption(option);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.d.a.j downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.g transform) {
        return applyTransformation(transform);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.h option, Object value) {
        return setOption(option, value);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(com.bumptech.glide.load.l transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public com.bumptech.glide.e.a_2 a(Class clazz) {
        return setTranscodeClass(clazz);
    }

    /**
     * Here a(boolean) maps to the cross-fade setter and b(boolean) to the cache-only setter. This
     * differs from CustomRequestOptions, where a(boolean) is the animation-pool flag, so check
     * which flag a boolean call reaches.
     */
    @Override
    public com.bumptech.glide.e.a_2 a(boolean useCrossFade) {
        return setUseCrossFade(useCrossFade);
    }

    /**
     * Both a() and b() lead to cloneRequest, so either copy path yields this subclass.
     */
    @Override
    public com.bumptech.glide.k a() {
        return cloneRequest();
    }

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

    /**
     * a(options) and b(options) both reach applyOptions, which calls the base a(other).
     */
    @Override
    public com.bumptech.glide.k a(com.bumptech.glide.e.a_2 other) {
        return applyOptions(other);
    }

    /**
     * a(listener) adds a request listener, while b(listener) reaches addThumbnailListener.
     */
    @Override
    public com.bumptech.glide.k a(com.bumptech.glide.e.g requestListener) {
        return addListener(requestListener);
    }

    @Override
    public com.bumptech.glide.k a(com.bumptech.glide.m transitionOptions) {
        return setTransitionOptions(transitionOptions);
    }

    @Override
    public com.bumptech.glide.k a(File file) {
        return loadFile(file);
    }

    @Override
    public com.bumptech.glide.k a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    /**
     * a(Object) is the catch-all model load. The typed overloads around it get the more specific
     * loader when the argument's static type matches.
     */
    @Override
    public com.bumptech.glide.k a(Object model) {
        return loadAny(model);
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
    public com.bumptech.glide.e.a_2 b() {
        return cloneRequest();
    }

    @Override
    public com.bumptech.glide.e.a_2 b(int errorResId) {
        return setErrorResId(errorResId);
    }

    @Override
    public com.bumptech.glide.e.a_2 b(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public com.bumptech.glide.e.a_2 b(com.bumptech.glide.e.a_2 other) {
        return applyOptions(other);
    }

    @Override
    public com.bumptech.glide.e.a_2 b(boolean onlyRetrieveFromCache) {
        return setOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public com.bumptech.glide.k b(com.bumptech.glide.e.g requestListener) {
        return addThumbnailListener(requestListener);
    }

    @Override
    public com.bumptech.glide.e.a_2 c(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneRequest();
    }

    @Override
    public com.bumptech.glide.e.a_2 e() {
        return centerCropOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 f() {
        return centerInsideOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 g() {
        return fitCenterOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 h() {
        return circleCropOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 i() {
        return optionalCenterCropOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 j() {
        return optionalFitCenterOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 k() {
        return dontTransformOption();
    }

    /**
     * Package-private, so builders are made inside this package, as
     * CustomRequestManager.asTypedRequest does.
     */
    CustomRequestBuilder(com.bumptech.glide.e_2 glide, com.bumptech.glide.l requestManager, Class transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestBuilder) super.a(sizeMultiplier);
    }

    public CustomRequestBuilder<TranscodeType> setUseCrossFade(boolean useCrossFade) {
        return (CustomRequestBuilder) super.a(useCrossFade);
    }

    public CustomRequestBuilder<TranscodeType> setDiskCacheStrategy(com.bumptech.glide.load.b.j diskCacheStrategy) {
        return (CustomRequestBuilder) super.a(diskCacheStrategy);
    }

    public CustomRequestBuilder<TranscodeType> setPriority(com.bumptech.glide.i priority) {
        return (CustomRequestBuilder) super.a(priority);
    }

    public CustomRequestBuilder<TranscodeType> setPlaceholder(Drawable placeholderDrawable) {
        return (CustomRequestBuilder) super.b(placeholderDrawable);
    }

    public CustomRequestBuilder<TranscodeType> setRetryCount(int retryCount) {
        return (CustomRequestBuilder) super.a(retryCount);
    }

    public CustomRequestBuilder<TranscodeType> setErrorResId(int errorResId) {
        return (CustomRequestBuilder) super.b(errorResId);
    }

    public CustomRequestBuilder<TranscodeType> setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (CustomRequestBuilder) super.b(onlyRetrieveFromCache);
    }

    public CustomRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
        return (CustomRequestBuilder) super.c(width, height);
    }

    public CustomRequestBuilder<TranscodeType> applyTransformation(com.bumptech.glide.load.g transform) {
        return (CustomRequestBuilder) super.a(transform);
    }

    public <Y> CustomRequestBuilder<TranscodeType> setOption(com.bumptech.glide.load.h<Y> option, Y value) {
        return (CustomRequestBuilder) super.a(option, value);
    }

    public CustomRequestBuilder<TranscodeType> setTranscodeClass(Class<?> clazz) {
        return (CustomRequestBuilder) super.a(clazz);
    }

    public CustomRequestBuilder<TranscodeType> setTimeout(long timeout) {
        return (CustomRequestBuilder) super.a(timeout);
    }

    public CustomRequestBuilder<TranscodeType> applyCustomOption(com.bumptech.glide.load.b_2 option) {
        return (CustomRequestBuilder) super.a(option);
    }

    public CustomRequestBuilder<TranscodeType> setDownsample(com.bumptech.glide.load.d.a.j downsampleStrategy) {
        return (CustomRequestBuilder) super.a(downsampleStrategy);
    }

    public CustomRequestBuilder<TranscodeType> centerCropOption() {
        return (CustomRequestBuilder) super.e();
    }

    public CustomRequestBuilder<TranscodeType> centerInsideOption() {
        return (CustomRequestBuilder) super.f();
    }

    public CustomRequestBuilder<TranscodeType> fitCenterOption() {
        return (CustomRequestBuilder) super.g();
    }

    public CustomRequestBuilder<TranscodeType> circleCropOption() {
        return (CustomRequestBuilder) super.h();
    }

    public CustomRequestBuilder<TranscodeType> optionalCenterCropOption() {
        return (CustomRequestBuilder) super.i();
    }

    public CustomRequestBuilder<TranscodeType> optionalFitCenterOption() {
        return (CustomRequestBuilder) super.j();
    }

    public CustomRequestBuilder<TranscodeType> setBitmapTransformation(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (CustomRequestBuilder) super.a(transformation);
    }

    public CustomRequestBuilder<TranscodeType> dontTransformOption() {
        return (CustomRequestBuilder) super.k();
    }

    public CustomRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.e.a_2<?> other) {
        return (CustomRequestBuilder) super.a(other);
    }

    public CustomRequestBuilder<TranscodeType> setTransitionOptions(
            com.bumptech.glide.m<?, ? super TranscodeType> transitionOptions) {
        return (CustomRequestBuilder) super.a(transitionOptions);
    }

    /**
     * Adds to the listeners rather than replacing them; the setter name alone would not tell you
     * which.
     */
    public CustomRequestBuilder<TranscodeType> addListener(com.bumptech.glide.e.g<TranscodeType> requestListener) {
        return (CustomRequestBuilder) super.a(requestListener);
    }

    public CustomRequestBuilder<TranscodeType> addThumbnailListener(com.bumptech.glide.e.g<TranscodeType> requestListener) {
        return (CustomRequestBuilder) super.b(requestListener);
    }

    /**
     * The load methods set the model on this builder and cast the result back to this type.
     * Nothing here checks the model for null.
     */
    public CustomRequestBuilder<TranscodeType> loadAny(Object model) {
        return (CustomRequestBuilder) super.a(model);
    }

    public CustomRequestBuilder<TranscodeType> loadBitmap(Bitmap bitmap) {
        return (CustomRequestBuilder) super.a(bitmap);
    }

    public CustomRequestBuilder<TranscodeType> loadDrawable(Drawable drawable) {
        return (CustomRequestBuilder) super.a(drawable);
    }

    public CustomRequestBuilder<TranscodeType> loadString(String string) {
        return (CustomRequestBuilder) super.a(string);
    }

    public CustomRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (CustomRequestBuilder) super.a(uri);
    }

    public CustomRequestBuilder<TranscodeType> loadFile(File file) {
        return (CustomRequestBuilder) super.a(file);
    }

    public CustomRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (CustomRequestBuilder) super.a(resourceId);
    }

    public CustomRequestBuilder<TranscodeType> loadBytes(byte[] model) {
        return (CustomRequestBuilder) super.a(model);
    }

    /**
     * Copying goes through the base a(), and the result is cast so settings made on the copy can
     * continue as this subclass.
     */
    public CustomRequestBuilder<TranscodeType> cloneRequest() {
        return (CustomRequestBuilder) super.a();
    }
}
