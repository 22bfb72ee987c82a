// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): the ad slot and its code id.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private final String codeId;

    public AdSlot(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }
}
