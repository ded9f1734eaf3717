/*
 * Process-wide holder of the current filter selection, filter state and effect parameter values.
 * Every accessor locks on the object itself, so threads see consistent values. hasActiveFilter
 * combines the three selection sources into one answer, and reset clears the selection but keeps
 * the effect settings.
 */
package com.bravonex.imagelib.filter

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo
import com.bravonex.imagelib.filter.selection.SelectionUtil
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import com.bravonex.imagelib.core.state.FilterState

object FilterManager {

    private var globalGroupInfo: FilterGroupInfo? = null

    var groupInfo: FilterGroupInfo?
        get() = synchronized(this) { globalGroupInfo }
        set(value) = synchronized(this) { globalGroupInfo = value }

    private var _filterInfo: IFilterInfo? = null

    val filterInfo: IFilterInfo? get() = synchronized(this) { _filterInfo }

    private var _state: FilterState? = FilterState()

    var state: FilterState?
        get() = synchronized(this) { _state }
        set(value) = synchronized(this) { _state = value }

    fun hasActiveFilter(): Boolean {
        return synchronized(this) {
            // The checks run in order: an applied state wins, then a selected group filter with a
            // non-zero type, then the stored filter info with a non-zero type. No filter info
            // gives false, and state must be non-null here.
            if (_state!!.isApplied) {
                true
            } else {
                if (SelectionUtil.hasSelection(globalGroupInfo) && globalGroupInfo!!.selFilterInfo.type != 0) {
                    true
                } else _filterInfo?.let { it.type != 0 } ?: false
            }
        }
    }


    private val settings = ValueStore<EffectParam.ParamKey>()


    init {
        settings.setValueType(EffectParam.ParamKey.ALPHA_BLEND, ValueType.IntType)
        settings.setValueType(EffectParam.ParamKey.GLITCH_OFFSET, ValueType.FLOAT)
        settings.setValueType(EffectParam.ParamKey.GLITCH2_OFFSET, ValueType.FLOAT)
        settings.setValueType(EffectParam.ParamKey.GLITCH3_OFFSET, ValueType.FLOAT)

        // Every default is passed as a float, including ALPHA_BLEND, which is registered as
        // IntType.
        settings.setValue(EffectParam.ParamKey.ALPHA_BLEND, 100F)
        settings.setValue(EffectParam.ParamKey.GLITCH_OFFSET, 87.5F)
        settings.setValue(EffectParam.ParamKey.GLITCH2_OFFSET, 51.875F)
        settings.setValue(EffectParam.ParamKey.GLITCH3_OFFSET, 77.77F)
    }

    fun <T> getValue(type: EffectParam.ParamKey): T = synchronized(this) {
        settings.getValue(type)
    }

    fun setValue(type: EffectParam.ParamKey, value: Number) = synchronized(this) {
        settings.setValue(type, value)
    }

    /**
     * Reads the stored number and truncates it with toInt, so 100F reads back as 100. The nested
     * synchronized calls re-enter the same monitor.
     */
    var alphaBlend: Int
        get() = synchronized(this) { getValue<Number>(EffectParam.ParamKey.ALPHA_BLEND).toInt() }
        set(value) {
            synchronized(this) { setValue(EffectParam.ParamKey.ALPHA_BLEND ,value) }
        }

    /**
     * settings are left untouched, so effect values survive a reset.
     */
    fun reset() = synchronized(this) {
        globalGroupInfo = null
        _filterInfo = null
        _state = FilterState()
    }


}
