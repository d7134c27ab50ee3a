/*
 * Fluent builder that collects timeouts and a proxy choice and turns them into an Apache
 * CloseableHttpClient. The setters only store values and return the builder. build() validates the
 * proxy mode, makes one RequestConfig and picks one of three client set-ups from the mode string.
 */
package com.teltatec.adapter.idp.amazon.util;

import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.shaded.amazonik.apache.http.HttpHost;
import org.shaded.amazonik.apache.http.client.config.RequestConfig;
import org.shaded.amazonik.apache.http.impl.client.CloseableHttpClient;
import org.shaded.amazonik.apache.http.impl.client.HttpClients;

public class HttpClientBuilder {
	private int requestTimeout;
	private int connectionTimeout;
	private String proxySettings;
	private String proxyHost;
	private int proxyPort;
	
	public HttpClientBuilder() {
	}
	
	public HttpClientBuilder setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
		return this;
	}

	public HttpClientBuilder setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public HttpClientBuilder setProxySettings(String proxySettings) {
		this.proxySettings = proxySettings;
		return this;
	}

	public HttpClientBuilder setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
		return this;
	}

	public HttpClientBuilder setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
		return this;
	}

	public CloseableHttpClient build() {
		// Proxy Settings is the one required value; a blank or null mode fails here before any
		// client is made.
		if (StringUtils.isBlank(this.proxySettings)) {
			throw new IllegalArgumentException();
		}
		
		// The request timeout becomes the socket (read) timeout. Timeouts that were never set stay
		// 0, which Apache treats as no limit.
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(this.requestTimeout)
				.setConnectTimeout(this.connectionTimeout)
				.build();
		
		CloseableHttpClient closeableHttpClient;
	
		// Modes are matched exactly. Any other non-blank text, not only "Custom Proxy", takes the
		// custom branch and uses proxyHost and proxyPort as set.
		if ("No Proxy".equals(this.proxySettings)) {
			closeableHttpClient = HttpClients.custom()
					.setDefaultRequestConfig(requestConfig)
					.build();
		} else if ("System Defaults".equals(this.proxySettings)) {
			closeableHttpClient = HttpClients.custom()
					.setDefaultRequestConfig(requestConfig)
					.useSystemProperties()
					.build();
		} else { // Custom Proxy
			closeableHttpClient = HttpClients.custom()
					.setDefaultRequestConfig(requestConfig)
					.setProxy(new HttpHost(this.proxyHost, this.proxyPort))
					.build();
		}

		return closeableHttpClient; 
	}
}
