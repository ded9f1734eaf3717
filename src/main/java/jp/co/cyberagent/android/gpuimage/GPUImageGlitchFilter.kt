/*
 * Produces a channel-split glitch with a built-in fragment shader. The shader samples the texture
 * at the pixel shifted forward and backward by offset along one axis, then builds the output
 * colour from channels of those two samples and, in some modes, the unshifted pixel. The
 * direction, colour mode and offset given to the constructor are kept in fields and uploaded in
 * onInit once the uniform locations are known. The setters store and upload each new value after
 * that.
 */
package jp.co.cyberagent.android.gpuimage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import android.opengl.GLES20

class GPUImageGlitchFilter @JvmOverloads constructor(
  private var mDirection: Int = DIRECTION_HORIZONTAL,
  private var mColorMode: Int = COLOR_MODE_1,
  private var mOffset: Float = OFFSET_DEFAULT
) : GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GLITCH_FRAGMENT_SHADER) {

  /**
   * These location fields start at 0 and are only assigned in onInit.
   */
  private var mDirectionLocation = 0
  private var mColorModeLocation = 0
  private var mOffsetLocation = 0

  override fun onInit() {
    super.onInit()
    mDirectionLocation = GLES20.glGetUniformLocation(program, "direction")
    mColorModeLocation = GLES20.glGetUniformLocation(program, "colorMode")
    mOffsetLocation = GLES20.glGetUniformLocation(program, "offset")
    // Re-applying the stored values here uploads the constructor arguments, or any values set
    // earlier, to the freshly looked-up locations.
    setDirection(mDirection)
    setColorMode(mColorMode)
    setOffset(mOffset)
  }

  fun setDirection(direction: Int) {
    this.mDirection = direction
    setInteger(mDirectionLocation, mDirection)
  }

  fun setColorMode(colorMode: Int) {
    this.mColorMode = colorMode
    setInteger(mColorModeLocation, colorMode)
  }

  fun setOffset(offset: Float) {
    this.mOffset = offset
    setFloat(mOffsetLocation, mOffset)
  }

  companion object {
    /**
     * Only 1 and 2 shift anything in the shader; any other direction leaves both samples at the
     * original coordinate.
     */
    val DIRECTION_HORIZONTAL = 1
    val DIRECTION_VERTICAL = 2

    /**
     * Modes 1 to 6 each choose a channel mix; any other value outputs the forward-shifted sample
     * unchanged.
     */
    val COLOR_MODE_1 = 1
    val COLOR_MODE_2 = 2
    val COLOR_MODE_3 = 3
    val COLOR_MODE_4 = 4
    val COLOR_MODE_5 = 5
    val COLOR_MODE_6 = 6

    /**
     * The offset is in texture coordinates from 0 to 1, so 0.15 shifts samples by 15% of the image
     * width or height.
     */
    val OFFSET_DEFAULT = 0.15f

    /**
     * fixShiftedValue clamps coordinates to the range 0 to 1, so near an edge the samples repeat
     * the border pixel. With offset 0.15 and x = 0.9, the forward sample reads x = 1.0 and the
     * backward sample reads x = 0.75. Mode 1 takes red from the forward sample, green from the
     * original pixel and blue from the backward sample. Modes 1 to 6 force alpha to 1.
     */
    private val GLITCH_FRAGMENT_SHADER = "" +
        "varying highp vec2 textureCoordinate;" +
        "" +
        "uniform sampler2D inputImageTexture;" +
        "uniform int direction;" +
        "uniform int colorMode;" +
        "uniform lowp float offset;" +
        "highp float shiftedX;" +
        "highp float shiftedY;" +
        "highp float shiftedX2;" +
        "highp float shiftedY2;" +
        "" +
        "highp float fixShiftedValue(highp float shiftedValue) {" +
        "    if (shiftedValue > 1.0) {" +
        "        return 1.0;" +
        "    } else if (shiftedValue < 0.0) {" +
        "        return 0.0;" +
        "    }" +
        "    return shiftedValue;" +
        "}" +
        "" +
        "void main() {" +
        "    shiftedX = textureCoordinate.x;" +
        "    shiftedY = textureCoordinate.y;" +
        "    shiftedX2 = textureCoordinate.x;" +
        "    shiftedY2 = textureCoordinate.y;" +
        "    if (direction == 1) {" +
        "        shiftedX = textureCoordinate.x + offset;" +
        "        shiftedX2 = textureCoordinate.x - offset;" +
        "        shiftedX = fixShiftedValue(shiftedX);" +
        "        shiftedX2 = fixShiftedValue(shiftedX2);" +
        "    } else if (direction == 2) {" +
        "        shiftedY = textureCoordinate.y + offset;" +
        "        shiftedY2 = textureCoordinate.y - offset;" +
        "        shiftedY = fixShiftedValue(shiftedY);" +
        "        shiftedY2 = fixShiftedValue(shiftedY2);" +
        "    }" +
        "    lowp vec4 textureColor = texture2D(inputImageTexture, vec2(shiftedX, shiftedY));" +
        "    lowp vec4 textureColor2 = texture2D(inputImageTexture, vec2(shiftedX2, shiftedY2));" +
        "" +
        "    if ( 1 <= colorMode && colorMode <= 3) {" +
        "        lowp vec4 oriTextureColor = texture2D(inputImageTexture, textureCoordinate);" +
        "        if (colorMode == 1) {" +
        "            gl_FragColor = vec4(textureColor.r, oriTextureColor.g, textureColor2.b, 1.0);" +
        "        } else if (colorMode == 2) {" +
        "            gl_FragColor = vec4(textureColor.r, textureColor2.g, oriTextureColor.b, 1.0);" +
        "        } else if (colorMode == 3) {" +
        "            gl_FragColor = vec4(oriTextureColor.r, textureColor.g, textureColor2.b, 1.0);" +
        "        }" +
        "    } else {" +
        "        if (colorMode == 4) {" +
        "            gl_FragColor = vec4(textureColor2.r, textureColor.g, textureColor2.b, 1.0);" +
        "        } else if (colorMode == 5) {" +
        "            gl_FragColor = vec4(textureColor.r, textureColor.g, textureColor2.b, 1.0);" +
        "        } else if (colorMode == 6) {" +
        "            gl_FragColor = vec4(textureColor2.r, textureColor.g, textureColor.b, 1.0);" +
        "        } else {" +
        "            gl_FragColor = textureColor;" +
        "        }" +
        "    }" +
        "}"
  }
}
