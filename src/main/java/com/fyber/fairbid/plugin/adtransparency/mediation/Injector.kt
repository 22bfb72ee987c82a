/*
 * Base for per-network bytecode injectors: a subclass names its network and target classes and
 * changes pool classes through injectNewMethod or injectMethod. Both skip a method already
 * carrying the snooped mark. Both still add the class to transformedClasses, which
 * isNetworkFullyTransformed compares with classesToTransform.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.CtNewMethod

abstract class Injector(protected val logger: (String, LogLevel) -> Unit) {

    protected val TAG: String = javaClass.simpleName

    abstract val network: MediationNetwork

    abstract val classesToTransform: Set<String>

    open val hasMultipleMavenEntries: Boolean = false

    val transformedClasses = mutableSetOf<String>()

    abstract fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass>

    open fun isNetworkFullyTransformed() = transformedClasses.containsAll(classesToTransform)

    fun injectNewMethod(ctClass: CtClass, source: String) {
        // Any marked method in the class counts, one marked by injectMethod included, so repeat
        // calls add nothing.
        if (ctClass.declaredMethods.any { it.wasAlreadyVisited() }) {
            logger("$TAG - the ${ctClass.name} was already injected", LogLevel.INFO)
        } else {
            val method = CtNewMethod.make(source, ctClass)
            method.markSnooped()
            ctClass.addMethod(method)
        }
        transformedClasses.add(ctClass.name)
    }

    fun injectMethod(
        ctClass: CtClass,
        methodRetriever: (CtClass) -> Pair<String, CtMethod?>,
        injectBlock: (CtMethod, CtClass) -> Unit
    ): CtClass? {
        val (methodName, method) = methodRetriever(ctClass)
        if (method == null) {
            logger("$TAG - Cannot inject - '$methodName' not found in ${ctClass.name}", LogLevel.WARN)
            // The class goes unrecorded, so the network stays not fully transformed.
            return null
        }
        if (method.wasAlreadyVisited()) {
            logger("$TAG - the ${ctClass.name}.$methodName was already injected", LogLevel.INFO)
        } else {
            injectBlock(method, ctClass)
            method.markSnooped()
        }
        transformedClasses.add(ctClass.name)
        // Returned even when already marked, so a later variant writes the class out again.
        return ctClass
    }
}
