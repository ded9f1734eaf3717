package com.bravonex.baselib.stat.event

/**
 * Use of the text path panel: shown (key "0"), a path row shown or clicked (the path's report key;
 * "1" the clear row). Act is 0x01 for shown and 0x02 for click.
 */
class TextPathReport(
    private val source: Byte,
    private val pathKey: String,
    private val act: Byte) : BaseReport() {

    override fun toString(): String = "source=$source&path_key=$pathKey&act=$act"

    companion object {
        @JvmStatic
        fun report(source: Byte, key: String) = TextPathReport(source, key, 0x01).send()

        @JvmStatic
        fun reportShow(source: Byte, key: String) = TextPathReport(source, key, 0x01).send()

        @JvmStatic
        fun reportClick(source: Byte, key: String) = TextPathReport(source, key, 0x02).send()
    }
}
