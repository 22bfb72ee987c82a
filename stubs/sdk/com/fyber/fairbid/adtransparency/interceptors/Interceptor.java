// Stand-in for the interceptor SDK (artifact com.fyber:fairbid-sdk): the bridge object the
// IronSource hook registers on the web view.
package com.fyber.fairbid.adtransparency.interceptors;

public class Interceptor {

    public static class LoadListener {
    }
}
