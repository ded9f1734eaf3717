package com.bravonex.app.watermark.model2

/**
 * ### Our illustrational items representation for categories of effects.
 *
 */
class EffectItem : WatermarkItem2(id = 0, type = ItemType.Effect.value) {}
