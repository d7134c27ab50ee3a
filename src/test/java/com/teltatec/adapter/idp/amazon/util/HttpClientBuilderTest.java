/*
 * Checks HttpClientBuilder's proxy modes by sending a request to a host that does not resolve,
 * with a LoginWithAmazonStandIn server standing ready as proxy. Only a client routed through that
 * proxy gets an answer, a 401. The system proxy properties set here are cleared in finally, so
 * other tests do not see them.
 */
package com.teltatec.adapter.idp.amazon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.shaded.amazonik.apache.http.client.methods.CloseableHttpResponse;
import org.shaded.amazonik.apache.http.client.methods.HttpGet;
import org.shaded.amazonik.apache.http.impl.client.CloseableHttpClient;

import standin.LoginWithAmazonStandIn;

class HttpClientBuilderTest {

    /** A host that does not resolve: only a proxy can answer for it. */
    private static final String UNRESOLVABLE = "http://amazon.invalid/user/profile";

    /**
     * A routed request returns the proxy's status; a direct one throws IOException because the
     * host name does not resolve.
     */
    private static int status(CloseableHttpClient client) throws IOException {
        try (CloseableHttpResponse response = client.execute(new HttpGet(UNRESOLVABLE))) {
            return response.getStatusLine().getStatusCode();
        }
    }

    @Test
    void proxyModesRouteRequestsAsConfigured() throws Exception {
        // The stand-in serves as the proxy: it answers the forwarded profile request with 401.
        Server proxy = new LoginWithAmazonStandIn(new Properties()).start();
        int port = proxy.getURI().getPort();
        HttpClientBuilder builder = new HttpClientBuilder().setRequestTimeout(5000).setConnectionTimeout(5000)
                .setProxyHost("localhost").setProxyPort(port);
        try {
            // Custom uses the host and port set on the builder.
            assertEquals(401, status(builder.setProxySettings("Custom").build()));
            assertThrows(IOException.class, () -> status(builder.setProxySettings("No Proxy").build()));

            // System Defaults takes its proxy from these JVM properties.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(port));
            assertEquals(401, status(builder.setProxySettings("System Defaults").build()));
            // No Proxy ignores the system properties too.
            assertThrows(IOException.class, () -> status(builder.setProxySettings("No Proxy").build()));

            // A blank proxy mode matches none of the modes and is rejected.
            assertThrows(IllegalArgumentException.class, () -> builder.setProxySettings(" ").build());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop();
        }
    }
}
