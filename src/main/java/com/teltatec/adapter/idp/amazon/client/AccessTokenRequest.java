/*
 * Immutable holder for the five values an authorization-code token exchange needs;
 * ApiClient.getAccessToken reads them to build its form POST and its target URL.
 */
package com.teltatec.adapter.idp.amazon.client;

public class AccessTokenRequest {
    private String authCode;
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private String endpoint;

    /**
     * Argument order differs from field order, with endpoint second; all five are Strings, so a
     * swapped argument still compiles, which is why the builder is the intended way in.
     */
    public AccessTokenRequest(String authCode, String endpoint, String clientId, String clientSecret, String redirectUri) {
        this.authCode = authCode;
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
