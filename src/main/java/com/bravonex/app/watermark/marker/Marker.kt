package com.bravonex.app.watermark.marker

/**
 * ### Our marker interface that marks our classes.
 */
interface Marker
