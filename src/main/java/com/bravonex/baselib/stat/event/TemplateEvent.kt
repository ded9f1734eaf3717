/*
 * Builds a template event serialized as function_type, template_id and act, where events with all
 * three fields the same are equal. The companion sends display (act 1) or click (act 2) events.
 */
package com.bravonex.baselib.stat.event

class TemplateEvent(
    private val functionType: Byte,
    private val templateId: String,
    private val act: Byte) : BaseReport() {

    override fun toString(): String {
        return "function_type=$functionType&template_id=$templateId&act=$act"
    }

    override fun equals(other: Any?) = this === other || ( other is TemplateEvent &&
            functionType == other.functionType &&
            templateId == other.templateId &&
            act == other.act)

    override fun hashCode(): Int =
        (functionType * 31 + templateId.hashCode()) * 31 + act

    companion object {

        /**
         * The textId argument becomes the event's templateId field.
         */
        fun sendDisplay(functionType: Byte, textId: String) = TemplateEvent(functionType, textId, 0x01).send()

        fun sendClick(functionType: Byte, textId: String) = TemplateEvent(functionType, textId, 0x02).send()
    }
}
