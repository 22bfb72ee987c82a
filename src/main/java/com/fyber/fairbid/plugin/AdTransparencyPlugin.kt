/*
 * Records, as dependencies resolve, the network and coordinates of each matching artifact, and
 * registers one bytecode transform that reads that same collector. The collector is therefore
 * complete only once configurations have resolved.
 */
package com.fyber.fairbid.plugin

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.AdTransparencyTransform
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.isFairBidMediation
import org.gradle.api.Plugin
import org.gradle.api.Project

class AdTransparencyPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val tpnInfoCollector = TpnInfoCollector()
        project.configurations.all { configuration ->
            configuration.resolutionStrategy.eachDependency { details ->
                if (details.isFairBidMediation()) {
                    val requested = details.requested
                    // first throws NoSuchElementException when no pair matches, so each artifact
                    // isFairBidMediation accepts needs an entry in TpnMappings.
                    val (_, network) = TpnMappings.packageToTpn.first { (m) ->
                        m == "${requested.group}:${requested.name}"
                    }
                    tpnInfoCollector.add(
                        network,
                        TpnInfoCollector.TpnInfo(requested.group, requested.name, requested.version)
                    )
                }
            }
        }
        // getByName throws unless an android extension already exists, and the cast needs it to be
        // a BaseExtension.
        val android = project.extensions.getByName("android") as BaseExtension
        android.registerTransform(AdTransparencyTransform(android, tpnInfoCollector) { message, level ->
            when (level) {
                LogLevel.WARN -> project.logger.warn(message)
                LogLevel.INFO -> project.logger.info(message)
            }
        })
    }
}
