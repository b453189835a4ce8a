/*
 * Immutable holder of a Twitter consumer key, consumer secret and callback URL. All three are set
 * once in the constructor and only read back through getters.
 */
package com.quavaren.wallaby.api;

public class Twitter {

    private final String _consumerKey;
    private final String _consumerSecret;
    private final String _callbackUrl;

    public Twitter(String consumerKey, String consumerSecret, String callbackUrl) {
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
        _callbackUrl = callbackUrl;
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }

    public String getCallbackUrl() {
        return _callbackUrl;
    }
}
