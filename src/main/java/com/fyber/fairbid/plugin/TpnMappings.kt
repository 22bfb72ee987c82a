/*
 * Pairs each artifact's group:name with its network. Both Mintegral artifacts map to MINTEGRAL,
 * and the plugin takes the first pair whose key matches.
 */
package com.fyber.fairbid.plugin

object TpnMappings {
    val packageToTpn = listOf(
        "com.fyber:fairbid-sdk" to MediationNetwork.FAIRBID,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:same" to MediationNetwork.MINTEGRAL,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE
    )
}
