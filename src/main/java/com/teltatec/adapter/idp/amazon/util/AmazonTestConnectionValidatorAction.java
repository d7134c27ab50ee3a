/*
 * Checks the configured Amazon client credentials by sending one token request and reading the
 * error that the endpoint returns. The adapter configuration supplies the credentials, token URL,
 * proxy and timeout values. HttpClientBuilder turns the proxy and timeout values into an HTTP
 * client, and ApiClient sends the AccessTokenRequest. The JSON reply is then mapped to one of a
 * few fixed messages for the admin screen.
 */
package com.teltatec.adapter.idp.amazon.util;

import com.teltatec.adapter.idp.amazon.client.AccessTokenRequest;
import com.teltatec.adapter.idp.amazon.client.AccessTokenRequestBuilder;
import com.teltatec.adapter.idp.amazon.client.ApiClient;
import com.teltatec.adapter.idp.amazon.exception.ProviderHttpException;

import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.shaded.amazonik.apache.http.impl.client.CloseableHttpClient;
import org.shaded.amazonik.json.simple.JSONObject;
import org.shaded.amazonik.json.simple.parser.JSONParser;
import org.shaded.amazonik.json.simple.parser.ParseException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class AmazonTestConnectionValidatorAction implements ActionDescriptor.Action {

	@Override
	public String actionInvoked(Configuration configuration) {
		// This message stays as the result when the reply has no error field, or has an error
		// other than the two recognised below.
		String result = "Client authentication failed.";
		final String clientId = configuration.getFieldValue("Client ID");
		final String clientSecret = configuration.getFieldValue("Client Secret");
		// The request always carries this fixed authorization code and redirect URI, so the
		// outcome is judged only by the error the endpoint reports.
		final String code = "test";
		final String fullRedirectUri = "https://localhost";
		final String accessTokenUrl = configuration.getFieldValue("Amazon Access Token URL");
		final String proxySettings = configuration.getFieldValue("Proxy Settings");
		final String proxyHost = configuration.getFieldValue("Custom Proxy Host");
		// The port may be left blank unless the proxy mode is Custom.
		final int proxyPort = StringUtils.isBlank(configuration.getFieldValue("Custom Proxy Port")) ? 0 : configuration.getIntFieldValue("Custom Proxy Port");
		final int requestTimeout = configuration.getIntFieldValue("API Request Timeout");
		final int connectionTimeout = configuration.getIntFieldValue("Connection Timeout");
		
		// build() throws IllegalArgumentException when Proxy Settings is blank. That call sits
		// outside the try block, so the exception leaves this method instead of becoming a
		// message.
		CloseableHttpClient httpClient = new HttpClientBuilder()
				.setRequestTimeout(requestTimeout)
				.setConnectionTimeout(connectionTimeout)
				.setProxySettings(proxySettings)
				.setProxyHost(proxyHost)
				.setProxyPort(proxyPort)
				.build();	
		ApiClient apiClient = new ApiClient(httpClient);
		try {
			AccessTokenRequest authTokenRequest = new AccessTokenRequestBuilder()
					.setAuthCode(code)
					.setClientId(clientId)
					.setClientSecret(clientSecret)
					.setRedirectUri(fullRedirectUri)
					.setEndpoint(accessTokenUrl)
					.build();
			String tokenResponse = apiClient.getAccessToken(authTokenRequest);
			JSONParser parser = new JSONParser();
			JSONObject tokenResp = (JSONObject) parser.parse(tokenResponse);
			Object errObj = tokenResp.get("error");
			// An InvalidRequest error is read as success, meaning the endpoint got past the client
			// ID and secret. InvalidClient points at the credentials. Both checks are substring
			// matches on the error text.
			if (errObj != null) {
				String error = errObj.toString();
				if (error.contains("InvalidRequest")) {
					result = "Connection successful.";
				} else if (error.contains("InvalidClient")) {
					result = "Client authentication failed. Check Client ID or Secret value.";
				}
			} 
		} catch (ProviderHttpException e) {
			result = "Client authentication failed. Something went wrong in the process.";
		} catch (ParseException e) {
			result = "Client authentication failed. Returned response is not in JSON format.";
		}
		return result;
	}
}
