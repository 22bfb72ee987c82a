// Stand-in for the interceptor SDK (artifact com.fyber:fairbid-sdk): prints what the Pangle show
// hooks hand it.
package com.fyber.fairbid.adtransparency.interceptors.pangle;

public final class PangleInterceptor {

    public static final PangleInterceptor INSTANCE = new PangleInterceptor();

    public void capture(String codeId, String adType, String json) {
        System.out.println("PangleInterceptor.capture " + codeId + " " + adType + " " + json);
    }
}
