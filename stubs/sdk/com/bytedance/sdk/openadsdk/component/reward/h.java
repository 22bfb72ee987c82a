// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): the reward ad's implementation, its metadata in the field b.
package com.bytedance.sdk.openadsdk.component.reward;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.core.model.a;

public class h extends PAGRewardedAd {

    private final a b;

    public h(a b) {
        this.b = b;
    }

    @Override
    public void show(Activity activity) {
    }
}
