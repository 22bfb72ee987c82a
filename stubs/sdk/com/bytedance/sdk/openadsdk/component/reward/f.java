// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): the interstitial ad's implementation, its metadata in the field b.
package com.bytedance.sdk.openadsdk.component.reward;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.core.model.a;

public class f extends PAGInterstitialAd {

    private final a b;

    public f(a b) {
        this.b = b;
    }

    @Override
    public void show(Activity activity) {
    }
}
