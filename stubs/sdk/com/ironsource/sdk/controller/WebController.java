// Stand-in for the IronSource SDK (artifact com.ironsource.sdk:mediationsdk): only the shape
// IronSourceInjector looks for, a DownloadListener holding a WebView, with its two inner classes.
package com.ironsource.sdk.controller;

import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebController implements DownloadListener {

    WebView webView;

    public WebController(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }

    class ViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    class NativeAPI {

        public void onShowInterstitialSuccess(String params) {
        }
    }
}
