/*
 * Rewrites selected ad-network classes during an Android build. Each run clears the outputs and
 * copies every directory and jar input across unchanged. Then, for each jar that
 * getMediationNetwork ties to a network and shouldProcess accepts, it runs that network's
 * injectors on one javassist pool. Classes they return go to a directory output named after the
 * jar and leave the copied jar. Pool and injectors outlive a run, so the next variant inherits
 * their state.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.removeFiles
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import com.fyber.fairbid.plugin.adtransparency.utils.toJarPath
import javassist.ClassPool

class AdTransparencyTransform(
    private val android: BaseExtension,
    private val tpnInfoCollector: TpnInfoCollector,
    private val logger: (String, LogLevel) -> Unit
) : Transform() {

    private val TAG = javaClass.simpleName

    // Kept for the transform's whole life: a later variant meets the classes an earlier one froze.
    private val pool = ClassPool(true)
    /**
     * Built once, so each injector's transformedClasses keeps names from every earlier run.
     */
    private val injectors = listOf(
        IronSourceInjector(logger),
        MintegralInjector(logger),
        PangleInjector(logger)
    )

    override fun getName() = "adTransparency"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> =
        setOf(QualifiedContent.DefaultContentType.CLASSES)

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun isIncremental() = false

    override fun transform(transformInvocation: TransformInvocation) {
        val outputProvider = transformInvocation.outputProvider
        // Nothing is incremental, so all outputs are rebuilt; clearing first stops files from an
        // earlier run lingering.
        outputProvider.deleteAll()
        val jarInputs = transformInvocation.inputs.flatMap { it.jarInputs }
        // Boot classes and every input jar go on the pool so javassist can resolve the types the
        // injected code names.
        android.bootClasspath.forEach { pool.appendClassPath(it.absolutePath) }
        jarInputs.forEach { pool.appendClassPath(it.file.absolutePath) }

        transformInvocation.inputs.flatMap { it.directoryInputs }.forEach {
            val dest = outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, Format.DIRECTORY)
            it.file.copyRecursively(dest, true)
        }
        val injectorsRun = mutableSetOf<Injector>()
        jarInputs.forEach { jarInput ->
            val jar = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR)
            // Copied before any check, so jars with no network or no injected class still reach
            // the output as they came.
            jarInput.file.copyTo(jar, true)
            val network = jarInput.getMediationNetwork(tpnInfoCollector) ?: return@forEach
            if (!jarInput.shouldProcess(tpnInfoCollector.tpnInfoMap.getValue(network))) {
                return@forEach
            }
            val allClassesInJar = jarInput.getListOfClasses()
            // Only injectors declaring this jar's network take part; the lookup compares each
            // class name plus .class with the jar's entries.
            val classes = injectors
                .filter { it.network == network }
                // Such a network's classes are spread over its artifacts; this jar may hold none of them.
                .filterNot { injector ->
                    injector.hasMultipleMavenEntries &&
                            injector.classesToTransform.none { "$it.class" in allClassesInJar }
                }
                .flatMap {
                    // Recorded even when its transform returns nothing, so the final check covers
                    // it.
                    injectorsRun.add(it)
                    it.transform(pool, allClassesInJar)
                }
            if (classes.isNotEmpty()) {
                val dir = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.DIRECTORY)
                classes.forEach { it.writeFile(dir.absolutePath) }
                // The test expects entries such as com/bytedance/sdk/openadsdk/core/model/a.class
                // gone from the copied jar, leaving the rewritten directory copy as the only one.
                jar.removeFiles(classes.map { it.toJarPath() })
            }
        }
        // Only injectors that ran are checked; one whose network's jar never appeared gets no
        // warning.
        injectorsRun.filterNot { it.isNetworkFullyTransformed() }.forEach {
            logger("$TAG - ${it.network} was not fully transformed", LogLevel.WARN)
        }
    }
}
