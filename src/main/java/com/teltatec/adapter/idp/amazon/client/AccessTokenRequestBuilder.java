/*
 * Collects the token-exchange values through chained setters, each returning this, and turns them
 * into an AccessTokenRequest only once all five are set.
 */
package com.teltatec.adapter.idp.amazon.client;

public class AccessTokenRequestBuilder {
    private String authCode;
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private String endpoint;

    public AccessTokenRequestBuilder setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public AccessTokenRequestBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public AccessTokenRequestBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AccessTokenRequestBuilder setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public AccessTokenRequestBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    /**
     * Any null among the five throws, so no AccessTokenRequest built here carries a null, though
     * empty strings pass. Setters may run in any order or repeat, the last value winning, and the
     * builder keeps its values after build.
     */
    public AccessTokenRequest build() throws IllegalStateException {
        if ( authCode == null ||
                clientId == null ||
                clientSecret == null ||
                redirectUri == null ||
                endpoint == null) {
            throw new IllegalStateException("One or more arguments have not been initialized");
        }

        // Passes endpoint second to match the constructor's parameter order, not the field order.
        return new AccessTokenRequest(authCode, endpoint, clientId, clientSecret, redirectUri);
    }
}
