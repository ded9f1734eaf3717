/*
 * Holds two LiveData streams that the store screen observes, one for bottom-bar hide events and
 * one for titles. resetState and postTitle set values directly, so LiveData requires them to run
 * on the main thread.
 */
package com.bravonex.app.store.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.store.ui.StoreActivity

class StoreViewModel : ViewModel() {

    private val stateEvent = MutableLiveData<StoreActivity.StoreEvents.BottomBarHideEvent>()

    private val titleEvent = MutableLiveData<StoreActivity.StoreEvents.TitleEvent>()

    fun getStateEvent():MutableLiveData<StoreActivity.StoreEvents.BottomBarHideEvent>{
        return stateEvent
    }

    fun getTitleEvent():MutableLiveData<StoreActivity.StoreEvents.TitleEvent>{
        return titleEvent
    }

    fun resetState(){
        // Each call sets a new event object, so observers are notified every time.
        stateEvent.value = StoreActivity.StoreEvents.BottomBarHideEvent()
    }

    fun postTitle(title:String){
        titleEvent.value = StoreActivity.StoreEvents.TitleEvent(title)
    }

}
