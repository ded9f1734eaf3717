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
public class CustomRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {
    @Override
    public BaseRequestOptions a(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public BaseRequestOptions a(int retryCount) {
        return setRetryCount(retryCount);
    }

    @Override
    public BaseRequestOptions a(long timeout) {
        return setTimeout(timeout);
    }

    @Override
    public BaseRequestOptions a(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public BaseRequestOptions a(DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public BaseRequestOptions a(DecodeFormat option) {
        return applyCustomOption(option);
    }

    @Override
    public BaseRequestOptions a(DownsampleStrategy downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    @Override
    public BaseRequestOptions a(Key transform) {
        return applyTransformation(transform);
    }

    @Override
    public BaseRequestOptions a(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public BaseRequestOptions a(Transformation transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public BaseRequestOptions a(Class clazz) {
        return setTranscodeClass(clazz);
    }

    /**
     * Here a(boolean) maps to the cross-fade setter and b(boolean) to the cache-only setter. This
     * differs from CustomRequestOptions, where a(boolean) is the animation-pool flag, so check
     * which flag a boolean call reaches.
     */
    @Override
    public BaseRequestOptions a(boolean useCrossFade) {
        return setUseCrossFade(useCrossFade);
    }

    /**
     * Both a() and b() lead to cloneRequest, so either copy path yields this subclass.
     */
    @Override
    public RequestBuilder a() {
        return cloneRequest();
    }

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

    /**
     * a(options) and b(options) both reach applyOptions, which calls the base a(other).
     */
    @Override
    public RequestBuilder a(BaseRequestOptions other) {
        return applyOptions(other);
    }

    /**
     * a(listener) adds a request listener, while b(listener) reaches addThumbnailListener.
     */
    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    public RequestBuilder a(TransitionOptions transitionOptions) {
        return setTransitionOptions(transitionOptions);
    }

    @Override
    public RequestBuilder a(File file) {
        return loadFile(file);
    }

    @Override
    public RequestBuilder a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    /**
     * a(Object) is the catch-all model load. The typed overloads around it get the more specific
     * loader when the argument's static type matches.
     */
    @Override
    public RequestBuilder a(Object model) {
        return loadAny(model);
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
    public BaseRequestOptions b() {
        return cloneRequest();
    }

    @Override
    public BaseRequestOptions b(int errorResId) {
        return setErrorResId(errorResId);
    }

    @Override
    public BaseRequestOptions b(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public BaseRequestOptions b(BaseRequestOptions other) {
        return applyOptions(other);
    }

    @Override
    public BaseRequestOptions b(boolean onlyRetrieveFromCache) {
        return setOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public RequestBuilder b(RequestListener requestListener) {
        return addThumbnailListener(requestListener);
    }

    @Override
    public BaseRequestOptions c(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneRequest();
    }

    @Override
    public BaseRequestOptions e() {
        return centerCropOption();
    }

    @Override
    public BaseRequestOptions f() {
        return centerInsideOption();
    }

    @Override
    public BaseRequestOptions g() {
        return fitCenterOption();
    }

    @Override
    public BaseRequestOptions h() {
        return circleCropOption();
    }

    @Override
    public BaseRequestOptions i() {
        return optionalCenterCropOption();
    }

    @Override
    public BaseRequestOptions j() {
        return optionalFitCenterOption();
    }

    @Override
    public BaseRequestOptions k() {
        return dontTransformOption();
    }

    /**
     * Package-private, so builders are made inside this package, as
     * CustomRequestManager.asTypedRequest does.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setUseCrossFade(boolean useCrossFade) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setPriority(Priority priority) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setPlaceholder(Drawable placeholderDrawable) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setRetryCount(int retryCount) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setErrorResId(int errorResId) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
        return (CustomRequestBuilder) super.override(width, height);
    }

    public CustomRequestBuilder<TranscodeType> applyTransformation(Key transform) {
        (= unchanged, see tables)
    }

    public <Y> CustomRequestBuilder<TranscodeType> setOption(Option<Y> option, Y value) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setTranscodeClass(Class<?> clazz) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setTimeout(long timeout) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> applyCustomOption(DecodeFormat option) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setDownsample(DownsampleStrategy downsampleStrategy) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> centerCropOption() {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> centerInsideOption() {
        return (CustomRequestBuilder) super.fitCenter() /*or centerInside(), verify*/;
    }

    public CustomRequestBuilder<TranscodeType> fitCenterOption() {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> circleCropOption() {
        return (CustomRequestBuilder) super.centerCrop();
    }

    public CustomRequestBuilder<TranscodeType> optionalCenterCropOption() {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> optionalFitCenterOption() {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setBitmapTransformation(Transformation<Bitmap> transformation) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> dontTransformOption() {
        return (CustomRequestBuilder) super.dontAnimate();
    }

    public CustomRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> other) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> setTransitionOptions(
            TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        (= unchanged, see tables)
    }

    /**
     * Adds to the listeners rather than replacing them; the setter name alone would not tell you
     * which.
     */
    public CustomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> addThumbnailListener(RequestListener<TranscodeType> requestListener) {
        (= unchanged, see tables)
    }

    /**
     * The load methods set the model on this builder and cast the result back to this type.
     * Nothing here checks the model for null.
     */
    public CustomRequestBuilder<TranscodeType> loadAny(Object model) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadBitmap(Bitmap bitmap) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadDrawable(Drawable drawable) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadString(String string) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadUri(Uri uri) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadFile(File file) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        (= unchanged, see tables)
    }

    public CustomRequestBuilder<TranscodeType> loadBytes(byte[] model) {
        (= unchanged, see tables)
    }

    /**
     * Copying goes through the base a(), and the result is cast so settings made on the copy can
     * continue as this subclass.
     */
    public CustomRequestBuilder<TranscodeType> cloneRequest() {
        (= unchanged, see tables)
    }
}
