/*
 * Acts as a coroutine scope on the main dispatcher and relays layout events to observers through
 * two LiveData streams. Callers use postPrimaryEvent or postSecondaryEvent depending on which
 * observers should receive the event.
 */
package com.bravonex.app.release.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.bravonex.app.release.viewmodel.event.LayoutEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.SupervisorJob

class LayoutViewModel : ViewModel(), CoroutineScope {

    /**
     * Under a SupervisorJob, one failing child coroutine does not cancel its siblings.
     */
    private val job = SupervisorJob(null)

    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    private val eventChannel = Channel<LayoutEvent>(Int.MAX_VALUE)

    val primaryEvents = MutableLiveData<LayoutEvent>()

    val secondaryEvents = MutableLiveData<LayoutEvent>()


    override fun onCleared() {
        // Cancelling the job ends every coroutine launched in this scope before the ViewModel goes
        // away.
        job.cancel()
        super.onCleared()
    }

    fun postPrimaryEvent(event: LayoutEvent) {
        // postValue may be called from any thread and delivers on the main thread; if several
        // posts arrive before delivery, observers see only the last.
        primaryEvents.postValue(event)
    }

    fun postSecondaryEvent(event: LayoutEvent) {
        secondaryEvents.postValue(event)
    }

}
