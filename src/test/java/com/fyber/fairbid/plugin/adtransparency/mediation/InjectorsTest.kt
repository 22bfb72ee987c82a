/*
 * Runs single injectors on a pool set up like the transform's, after altering or creating SDK
 * classes in it. Each test checks the classes returned, the logs and whether the network counts as
 * fully transformed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import android.app.Activity
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.toJarPath
import java.io.File
import java.util.zip.ZipFile
import javassist.ClassPool
import javassist.Modifier
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InjectorsTest {

    private val logs = mutableListOf<Pair<LogLevel, String>>()
    private val logger = { message: String, level: LogLevel -> logs += level to message }

    /**
     * Android classes come from the jar holding Activity and interceptor classes from the FairBid
     * SDK jar, as the boot classpath and input jars give the transform.
     */
    private fun pool(vararg sdkJars: File) = ClassPool(true).apply {
        appendClassPath(File(Activity::class.java.protectionDomain.codeSource.location.toURI()).path)
        appendClassPath("target/sdk-jars/fairbid-sdk-3.40.0.jar")
        sdkJars.forEach { appendClassPath(it.path) }
    }

    @Test
    fun ironSourceLeavesAPartialMatchUntouched() {
        val jar = File("target/sdk-jars/mediationsdk-7.5.0.jar")
        val pool = pool(jar)
        // Without onPageFinished only one of the two nested-class hooks is found.
        pool.get("com.ironsource.sdk.controller.WebController\$ViewClient")
            .getDeclaredMethod("onPageFinished").name = "onPageStarted"
        val injector = IronSourceInjector(logger)

        val classes = injector.transform(pool, jar.getListOfClasses())

        // Only MessageHandler is returned; the three WebController classes are all left out.
        assertEquals(listOf("com.ironsource.sdk.controller.MessageHandler"), classes.map { it.name })
        assertFalse(injector.isNetworkFullyTransformed())
        assertEquals(LogLevel.WARN to "IronSourceInjector - Not all classes were transformed", logs.single())
        // WebController and NativeAPI must still match their jar bytes, so nothing was injected
        // into them.
        ZipFile(jar).use { zip ->
            listOf("WebController", "WebController\$NativeAPI").forEach {
                val ctClass = pool.get("com.ironsource.sdk.controller.$it")
                assertArrayEquals(it, zip.getInputStream(zip.getEntry(ctClass.toJarPath())).readBytes(), ctClass.toBytecode())
            }
        }
    }

    @Test
    fun ironSourceReachesTheControllerThroughAPrivateField() {
        val jar = File("target/sdk-jars/mediationsdk-7.5.0.jar")
        val pool = pool(jar)
        // this$0 holds NativeAPI's outer WebController; made private final, injection must still
        // succeed.
        pool.get("com.ironsource.sdk.controller.WebController\$NativeAPI")
            .getDeclaredField("this\$0").modifiers = Modifier.PRIVATE or Modifier.FINAL
        val injector = IronSourceInjector(logger)

        // Four: WebController, its two nested classes and MessageHandler.
        assertEquals(4, injector.transform(pool, jar.getListOfClasses()).size)
        assertTrue(injector.isNetworkFullyTransformed())
    }

    @Test
    fun mintegralWithoutTheCampaignExFieldInjectsNothing() {
        val pool = pool()
        // makeClass yields an empty class, without the CampaignEx field the injector needs.
        val activity = pool.makeClass("com.mbridge.msdk.reward.player.MBRewardVideoActivity")
        val injector = MintegralInjector(logger)

        // The entry is the class name plus .class.
        assertTrue(injector.transform(pool, listOf("${activity.name}.class")).isEmpty())
        assertTrue(activity.declaredMethods.isEmpty())
        assertFalse(injector.isNetworkFullyTransformed())
        assertEquals(LogLevel.WARN, logs.single().first)
    }
}
