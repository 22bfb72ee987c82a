// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): one ad, holding its AdSlot in the field ab.
package com.bytedance.sdk.openadsdk.core.model;

import com.bytedance.sdk.openadsdk.AdSlot;

public class u {

    private final AdSlot ab;

    public u(AdSlot ab) {
        this.ab = ab;
    }
}
