/*
 * Wraps a fragment shader supplied by the caller as a filter and feeds it a set of glitch
 * uniforms. Each value is held in a Kotlin property so it can be set before the GL program exists.
 * onInit looks up the uniform locations, and onInitialized then pushes every held value into them.
 * Setter calls made after that send the new value to the shader straight away through the stored
 * location.
 */
package jp.co.cyberagent.android.gpuimage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import android.opengl.GLES20

class GPUImageGlitch2Filter(fragmentShader: String) :
  GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, fragmentShader) {
  val TAG = "Glitch2"

  // Uniform locations stay null until onInit() has run
  private var directionLocation: Int? = null

  private var offsetLocation: Int? = null
  private var VDisplacementLocation: Int? = null
  private var phaseShiftLocation: Int? = null
  private var amplitudeLocation: Int? = null
  private var noiseScaleLocation: Int? = null
  private var colorModeLocation: Int? = null

  var mDirection = 1
  var colorMode = 2
    set(colorMode) {
      field = colorMode
      // While the location is still null, before onInit, only the field is stored; onInitialized
      // later sends the value to the shader.
      colorModeLocation?.let { setInteger(it, colorMode) }
    }
  var mOffset = 0.0f
  var mAmplitude = 1f
  var mPhaseShift = 0f
  var mVDisplacement = 0f
  var mNoiseScale = 0.05f

  override fun onInit() {
    super.onInit()

    // The shader passed to the constructor must declare these uniform names; for a name it lacks,
    // glGetUniformLocation returns -1.
    directionLocation = GLES20.glGetUniformLocation(program, "direction")
    colorModeLocation = GLES20.glGetUniformLocation(program, "colorMode")
    offsetLocation = GLES20.glGetUniformLocation(program, "offset")
    VDisplacementLocation = GLES20.glGetUniformLocation(program, "vDisplacement")
    phaseShiftLocation = GLES20.glGetUniformLocation(program, "phaseShift")
    amplitudeLocation = GLES20.glGetUniformLocation(program, "amplitude")
    noiseScaleLocation = GLES20.glGetUniformLocation(program, "noiseScale")
  }

  override fun onInitialized() {
    super.onInitialized()
    setDirection(mDirection);
    // Assigning the property to itself runs the custom setter, which uploads the stored colour
    // mode now that its location is known.
    colorMode = colorMode
    setOffset(mOffset);
    setPhaseShift(mPhaseShift)
    setAmplitude(mAmplitude)
    this.setVDisplacement(mVDisplacement)
    this.setNoiseScale(mNoiseScale)
  }

  fun setDirection(direction: Int) {
    mDirection = direction
    directionLocation?.let { setInteger(it, mDirection) }
  }

  fun setOffset(offset: Float) {
    mOffset = offset
    offsetLocation?.let { setFloat(it, mOffset) }
  }

  fun setVDisplacement(displacement: Float) {
    mVDisplacement = displacement
    VDisplacementLocation?.let { setFloat(it, mVDisplacement) }
  }

  fun setPhaseShift(phaseShift: Float) {
    mPhaseShift = phaseShift
    phaseShiftLocation?.let { setFloat(it, mPhaseShift) }
  }

  fun setAmplitude(amplitude: Float) {
    mAmplitude = amplitude
    amplitudeLocation?.let { setFloat(it, mAmplitude) }
  }

  fun setNoiseScale(noiseScale: Float) {
    mNoiseScale = noiseScale
    noiseScaleLocation?.let { setFloat(it, mNoiseScale) }
  }
}
