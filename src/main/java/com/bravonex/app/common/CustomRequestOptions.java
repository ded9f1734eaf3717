/*
 * Glide request options whose chained setters keep returning CustomRequestOptions rather than
 * plain RequestOptions. Each overridden option method forwards to a named helper that calls the
 * matching base method and casts the result back. The casts depend on the base returning this
 * instance or a copy made through clone(), which goes to cloneOptions and so keeps the subclass.
 * CustomRequestManager converts incoming options to this class before storing them.
 */
package com.bravonex.app.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Declared final, so no further subclass can override these forwarding methods, and the casts meet
 * only this class.
 */
public final class CustomRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public CustomRequestOptions placeholder(int placeholderResId) {
        return setPlaceholderResId(placeholderResId);
    }

    @Override
    public CustomRequestOptions frame(long frameTimeMicros) {
        // The frame position is given in microseconds, so 1.5 seconds into a video is 1_500_000.
        return setFrameTimeMicros(frameTimeMicros);
    }

    @Override
    public CustomRequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public CustomRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions format(DecodeFormat format) {
        return setDecodeFormat(format);
    }

    @Override
    public CustomRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions signature(Key signature) {
        return setSignature(signature);
    }

    @Override
    public CustomRequestOptions set(Option option, Object value) {
        // The untyped override hands option and value to setOption without a type check; calling
        // setOption directly keeps Option<Y> and Y matched.
        return setOption(option, value);
    }

    @Override
    public CustomRequestOptions transform(Transformation transformation) {
        // Any Transformation passes this override, while setBitmapTransformation declares
        // Transformation<Bitmap>; only direct calls to the helper get the Bitmap type check.
        return setBitmapTransformation(transformation);
    }

    @Override
    public CustomRequestOptions decode(Class clazz) {
        return setResourceClass(clazz);
    }

    @Override
    public CustomRequestOptions useAnimationPool(boolean useAnimationPool) {
        return setUseAnimationPool(useAnimationPool);
    }

    @Override
    public CustomRequestOptions error(int errorResId) {
        return setErrorResId(errorResId);
    }

    @Override
    public CustomRequestOptions placeholder(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public CustomRequestOptions apply(BaseRequestOptions other) {
        // Merges another set of options into this one through applyOptions and returns the merged
        // result as the subclass.
        return applyOptions(other);
    }

    @Override
    public CustomRequestOptions skipMemoryCache(boolean skip) {
        return setSkipMemoryCache(skip);
    }

    @Override
    public CustomRequestOptions override(int width, int height) {
        // override(300, 200) asks for a decode sized for a 300 pixel wide, 200 pixel high target
        // instead of the view's measured size.
        return setOverrideSize(width, height);
    }

    @Override
    public CustomRequestOptions clone() {
        // When auto-clone is on, the base setters copy through clone() before changing anything,
        // so routing it to cloneOptions keeps those copies in this class.
        return cloneOptions();
    }

    @Override
    public CustomRequestOptions centerCrop() {
        return centerCropOption();
    }

    @Override
    public CustomRequestOptions centerInside() {
        return centerInsideOption();
    }

    @Override
    public CustomRequestOptions fitCenter() {
        return fitCenterOption();
    }

    @Override
    public CustomRequestOptions circleCrop() {
        return circleCropOption();
    }

    @Override
    public CustomRequestOptions optionalCenterCrop() {
        return optionalCenterCropOption();
    }

    @Override
    public CustomRequestOptions optionalFitCenter() {
        return optionalFitCenterOption();
    }

    @Override
    public CustomRequestOptions dontTransform() {
        return dontTransformOption();
    }

    @Override
    public CustomRequestOptions dontAnimate() {
        // Stops animated resources such as GIFs from animating; dontAnimateOption calls the base.
        return dontAnimateOption();
    }

    @Override
    public CustomRequestOptions optionalCircleCrop() {
        // Like circleCrop, but skipped rather than failing when the decoded type has no
        // circle-crop transformation.
        return optionalCircleCropOption();
    }

    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Not marked @Override, yet it overrides the base method with the same signature; the
        // multiplier must lie between 0 and 1.
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public CustomRequestOptions setUseAnimationPool(boolean useAnimationPool) {
        return (CustomRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    public CustomRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    public CustomRequestOptions setPriority(Priority priority) {
        return (CustomRequestOptions) super.priority(priority);
    }

    public CustomRequestOptions setPlaceholder(Drawable placeholderDrawable) {
        return (CustomRequestOptions) super.placeholder(placeholderDrawable);
    }

    public CustomRequestOptions setPlaceholderResId(int placeholderResId) {
        return (CustomRequestOptions) super.placeholder(placeholderResId);
    }

    public CustomRequestOptions setErrorResId(int errorResId) {
        return (CustomRequestOptions) super.error(errorResId);
    }

    public CustomRequestOptions setSkipMemoryCache(boolean skip) {
        return (CustomRequestOptions) super.skipMemoryCache(skip);
    }

    public CustomRequestOptions setOverrideSize(int width, int height) {
        return (CustomRequestOptions) super.override(width, height);
    }

    public CustomRequestOptions setSignature(Key signature) {
        return (CustomRequestOptions) super.signature(signature);
    }

    public CustomRequestOptions cloneOptions() {
        // super.clone() makes an independent copy, so options set on the copy leave this instance
        // unchanged, and the copy keeps this object's runtime class, which lets the cast succeed.
        return (CustomRequestOptions) super.clone();
    }

    public <Y> CustomRequestOptions setOption(Option<Y> option, Y value) {
        // Type-checked form: an Option<Boolean> only accepts a Boolean value.
        return (CustomRequestOptions) super.set(option, value);
    }

    public CustomRequestOptions setResourceClass(Class<?> clazz) {
        return (CustomRequestOptions) super.decode(clazz);
    }

    public CustomRequestOptions setFrameTimeMicros(long frameTimeMicros) {
        return (CustomRequestOptions) super.frame(frameTimeMicros);
    }

    public CustomRequestOptions setDecodeFormat(DecodeFormat format) {
        return (CustomRequestOptions) super.format(format);
    }

    public CustomRequestOptions setDownsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    public CustomRequestOptions centerCropOption() {
        return (CustomRequestOptions) super.centerCrop();
    }

    public CustomRequestOptions centerInsideOption() {
        return (CustomRequestOptions) super.centerInside();
    }

    public CustomRequestOptions fitCenterOption() {
        return (CustomRequestOptions) super.fitCenter();
    }

    public CustomRequestOptions circleCropOption() {
        return (CustomRequestOptions) super.circleCrop();
    }

    public CustomRequestOptions optionalCenterCropOption() {
        return (CustomRequestOptions) super.optionalCenterCrop();
    }

    public CustomRequestOptions optionalFitCenterOption() {
        return (CustomRequestOptions) super.optionalFitCenter();
    }

    public CustomRequestOptions setBitmapTransformation(Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.transform(transformation);
    }

    public CustomRequestOptions dontTransformOption() {
        return (CustomRequestOptions) super.dontTransform();
    }

    public CustomRequestOptions applyOptions(BaseRequestOptions<?> other) {
        // Only the settings other has set are copied over, so a placeholder set here survives
        // merging an other that sets none.
        return (CustomRequestOptions) super.apply(other);
    }

    public CustomRequestOptions dontAnimateOption() {
        return (CustomRequestOptions) super.dontAnimate();
    }

    public CustomRequestOptions optionalCircleCropOption() {
        return (CustomRequestOptions) super.optionalCircleCrop();
    }
}
