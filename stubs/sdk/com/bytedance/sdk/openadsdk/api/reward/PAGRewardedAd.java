// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): the public reward ad.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

public abstract class PAGRewardedAd {

    public abstract void show(Activity activity);
}
