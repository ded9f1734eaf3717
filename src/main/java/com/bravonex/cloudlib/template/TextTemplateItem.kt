package com.bravonex.cloudlib.template

/**
 * One text layer of a template (a missing class: written from its callers, the text layer
 * converters): its text, font, colours, border, shadow and place on the canvas (centre in percent,
 * rotation in degrees).
 */
class TextTemplateItem {
    var text: String? = null
    var fontPath: String? = null
    var fontName: String? = null
    var fontIndex = -1
    var fontSize = 0
    var textColor = 0
    var textAlpha = 255
    var textStyle = 0
    var borderColor = 0
    var borderWidth = 0f
    var backgroundColor = 0
    var shadowEnabled = false
    var shadowColor = 0
    var shadowRadius = 0f
    var shadowDx = 0f
    var shadowDy = 0f
    var alignment = 0
    var groupAlignment = -1
    var letterSpacing = 0f
    var lineSpacing = 1f
    var curveArcPermille = 0
    var rotation = 0f
    var centerX = 0f
    var centerY = 0f
    var scale = 0f
    var originalScale = 0f
    var canvasWidth = 0f
    var canvasHeight = 0f
    var absolutePosition = false
    var viewIndex = 0
    var textSelections: java.util.ArrayList<com.bravonex.baselib.resourcemap.TextSelectionColor>? = null
}
