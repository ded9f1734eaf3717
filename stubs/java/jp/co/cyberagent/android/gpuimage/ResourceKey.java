package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the forked GPUImage's keys of a surface's raw resources (see GPUImageFilter here). */
public enum ResourceKey {
    OVERLAY
}
