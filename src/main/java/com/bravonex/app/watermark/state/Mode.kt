package com.bravonex.app.watermark.state

/**
 * ## Categories of modes used by our app.
 *
 */
sealed class Mode {
	/**
	 * ### Activated state.
	 *
	 */
	object Enabled : Mode(){}
	
	/**
	 * ### Deactivated state.
	 *
	 */
	object Disabled : Mode(){}
}
