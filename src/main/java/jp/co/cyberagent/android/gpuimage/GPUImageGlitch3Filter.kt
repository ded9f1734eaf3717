/*
 * Wraps a fragment shader supplied by the caller and feeds it only a colour mode and an offset.
 * Values are held until onInit finds their uniform locations, and onInitialized then uploads them.
 * Setter calls made after that upload immediately.
 */
package jp.co.cyberagent.android.gpuimage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import android.opengl.GLES20

class GPUImageGlitch3Filter(fragmentShader: String) :
  GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, fragmentShader) {
  val TAG = "Glitch3"

  // Uniform locations stay null until onInit() has run
  private var offsetLocation: Int? = null
  private var colorModeLocation: Int? = null

  var colorMode = 2
    set(colorMode) {
      field = colorMode
      colorModeLocation?.let { setInteger(it, colorMode) }
    }
  var mOffset = 0.0f

  override fun onInit() {
    super.onInit()
    colorModeLocation = GLES20.glGetUniformLocation(program, "colorMode")
    offsetLocation = GLES20.glGetUniformLocation(program, "offset")
  }

  override fun onInitialized() {
    super.onInitialized()
    // Assigning the property to itself triggers its setter, which pushes the held mode to the
    // shader.
    colorMode = colorMode
    setOffset(mOffset)
  }

  fun setOffset(offset: Float) {
    mOffset = offset
    offsetLocation?.let { setFloat(it, mOffset) }
  }
}
