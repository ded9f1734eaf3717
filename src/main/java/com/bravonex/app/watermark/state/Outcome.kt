package com.bravonex.app.watermark.state

/**
 * ## Categories of outcomes used by our app.
 *
 */
sealed class Outcome {

	/**
	 * ### A [Success] outcome.
	 *
	 */
	object Success : Outcome() {
	}

	/**
	 * ### Signals a [Failure] to an outcome.
	 */
	object Failure : Outcome() {
	}

}
