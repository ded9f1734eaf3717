/*
 * Builds a function event serialized as function_type=…&act=…, where events with the same type and
 * act are equal. The companion builds an event and sends it in one call.
 */
package com.bravonex.baselib.stat.event

class FunctionEvent(
    private val functionType: Byte,
    private val act: Byte) : BaseReport() {

    override fun toString(): String {
        return "function_type=$functionType&act=$act"
    }

    override fun equals(other: Any?) = this === other || ( other is FunctionEvent &&
            functionType == other.functionType &&
            act == other.act)

    override fun hashCode(): Int =
        functionType * 31 + act

    companion object {

        /**
         * Display uses act 0x01 and click uses 0x02; sendAction takes any other code.
         */
        fun sendDisplay(functionType: Byte) = FunctionEvent(functionType, 0x01).send()

        fun sendClick(functionType: Byte) = FunctionEvent(functionType, 0x02).send()

        fun sendAction(functionType: Byte, act: Byte) = FunctionEvent(functionType, act).send()
    }
}
