/*
 * Implements all three animation callbacks with empty bodies, for places that need a listener that
 * reacts to nothing.
 */
package com.bravonex.app.release

import android.view.animation.Animation

/**
 * 空的事件监听器.
 *
 */
class EmptyAnimationListener : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
