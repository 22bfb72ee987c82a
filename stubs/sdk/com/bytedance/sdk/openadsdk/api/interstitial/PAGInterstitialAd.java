// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): the public interstitial ad.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

public abstract class PAGInterstitialAd {

    public abstract void show(Activity activity);
}
