// Stand-in for the interceptor SDK (artifact com.fyber:fairbid-sdk): prints what the IronSource
// hooks hand it.
package com.fyber.fairbid.adtransparency.interceptors.ironsource;

import android.webkit.WebView;

public final class IronSourceInterceptor {

    public static final IronSourceInterceptor INSTANCE = new IronSourceInterceptor();

    public void onPageFinished(String className, String methodName, WebView webView, String url) {
        System.out.println("IronSourceInterceptor.onPageFinished " + className + "." + methodName + " " + url);
    }

    public void javascriptInterface(String className, String methodName, String params, WebView webView) {
        System.out.println("IronSourceInterceptor.javascriptInterface " + className + "." + methodName + " " + params);
    }

    public void javascriptMessage(String className, String methodName, String message, String data) {
        System.out.println("IronSourceInterceptor.javascriptMessage " + className + "." + methodName + " " + message + " " + data);
    }
}
