package com.bravonex.app.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Subclass of the library's request options that re-exposes each short-named setter under a
 * readable name and narrows the return type, so calls can be chained without casting back.
 */
public final class CustomRequestOptions extends RequestOptions implements Cloneable {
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

    @Override
    public BaseRequestOptions a(boolean useAnimationPool) {
        return setUseAnimationPool(useAnimationPool);
    }

    /**
     * Copying goes through cloneOptions, so clone and b both hand back the same copy.
     */
    @Override
    public BaseRequestOptions b() {
        return cloneOptions();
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
    public BaseRequestOptions b(boolean useCrossFade) {
        return setUseCrossFade(useCrossFade);
    }

    @Override
    public BaseRequestOptions c(int width, int height) {
        return setOverrideSize(width, height);
    }

    /**
     * Object.clone is routed to cloneOptions, so a copy keeps this subclass type and its options.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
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

    @Override
    public BaseRequestOptions l() {
        return dontAnimateOption();
    }

    @Override
    public BaseRequestOptions m() {
        return optionalCircleCropOption();
    }

    /**
     * Every readable setter calls the base implementation and casts its result to this class. The
     * cast holds only while the base returns the receiver or a copy of it, and a copy keeps this
     * subclass type.
     */
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setUseAnimationPool(boolean useAnimationPool) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setPriority(Priority priority) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setPlaceholder(Drawable placeholderDrawable) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setRetryCount(int retryCount) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setErrorResId(int errorResId) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setUseCrossFade(boolean useCrossFade) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setOverrideSize(int width, int height) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions applyTransformation(Key transform) {
        (= unchanged, see tables)
    }

    /**
     * The copy is cast to this class, so chaining can continue on it without affecting the
     * original.
     */
    public CustomRequestOptions cloneOptions() {
        return (CustomRequestOptions) super.onActive();
    }

    /**
     * The type parameter ties the value to the option's declared type, which the short override
     * gives up by taking a raw option and an Object.
     */
    public <Y> CustomRequestOptions setOption(Option<Y> option, Y value) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setTranscodeClass(Class<?> clazz) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setTimeout(long timeout) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions applyCustomOption(DecodeFormat option) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setDownsample(DownsampleStrategy downsampleStrategy) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions centerCropOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions centerInsideOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions fitCenterOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions circleCropOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions optionalCenterCropOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions optionalFitCenterOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions setBitmapTransformation(Transformation<Bitmap> transformation) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions dontTransformOption() {
        (= unchanged, see tables)
    }

    /**
     * Merges another options object into this one. CustomRequestManager uses this to turn plain
     * options into this subclass.
     */
    public CustomRequestOptions applyOptions(BaseRequestOptions<?> other) {
        (= unchanged, see tables)
    }

    public CustomRequestOptions dontAnimateOption() {
        (= unchanged, see tables)
    }

    public CustomRequestOptions optionalCircleCropOption() {
        (= unchanged, see tables)
    }
}
