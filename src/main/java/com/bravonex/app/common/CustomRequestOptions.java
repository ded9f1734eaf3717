package com.bravonex.app.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Subclass of the library's request options that re-exposes each short-named setter under a
 * readable name and narrows the return type, so calls can be chained without casting back.
 */
public final class CustomRequestOptions extends com.bumptech.glide.e.h implements Cloneable {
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

    @Override
    public com.bumptech.glide.e.a_2 a(boolean useAnimationPool) {
        return setUseAnimationPool(useAnimationPool);
    }

    /**
     * Copying goes through cloneOptions, so clone and b both hand back the same copy.
     */
    @Override
    public com.bumptech.glide.e.a_2 b() {
        return cloneOptions();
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
    public com.bumptech.glide.e.a_2 b(boolean useCrossFade) {
        return setUseCrossFade(useCrossFade);
    }

    @Override
    public com.bumptech.glide.e.a_2 c(int width, int height) {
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

    @Override
    public com.bumptech.glide.e.a_2 l() {
        return dontAnimateOption();
    }

    @Override
    public com.bumptech.glide.e.a_2 m() {
        return optionalCircleCropOption();
    }

    /**
     * Every readable setter calls the base implementation and casts its result to this class. The
     * cast holds only while the base returns the receiver or a copy of it, and a copy keeps this
     * subclass type.
     */
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestOptions) super.a(sizeMultiplier);
    }

    public CustomRequestOptions setUseAnimationPool(boolean useAnimationPool) {
        return (CustomRequestOptions) super.a(useAnimationPool);
    }

    public CustomRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.b.j diskCacheStrategy) {
        return (CustomRequestOptions) super.a(diskCacheStrategy);
    }

    public CustomRequestOptions setPriority(com.bumptech.glide.i priority) {
        return (CustomRequestOptions) super.a(priority);
    }

    public CustomRequestOptions setPlaceholder(Drawable placeholderDrawable) {
        return (CustomRequestOptions) super.b(placeholderDrawable);
    }

    public CustomRequestOptions setRetryCount(int retryCount) {
        return (CustomRequestOptions) super.a(retryCount);
    }

    public CustomRequestOptions setErrorResId(int errorResId) {
        return (CustomRequestOptions) super.b(errorResId);
    }

    public CustomRequestOptions setUseCrossFade(boolean useCrossFade) {
        return (CustomRequestOptions) super.b(useCrossFade);
    }

    public CustomRequestOptions setOverrideSize(int width, int height) {
        return (CustomRequestOptions) super.c(width, height);
    }

    public CustomRequestOptions applyTransformation(com.bumptech.glide.load.g transform) {
        return (CustomRequestOptions) super.a(transform);
    }

    /**
     * The copy is cast to this class, so chaining can continue on it without affecting the
     * original.
     */
    public CustomRequestOptions cloneOptions() {
        return (CustomRequestOptions) super.b();
    }

    /**
     * The type parameter ties the value to the option's declared type, which the short override
     * gives up by taking a raw option and an Object.
     */
    public <Y> CustomRequestOptions setOption(com.bumptech.glide.load.h<Y> option, Y value) {
        return (CustomRequestOptions) super.a(option, value);
    }

    public CustomRequestOptions setTranscodeClass(Class<?> clazz) {
        return (CustomRequestOptions) super.a(clazz);
    }

    public CustomRequestOptions setTimeout(long timeout) {
        return (CustomRequestOptions) super.a(timeout);
    }

    public CustomRequestOptions applyCustomOption(com.bumptech.glide.load.b_2 option) {
        return (CustomRequestOptions) super.a(option);
    }

    public CustomRequestOptions setDownsample(com.bumptech.glide.load.d.a.j downsampleStrategy) {
        return (CustomRequestOptions) super.a(downsampleStrategy);
    }

    public CustomRequestOptions centerCropOption() {
        return (CustomRequestOptions) super.e();
    }

    public CustomRequestOptions centerInsideOption() {
        return (CustomRequestOptions) super.f();
    }

    public CustomRequestOptions fitCenterOption() {
        return (CustomRequestOptions) super.g();
    }

    public CustomRequestOptions circleCropOption() {
        return (CustomRequestOptions) super.h();
    }

    public CustomRequestOptions optionalCenterCropOption() {
        return (CustomRequestOptions) super.i();
    }

    public CustomRequestOptions optionalFitCenterOption() {
        return (CustomRequestOptions) super.j();
    }

    public CustomRequestOptions setBitmapTransformation(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (CustomRequestOptions) super.a(transformation);
    }

    public CustomRequestOptions dontTransformOption() {
        return (CustomRequestOptions) super.k();
    }

    /**
     * Merges another options object into this one. CustomRequestManager uses this to turn plain
     * options into this subclass.
     */
    public CustomRequestOptions applyOptions(com.bumptech.glide.e.a_2<?> other) {
        return (CustomRequestOptions) super.b(other);
    }

    public CustomRequestOptions dontAnimateOption() {
        return (CustomRequestOptions) super.l();
    }

    public CustomRequestOptions optionalCircleCropOption() {
        return (CustomRequestOptions) super.m();
    }
}
