/*
 * Uses Javassist to inject calls to an IronSource interceptor into IronSource SDK controller
 * classes listed in a jar. `transform` loads each class under the controller package from the
 * pool. A class that directly implements DownloadListener is treated as a web controller and
 * handled together with its nested classes; every other class gets only its messageHandler methods
 * hooked. Methods for which wasAlreadyVisited returns true are skipped, and each method is marked
 * with markSnooped after injection. The network counts as fully transformed only when exactly four
 * distinct classes come back.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass

class IronSourceInjector(logger: (String, LogLevel) -> Unit) :
    Injector(logger) {

    /**
     * Left empty because candidate classes are found by scanning the jar's class names in
     * transform.
     */
    override val classesToTransform = setOf<String>()
    override val network = MediationNetwork.IRONSOURCE
    /**
     * Written once at the end of transform and read through isNetworkFullyTransformed.
     */
    private val fullyTransformed = AtomicBoolean(false)

    override fun isNetworkFullyTransformed() = fullyTransformed.get()

    /**
     * Runs the given builder and returns its class, so each deferred operation yields the class it
     * touched.
     */
    fun transformOp(transform: () -> CtClass): CtClass = transform.invoke()

    /**
     * Transforms all the needed classes for SDKs using IronSource's Web Controller
     * @param tentativeWebController The candidate web controller class
     * @param pool The class pool
     * @return Set with all of the transformed classes
     */
    private fun transformWebControllerRelatedClasses(
        tentativeWebController: CtClass, pool: ClassPool
    ): Set<CtClass> {
        val webViewClientClass = pool.getCtClass("android.webkit.WebViewClient")
        // Injections are queued as lambdas so that nothing is changed unless the check before the
        // constructor step passes.
        val opsToTransform = mutableListOf<() -> CtClass?>()
        val classesToReturn: MutableSet<CtClass> = mutableSetOf()
        val webViewClass = pool.getCtClass("android.webkit.WebView")

        // Takes the first declared field whose type is WebView or a subclass of it. Its name
        // appears in the interstitial hook and the constructor hook, and a null result blocks
        // every injection for this controller.
        val webViewField =
            tentativeWebController.declaredFields.firstOrNull {
                it.type.subclassOf(webViewClass)
            }
        tentativeWebController.nestedClasses.forEach { nestedClass ->
            val isWebViewClient = nestedClass.subclassOf(webViewClientClass)
            if (isWebViewClient) {
                // Only the first onPageFinished of a WebViewClient subclass is queued; @1 and @2
                // are Javassist's first and second method parameters.
                nestedClass.declaredMethods
                    .firstOrNull { it.name == "onPageFinished" }
                    ?.let { onPageFinishedMethod ->
                        opsToTransform.add {
                            transformOp {
                                if (!onPageFinishedMethod.wasAlreadyVisited()) {
                                    onPageFinishedMethod.insertBefore(
                                        """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${nestedClass.name}", "${onPageFinishedMethod.name}", @1, @2);
                                }
                                """.trimIndent().toJavassist()
                                    )
                                    onPageFinishedMethod.markSnooped()
                                } else {
                                    logger(
                                        "$TAG - the" +
                                                " ${onPageFinishedMethod.name} was already injected",
                                        LogLevel.INFO
                                    )
                                }
                                // The nested class is returned even when the method was already
                                // injected, so it is still counted as transformed.
                                nestedClass
                            }
                        }
                    }
            } else {
                // Every onShowInterstitialSuccess overload in a nested class that is not a
                // WebViewClient gets its own operation, so one class can add several entries.
                nestedClass.declaredMethods
                    .filter { it.name == "onShowInterstitialSuccess" }
                    .forEach { onShowInterstitialMethod ->
                        opsToTransform.add {
                            transformOp {
                                if (!onShowInterstitialMethod.wasAlreadyVisited()) {
                                    // The first field typed as the controller, combined with the
                                    // WebView field, forms the `field.webView` expression passed
                                    // as the fourth argument.
                                    val webControllerField =
                                        nestedClass.declaredFields.firstOrNull {
                                            it.type == tentativeWebController
                                        }
                                    onShowInterstitialMethod.insertBefore(
                                        """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${nestedClass.name}", "${onShowInterstitialMethod.name}", @1, ${webControllerField?.name}.${webViewField?.name});
                                }
                                """.trimIndent().toJavassist()
                                    )
                                    onShowInterstitialMethod.markSnooped()
                                } else {
                                    logger(
                                        "$TAG - the" +
                                                " ${onShowInterstitialMethod.name} was already" +
                                                " injected",
                                        LogLevel.INFO
                                    )
                                }
                                nestedClass
                            }
                        }
                    }
            }
        }
        // This counts operations, not classes. For example, one onPageFinished op plus one
        // onShowInterstitialSuccess op gives 2 and proceeds, while a single op returns an empty
        // set and leaves every class untouched.
        if (opsToTransform.size >= 2 && webViewField != null) {
            tentativeWebController.declaredConstructors.forEach {
                if (!it.wasAlreadyVisited()) {
                    // insertAfter puts the registration at the end of each constructor, after the
                    // body has run, and exposes a LoadListener to page scripts under the name
                    // FairBidBridge.
                    it.insertAfter(
                        """
                    {
                        this.${webViewField.name}.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                    }
                    """.trimIndent().toJavassist()
                    )
                    it.markSnooped()
                }
            }
            classesToReturn.add(tentativeWebController)
            // Queued operations run only here, after the constructors are patched; the set drops
            // repeats when several ops return the same nested class.
            opsToTransform.forEach { op ->
                op.invoke()?.let {
                    classesToReturn.add(it)
                }
            }
        }
        return classesToReturn
    }


    /**
     * Transforms the messageHandler method for JS communication
     * @param candidate The class to check for transformation
     * @return The CtClass transformed, or null if it has no messageHandler method
     */
    private fun transformMessageHandler(
        candidate: CtClass
    ): CtClass? {
        // Set even for methods that were already visited, so a class injected earlier is still
        // reported as transformed.
        var hadEvents = false
        candidate.declaredMethods.filter {
            it.name == "messageHandler"
        }.forEach { ctMethod ->
            if (!ctMethod.wasAlreadyVisited()) {
                ctMethod.insertBefore(
                    """
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${candidate.name}", "${ctMethod.name}", @1, @2);
                }
                """.trimIndent().toJavassist()
                )
                ctMethod.markSnooped()
            }
            hadEvents = true
        }
        if (hadEvents) {
            return candidate
        }
        return null
    }

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val transformed: MutableSet<CtClass> = mutableSetOf()
        val downloadListenerClass = pool.getCtClass("android.webkit.DownloadListener")
        allClassesInJar
            .filter {
                // Matching uses dotted class names, so the listed entries are expected in that
                // form.
                it.startsWith("com.ironsource.sdk.controller")
            }.map {
                // Strips a trailing .class suffix; a name without the suffix is left as it is.
                it.substringBefore(".class")
            }.forEach {
                val candidate = pool.get(it)
                // Skips classes already returned, such as nested classes handled earlier through
                // their controller.
                if (transformed.contains(candidate)) {
                    return@forEach
                }
                when {
                    // Checks only interfaces declared directly on the class, compared by CtClass
                    // equality.
                    candidate.interfaces.contains(downloadListenerClass) -> {
                        transformed.addAll(
                            transformWebControllerRelatedClasses(
                                candidate,
                                pool
                            )
                        )
                    }
                    else -> {
                        transformMessageHandler(candidate)?.let {
                            transformed.add(it)
                        }
                    }
                }
            }

        // Four covers, for example, the controller, its WebViewClient, one interstitial class and
        // one messageHandler class; three or five classes both give false.
        fullyTransformed.set(transformed.size == 4)
        if (!isNetworkFullyTransformed()) {
            logger("$TAG - Not all classes were transformed", LogLevel.WARN)
        }
        return transformed.toList()
    }
}
