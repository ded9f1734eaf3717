package jp.co.cyberagent.android.gpuimage;

/**
 * The name a filter pack gives the skin blur entry; the pack's entry is rendered by
 * GPUImageHighPassSkinSmoothingFilter.
 */
public class GPUImageSkinBilateralBlurFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter {
}
