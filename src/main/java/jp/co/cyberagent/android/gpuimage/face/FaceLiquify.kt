package jp.co.cyberagent.android.gpuimage.face

/**
 * One face-shaping setting for a contour point id (44, 46, 48, 50) or the jaw (52); a null value
 * leaves that part as it is.
 */
data class FaceLiquify @JvmOverloads constructor(
  val point: Int?,
  val shaping: Int? = null,
  val radiusRatio: Float? = null,
  val level: Float? = null,
  val offsetVertical: Float? = null,
  val offsetHorizontal: Float? = null
)
