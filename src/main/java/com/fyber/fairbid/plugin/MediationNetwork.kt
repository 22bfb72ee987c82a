/*
 * Networks TpnMappings assigns artifacts to and each injector declares.
 */
package com.fyber.fairbid.plugin

enum class MediationNetwork {
    FAIRBID,
    IRONSOURCE,
    MINTEGRAL,
    PANGLE
}
