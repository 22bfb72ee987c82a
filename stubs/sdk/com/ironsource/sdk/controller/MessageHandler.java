// Stand-in for the IronSource SDK (artifact com.ironsource.sdk:mediationsdk): a class with the
// messageHandler method IronSourceInjector hooks.
package com.ironsource.sdk.controller;

public class MessageHandler {

    public void messageHandler(String message, String data) {
    }
}
