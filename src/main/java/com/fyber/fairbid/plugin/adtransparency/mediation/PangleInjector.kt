/*
 * Hooks the show(Activity) method of Pangle rewarded and interstitial ad classes so that each
 * display passes a slot code id, the ad type and a JSON string to PangleInterceptor. transform
 * first injects getters into the two ad metadata classes. It then scans the reward component
 * package for subclasses of PAGInterstitialAd or PAGRewardedAd and inserts capture code at the
 * start of their show method.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.CtNewMethod

class PangleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    companion object {
        private const val adMetadataClassA = "com.bytedance.sdk.openadsdk.core.model.a"
        private const val adMetadataClassU = "com.bytedance.sdk.openadsdk.core.model.u"
        private const val interstitialAd = "com.bytedance.sdk.openadsdk.component.reward.f"
        private const val pagInterstitialAd = "com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd"
        private const val pagRewardedAd = "com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd"
        private const val rewardedAd = "com.bytedance.sdk.openadsdk.component.reward.h"
    }

    override val network: MediationNetwork
        get() = MediationNetwork.PANGLE

    override val classesToTransform: Set<String>
        get() = setOf(
            adMetadataClassU,
            adMetadataClassA,
            rewardedAd,
            interstitialAd
        )

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        // A set rather than a list, so a CtClass reached by more than one path appears only once
        // in the returned list.
        val classes = mutableSetOf<CtClass>()

        // The metadata getters are added before any show hook because the hook's source calls
        // getAds, getJson and getAdSlot, which must already exist on the pooled classes when that
        // source is compiled.
        injectAdMetadataA(allClassesInJar, pool)?.also {
            classes.add(it)
            transformedClasses.add(it.name)
        }

        injectAdMetadataU(allClassesInJar, pool)?.also {
            classes.add(it)
            transformedClasses.add(it.name)
        }

        // Either API class being listed is enough to start the scan, and both are then looked up
        // as the superclasses to compare against.
        if (
            allClassesInJar.any { it.contains(pagInterstitialAd) } ||
            allClassesInJar.any { it.contains(pagRewardedAd) }
        ) {
            val interstitial =
                pool.getCtClass(pagInterstitialAd)
            val rewarded =
                pool.getCtClass(pagRewardedAd)
            // Entries are filtered by package prefix and stripped of the .class suffix. For
            // example, com.bytedance.sdk.openadsdk.component.reward.h.class becomes
            // com.bytedance.sdk.openadsdk.component.reward.h before it is loaded.
            allClassesInJar
                .filter { it.startsWith("com.bytedance.sdk.openadsdk.component.reward") }
                .map { it.substringBefore(".class") }
                .forEach {
                    val loadedClass = pool.get(it)
                    // Branches are tried in order, so a class extending both would be hooked once,
                    // as interstitial. Classes matching neither branch are loaded but left
                    // unchanged.
                    when {
                        loadedClass.subclassOf(interstitial) -> {
                            transformOp(loadedClass, "interstitial")?.also { transformed ->
                                classes.add(transformed)
                            }
                        }
                        loadedClass.subclassOf(rewarded) -> {
                            transformOp(loadedClass, "rewarded")?.also { transformed ->
                                classes.add(transformed)
                            }
                        }
                    }
                }
        } else {
            logger("$TAG - Cannot inject - Rewarded or Interstitial classes not found", LogLevel.INFO)
        }

        return classes.toList()
    }

    /**
     * Adds getAds and getJson, which delegate to members the class already has. Returns the class
     * when the getters were added now or earlier, and returns null when the class is absent from
     * the jar or frozen without both getters.
     */
    private fun injectAdMetadataA(allClassesInJar: List<String>, pool: ClassPool): CtClass? {
        if (allClassesInJar.any { it.contains(adMetadataClassA) }) {
            pool.get(adMetadataClassA).let {
                // Javassist rejects changes to a frozen CtClass, so a frozen class is inspected
                // rather than modified.
                if (!it.isFrozen) {
                    val getAdsMethod = CtNewMethod.make(
                        "public java.util.List getAds() { return c(); }",
                        it
                    )
                    getAdsMethod.markSnooped()
                    it.addMethod(getAdsMethod)

                    val getJsonMethod = CtNewMethod.make(
                        "public java.lang.String getJson() { return k().toString(); }",
                        it
                    )
                    getJsonMethod.markSnooped()
                    it.addMethod(getJsonMethod)
                    return it
                } else {
                    // Both injected methods carry the snooped marker
                    val visitedMethods = it.declaredMethods.count { method -> method.wasAlreadyVisited() }
                    // Exactly two marked methods count as already injected. A count of 1 or 3
                    // falls through to the frozen message and the method returns null.
                    if (visitedMethods == 2) {
                        logger("$TAG - the ${it.name} was already injected", LogLevel.INFO)
                        return it
                    } else {
                        logger("$TAG - Cannot inject - '${it.name}' is frozen", LogLevel.INFO)
                    }
                }
            }
        } else {
            logger(
                "$TAG - Cannot inject - '$adMetadataClassA' class is not in the processed jar",
                LogLevel.WARN
            )
        }
        return null
    }

    /**
     * Same pattern as injectAdMetadataA, with a single getAdSlot getter that returns the ab field.
     * Here any one marked method is enough to treat a frozen class as already injected.
     */
    private fun injectAdMetadataU(allClassesInJar: List<String>, pool: ClassPool): CtClass? {
        if (allClassesInJar.any { it.contains(adMetadataClassU) }) {
            pool.get(adMetadataClassU).let { cc ->
                if (!cc.isFrozen) {
                    val method = CtNewMethod.make(
                        "public com.bytedance.sdk.openadsdk.AdSlot getAdSlot() { return ab; }",
                        cc
                    )
                    method.markSnooped()
                    cc.addMethod(method)
                    return cc
                } else {
                    val hasVisitedMethod = cc.declaredMethods.any { it.wasAlreadyVisited() }
                    if (hasVisitedMethod) {
                        logger("$TAG - the ${cc.name} was already injected", LogLevel.INFO)
                        return cc
                    } else {
                        logger("$TAG - Cannot inject - '${cc.name}' is frozen", LogLevel.INFO)
                    }
                }
            }
        } else {
            logger(
                "$TAG - Cannot inject - '$adMetadataClassU' class is not in the processed jar",
                LogLevel.WARN
            )
        }
        return null
    }

    /**
     * Builds the hook for one ad class. adType is baked into the inserted source as a string
     * literal, and injectMethod's nullable result is what transform adds to its set. The inserted
     * code casts the first element of b.getAds() to model.u. An empty list, a null field or a
     * failed cast throws inside the try and is swallowed, so show still runs, just without a
     * capture.
     */
    private val transformOp = { adClass: CtClass, adType: String ->
        val methodRetriever = { ctClass: CtClass ->
            val showMethod = ctClass.declaredMethods.find {
                // Overloads of show with any other parameter list are skipped. If none match, the
                // pair carries a null method.
                it.name == "show" && it.parameterTypes.size == 1
                        && it.parameterTypes[0].name == "android.app.Activity"
            }
            "show" to showMethod
        }
        val injectBlock = { ctMethod: CtMethod, _: CtClass ->
            ctMethod.insertBefore(
                //language=text
                """
                {
                            try {
                           // b field is com.bytedance.sdk.openadsdk.core.model.a
                           com.bytedance.sdk.openadsdk.core.model.u adMetadataU = (com.bytedance.sdk.openadsdk.core.model.u)b.getAds().get(0);
                           com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(adMetadataU.getAdSlot().getCodeId(), "$adType", b.getJson());
                           } catch (Exception ignore) {}
                        }
                """.trimIndent().toJavassist()
            )
        }

        injectMethod(adClass, methodRetriever, injectBlock)
    }
}
