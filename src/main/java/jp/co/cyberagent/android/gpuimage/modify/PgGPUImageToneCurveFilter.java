package jp.co.cyberagent.android.gpuimage.modify;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

/** The tone curve (.acv) stage of the skin filter packs. */
public class PgGPUImageToneCurveFilter extends GPUImageToneCurveFilter {
}
