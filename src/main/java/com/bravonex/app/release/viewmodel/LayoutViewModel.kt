package com.bravonex.app.release.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.t
import com.bravonex.app.release.viewmodel.event.LayoutEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ba
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cr

/**
 * A ViewModel that is also a CoroutineScope, with its context built from job.
 */
class LayoutViewModel : ViewModel(), CoroutineScope {

    private val job = cr.a(null)

    /**
     * Adding job to the context ties coroutines launched in this scope to that job.
     */
    override val coroutineContext: CoroutineContext = ba.b().a() + job

    /**
     * The capacity of Int.MAX_VALUE lets sends go through without waiting on a full buffer.
     */
    private val eventChannel = Channel<LayoutEvent>(Int.MAX_VALUE)

    val primaryEvents = t<LayoutEvent>()

    val secondaryEvents = t<LayoutEvent>()


    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Events are posted to two separate streams so that each observer gets only the stream it
     * subscribes to.
     */
    fun postPrimaryEvent(event: LayoutEvent) {
        primaryEvents.a(event)
    }

    fun postSecondaryEvent(event: LayoutEvent) {
        secondaryEvents.a(event)
    }

}
