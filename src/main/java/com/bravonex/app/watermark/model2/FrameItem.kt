package com.bravonex.app.watermark.model2

/**
 * ### Our representation for category of frames.
 *
 */
class FrameItem : WatermarkItem2(id = 0, type = ItemType.Frame.value) {}
