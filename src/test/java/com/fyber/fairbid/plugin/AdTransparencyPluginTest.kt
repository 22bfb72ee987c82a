/*
 * End-to-end tests: ExampleBuild resolves the coordinates from a folder of jars through the
 * applied plugin and runs its transform. Loose output paths start with the jar input name, the
 * group:name:version coordinate, so each hooks key also names its jar. The first test checks the
 * written classes, their removal from jars and a hooked Pangle call. The second checks that a
 * second variant writes identical bytes.
 */
package com.fyber.fairbid.plugin

import android.app.Activity
import com.fyber.fairbid.plugin.example.ExampleBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.zip.ZipFile
import javassist.ClassPool
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdTransparencyPluginTest {

    private val jars = File("target/sdk-jars")
    private val coordinates = listOf(
        "com.fyber:fairbid-sdk:3.40.0",
        "com.ironsource.sdk:mediationsdk:7.5.0",
        "com.mbridge.msdk.oversea:reward:16.5.1",
        "com.mbridge.msdk.oversea:same:16.5.1",
        "com.pangle.global:ads-sdk:5.5.0",
        "junit:junit:4.13.2"
    )
    private val ironSource = "com.ironsource.sdk:mediationsdk:7.5.0/com/ironsource/sdk/controller"
    private val pangle = "com.pangle.global:ads-sdk:5.5.0"
    private val interceptors = "com.fyber.fairbid.adtransparency.interceptors"

    // Each class the transform must write, with the methods and calls that must stand in it once.
    private val hooks = mapOf(
        "$ironSource/WebController.class" to listOf("android.webkit.WebView.addJavascriptInterface"),
        "$ironSource/WebController\$ViewClient.class" to
                listOf("$interceptors.ironsource.IronSourceInterceptor.onPageFinished"),
        "$ironSource/WebController\$NativeAPI.class" to
                listOf("$interceptors.ironsource.IronSourceInterceptor.javascriptInterface"),
        "$ironSource/MessageHandler.class" to listOf("$interceptors.ironsource.IronSourceInterceptor.javascriptMessage"),
        "com.mbridge.msdk.oversea:reward:16.5.1/com/mbridge/msdk/reward/player/MBRewardVideoActivity.class" to
                listOf("getCampaignEx"),
        "$pangle/com/bytedance/sdk/openadsdk/core/model/a.class" to listOf("getAds", "getJson"),
        "$pangle/com/bytedance/sdk/openadsdk/core/model/u.class" to listOf("getAdSlot"),
        "$pangle/com/bytedance/sdk/openadsdk/component/reward/f.class" to
                listOf("$interceptors.pangle.PangleInterceptor.capture"),
        "$pangle/com/bytedance/sdk/openadsdk/component/reward/h.class" to
                listOf("$interceptors.pangle.PangleInterceptor.capture")
    )

    @Test
    fun transformWritesTheHookedClassesAndLeavesOtherJarsAlone() {
        val out = File("target/plugin-test/build")
        ExampleBuild(jars, coordinates).transform(out)

        // Jars are copied before any decision, so junit, with no network, and the FairBid SDK,
        // with no hooked class, must equal their source byte for byte.
        listOf("junit:junit:4.13.2" to "junit-4.13.2.jar", "com.fyber:fairbid-sdk:3.40.0" to "fairbid-sdk-3.40.0.jar")
            .forEach { (name, jar) ->
                assertArrayEquals(File(jars, jar).readBytes(), File(out, "jar/$name.jar").readBytes())
            }
        // Exactly the hooked classes, no more, are written as loose files.
        assertEquals(hooks.keys, written(out).keys)
        hooks.forEach { (path, expected) ->
            val found = methodsAndCalls(File(out, "directory/$path"))
            // Each entry must occur exactly once, so a doubled injection fails too.
            expected.forEach { assertEquals(path, 1, found.count(it::equals)) }
            // E.g. com.pangle.global:ads-sdk:5.5.0/com/bytedance/sdk/openadsdk/core/model/a.class
            // splits into the jar input name and the entry inside that jar.
            val (jarName, entry) = path.split('/', limit = 2)
            ZipFile(File(out, "jar/$jarName.jar")).use { assertNull(path, it.getEntry(entry)) }
        }

        // The rewritten Pangle classes, the Pangle jar without them and the FairBid SDK jar
        // holding PangleInterceptor.
        val urls = listOf(File(out, "directory/$pangle/"), File(out, "jar/$pangle.jar"), File(jars, "fairbid-sdk-3.40.0.jar"))
            .map { it.toURI().toURL() }
        URLClassLoader(urls.toTypedArray()).use { loader ->
            fun load(name: String) = loader.loadClass("com.bytedance.sdk.openadsdk.$name")
            // Builds reward ad h over metadata with one ad in slot slot-7 and the JSON {"id":7}.
            val adSlot = load("AdSlot").getConstructor(String::class.java).newInstance("slot-7")
            val ad = load("core.model.u").getConstructor(load("AdSlot")).newInstance(adSlot)
            val metadata = load("core.model.a").getConstructor(List::class.java, String::class.java)
                .newInstance(listOf(ad), "{\"id\":7}")
            val rewarded = load("component.reward.h").getConstructor(load("core.model.a")).newInstance(metadata)
            val printed = ByteArrayOutputStream()
            val stdout = System.out
            // Captures what the injected call prints, restoring stdout even if show throws.
            System.setOut(PrintStream(printed))
            try {
                // The spread passes one null for the Activity parameter.
                rewarded.javaClass.getMethod("show", Activity::class.java).invoke(rewarded, *arrayOf<Any?>(null))
            } finally {
                System.setOut(stdout)
            }
            // The hook reached the ad's slot code id through h's metadata, passed rewarded as the
            // type and handed over the metadata's JSON.
            assertEquals("PangleInterceptor.capture slot-7 rewarded {\"id\":7}", printed.toString().trim())
        }
    }

    @Test
    fun anotherVariantWritesTheSameClassesAgain() {
        // One build means one plugin, transform, pool and injector list for both variants.
        val build = ExampleBuild(jars, coordinates)
        val first = File("target/plugin-test/variant1")
        val second = File("target/plugin-test/variant2")
        build.transform(first)
        build.transform(second)

        val firstClasses = written(first)
        val secondClasses = written(second)
        assertEquals(hooks.keys, secondClasses.keys)
        // Equal bytes show the second run did not inject again into classes the pool already held
        // changed.
        firstClasses.forEach { (path, bytes) -> assertArrayEquals(path, bytes, secondClasses.getValue(path)) }
    }

    private fun written(out: File): Map<String, ByteArray> {
        val dir = File(out, "directory")
        return dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readBytes() }
    }

    private fun methodsAndCalls(classFile: File): List<String> {
        val ctClass = ClassPool().makeClass(classFile.inputStream())
        // Declared method names come first, then each call site as owner class and method, so one
        // list serves both kinds of hooks entry.
        val found = ctClass.declaredMethods.map { it.name }.toMutableList()
        ctClass.instrument(object : ExprEditor() {
            override fun edit(call: MethodCall) {
                found += "${call.className}.${call.methodName}"
            }
        })
        return found
    }
}
