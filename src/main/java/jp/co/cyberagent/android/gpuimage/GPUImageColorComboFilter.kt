/*
 * Runs a colour adjustment and then a sharpen pass as one filter group. Each setter forwards to
 * whichever of the two held filters owns that parameter, so values can change after construction
 * without rebuilding the group.
 */
package jp.co.cyberagent.android.gpuimage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter

class GPUImageColorComboFilter : GPUImageFilterGroup {

  private val colorFilter: GPUImageColorFilter
  private val sharpenFilter: GPUImageSharpenFilter

  constructor() : this(0.0f, 1f, 1.0f, 90f, 0.0f)

  constructor(
    brightness: Float,
    contrast: Float,
    saturation: Float,
    hue: Float,
    sharpness: Float
  ) : super() {
    this.colorFilter = GPUImageColorFilter(brightness, contrast, saturation, hue)
    this.sharpenFilter = GPUImageSharpenFilter(sharpness)
    // The order of addFilter calls sets the pass order: colour runs first and its output is then
    // sharpened.
    addFilter(colorFilter)
    addFilter(sharpenFilter)
  }

  fun setBrightness(brightness: Float) {
    colorFilter.setBrightness(brightness)
  }

  fun setContrast(contrast: Float) {
    colorFilter.setContrast(contrast)
  }

  fun setSaturation(saturation: Float) {
    colorFilter.setSaturation(saturation)
  }

  fun setHue(hue: Float) {
    colorFilter.setHue(hue)
  }

  fun setSharpness(sharpness: Float) {
    sharpenFilter.setSharpness(sharpness)
  }
}
