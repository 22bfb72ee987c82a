/*
 * Adds a public getCampaignEx() getter to the Mintegral rewarded video activity so that its
 * CampaignEx field can be read from outside the class. transform checks the jar listing for the
 * activity and loads it from the Javassist pool. It then finds the field by its type rather than
 * its name and passes the getter source to injectNewMethod. A missing class or field only logs a
 * warning, and the result is then an empty list.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass

private const val CAMPAIGN_EX_QUALIFIED_NAME = "com.mbridge.msdk.foundation.entity.CampaignEx"

class MintegralInjector(
    logger: (String, LogLevel) -> Unit
) : Injector(logger) {

    companion object {
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
    }

    override val network: MediationNetwork
        get() = MediationNetwork.MINTEGRAL

    override val classesToTransform: Set<String>
        get() = setOf(mbRewardedVideoActivity)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val transformedClasses = mutableListOf<CtClass>()
        // RewardedVideoActivity
        if (allClassesInJar.any { it.contains(mbRewardedVideoActivity) }) {
            // The check above matches by substring, so a nested entry such as the activity name
            // followed by $1 also passes, but pool.get always loads the outer activity class.
            val ctClass = pool.get(mbRewardedVideoActivity)

            // Find the field of type com.mbridge.msdk.foundation.entity.CampaignEx
            val campaignExField = ctClass.declaredFields.find { field ->
                field.type.name == CAMPAIGN_EX_QUALIFIED_NAME
            }

            // Only fields declared on the activity itself are searched, and the first one typed
            // CampaignEx wins. Its real name is spliced into the getter body, so the getter works
            // whatever the field is called.
            if (campaignExField != null) {
                injectNewMethod(
                    ctClass,
                    "public com.mbridge.msdk.foundation.entity.CampaignEx getCampaignEx() { return this.${campaignExField.name}; }",
                )
                transformedClasses.add(ctClass)
            } else {
                logger(
                    "$TAG - No field of type $CAMPAIGN_EX_QUALIFIED_NAME found in $mbRewardedVideoActivity",
                    LogLevel.WARN
                )
            }
        } else {
            logger(
                "$TAG - Cannot inject - '$mbRewardedVideoActivity' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        return transformedClasses
    }

    override val hasMultipleMavenEntries: Boolean
        get() = true

}
