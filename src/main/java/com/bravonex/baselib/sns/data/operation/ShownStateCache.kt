/*
 * Records which operation posts have been shown, in an id-keyed map held by the shared INSTANCE.
 */
package com.bravonex.baselib.sns.data.operation

class ShownStateCache {
    private val shownStates = mutableMapOf<Int, OfficialOperationPostInfoData>()

    companion object {
        val INSTANCE = ShownStateCache()
    }

    fun isShown(id: Int): Boolean {
        // An id with no entry counts as not shown.
        return shownStates.get(id)?.isShown() == true
    }

    data class OfficialOperationPostInfoData(var id:Int, var shown:Boolean, var time:Long) {

        constructor():this(0,false, 0){}

        fun isShown():Boolean {
            return shown
        }
    }
}
