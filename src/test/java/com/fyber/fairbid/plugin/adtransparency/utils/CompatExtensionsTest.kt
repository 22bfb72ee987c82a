/*
 * Tests two jar helpers: matching a jar input to a network from the collector, and deleting named
 * entries from a jar in place.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.example.jarInput
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompatExtensionsTest {

    @Test
    fun getMediationNetworkMatchesByCoordinatesFileNameOrReleaseJar() {
        val collector = TpnInfoCollector()
        collector.add(MediationNetwork.PANGLE, TpnInfoCollector.TpnInfo("com.pangle.global", "ads-sdk", "5.5.0"))
        collector.add(MediationNetwork.IRONSOURCE, TpnInfoCollector.TpnInfo("com.ironsource.sdk", "mediationsdk", "7.5.0"))
        collector.add(MediationNetwork.FAIRBID, TpnInfoCollector.TpnInfo("com.fyber", "fairbid-sdk", "3.40.0"))

        // Pangle matches on the input name's coordinates even though the file is just classes.jar.
        assertEquals(
            MediationNetwork.PANGLE,
            jarInput("com.pangle.global:ads-sdk:5.5.0", File("classes.jar")).getMediationNetwork(collector)
        )
        // Here the name says nothing, and the file name artifact-version.jar decides.
        assertEquals(
            MediationNetwork.IRONSOURCE,
            jarInput("app", File("mediationsdk-7.5.0.jar")).getMediationNetwork(collector)
        )
        // A release jar matches on artifact name alone; its file name carries no 3.40.0.
        assertEquals(
            MediationNetwork.FAIRBID,
            jarInput("app", File("fairbid-sdk-release-1.jar")).getMediationNetwork(collector)
        )
        // junit is in no collector entry, so it gets no network.
        assertNull(jarInput("junit:junit:4.13.2", File("junit-4.13.2.jar")).getMediationNetwork(collector))
    }

    @Test
    fun removeFilesDropsExactlyTheNamedEntries() {
        val jar = File.createTempFile("sdk", ".jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            listOf("a/B.class", "a/Bc.class", "a/b/B.class").forEach {
                zip.putNextEntry(ZipEntry(it))
                zip.write(it.toByteArray())
            }
        }

        // Only the exact path goes: a/Bc.class shares its prefix and a/b/B.class its file name.
        jar.removeFiles(listOf("a/B.class"))

        ZipFile(jar).use { zip ->
            val entries = zip.entries().toList()
            assertEquals(listOf("a/Bc.class", "a/b/B.class"), entries.map { it.name })
            entries.forEach { assertEquals(it.name, zip.getInputStream(it).readBytes().decodeToString()) }
        }
        jar.delete()
    }
}
