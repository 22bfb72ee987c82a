/*
 * Collects, per network, the coordinates of each resolved artifact once; a repeat with equal
 * group, name and version is dropped by data-class equality.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork

class TpnInfoCollector {

    data class TpnInfo(val group: String, val name: String, val version: String?)

    val tpnInfoMap = mutableMapOf<MediationNetwork, MutableList<TpnInfo>>()

    fun add(network: MediationNetwork, tpnInfo: TpnInfo) {
        val list = tpnInfoMap.getOrPut(network) { mutableListOf() }
        if (tpnInfo !in list) {
            list.add(tpnInfo)
        }
    }
}
