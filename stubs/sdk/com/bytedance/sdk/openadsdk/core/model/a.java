// Stand-in for the Pangle SDK (artifact com.pangle.global:ads-sdk): an ad's metadata, its ads (c) and its JSON (k).
package com.bytedance.sdk.openadsdk.core.model;

import java.util.List;

public class a {

    private final List<u> ads;
    private final String json;

    public a(List<u> ads, String json) {
        this.ads = ads;
        this.json = json;
    }

    public List<u> c() {
        return ads;
    }

    public Object k() {
        return json;
    }
}
