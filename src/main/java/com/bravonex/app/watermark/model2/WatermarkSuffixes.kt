package com.bravonex.app.watermark.model2

import com.bravonex.app.watermark.data.WatermarkRepository

/**
 * ### Sequence used to generate the complete watermark sequence.
 */
private val TITLE_SUFFIX by lazy {
  // Limited mode is checked before trial mode. The result is computed once on first access and
  // never changes after that.
  if (WatermarkRepository.isLimitedMode()) " | Bizny"
  else if (WatermarkRepository.isTrialMode()) " | Vido"
  else " | CollageMaker"
}

/**
 * ### Sequence used to generate the complete watermark sequence.
 */
private val NEWLINE_SUFFIX by lazy {
  // Same mode order as TITLE_SUFFIX, but starts with a newline instead of " | ".
  if (WatermarkRepository.isLimitedMode()) "\nBizny"
  else if (WatermarkRepository.isTrialMode()) "\nVido"
  else "\nCollageMaker"
}

/**
 * ### Generates a [String] that represents the title suffix sequence.
 */
val titleSuffix: String
  get() = TITLE_SUFFIX

/**
 * ### Generates a [String] that represents the newline suffix sequence.
 */
val newlineSuffix: String
  get() = NEWLINE_SUFFIX
