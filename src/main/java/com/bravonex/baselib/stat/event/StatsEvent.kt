/*
 * Builds a usage event from four enums, each sent as its byte value, plus the network state at the
 * time of serialization. Events go through GuardedReport's send. Equality and hashing use only the
 * four constructor enums, so two equal events can still serialize with different net_yn values.
 */
package com.bravonex.baselib.stat.event

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.network.NetworkUtils

class StatsEvent(private val feature: Module, private val act: Action,
                 private val portal: Function, private val keyFeature: Position) : GuardedReport() {

    enum class Module(val value: Byte) {
        HOME(0x01), MAIN_FUNC(0x02), SETTING(0x03)
    }

    enum class Action(val value: Byte) {
        DISPLAY(0x01), CLICK(0x02)
    }

    enum class NetworkState(val value: Byte) {
        HAS_NETWORK(0x01), NO_NETWORK(0x02)
    }

    enum class Function(val value: Byte) {
        OTHER(0x00), MAIN_FUNC(0x01), SHARE_VIA(0x02)
    }

    enum class Position(val value: Byte) {
        OTHER(0x00), GRID(0x01), EDIT(0x02), SCRAPBOOK(0x03),
        BATCH(0x04), POSTER(0x05)
    }

    /**
     * The network state is looked up each time toString runs. For example, HOME, CLICK, SHARE_VIA
     * and GRID while connected give feature=1&act=2&net_yn=1&portal=2&keyfeature=1.
     */
    override fun toString(): String {
        return "feature=${feature.value}" +
               "&act=${act.value}" +
               "&net_yn=${netYn().value}" +
               "&portal=${portal.value}" +
               "&keyfeature=${keyFeature.value}"

    }

    override fun equals(other: Any?) = this === other || ( other is StatsEvent &&
                                       feature == other.feature &&
                                       act == other.act &&
                                       portal == other.portal &&
                                       keyFeature == other.keyFeature
    )

    /**
     * Enum hashCode is identity-based, so the value is stable only within one process, which is
     * enough for hashed collections.
     */
    override fun hashCode(): Int =
            ((feature.hashCode() * 31 + act.hashCode()) * 31 + portal.hashCode()) * 31 + keyFeature.hashCode()

    companion object {
        // Uses the application context, so it works without any Activity being alive.
        private fun netYn(): NetworkState {
            return if (NetworkUtils.isNetworkConnected(TheApplication.getAppContext()))
                NetworkState.HAS_NETWORK
            else
                NetworkState.NO_NETWORK
        }
    }
}
