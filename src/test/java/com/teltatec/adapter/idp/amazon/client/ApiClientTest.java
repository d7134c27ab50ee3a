/*
 * Checks how ApiClient turns failed answers from a LoginWithAmazonStandIn server into JSON that
 * holds the error type and the HTTP status. The token request returns that JSON as its result,
 * while getUserData throws ProviderHttpException with the JSON behind a fixed prefix.
 */
package com.teltatec.adapter.idp.amazon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltatec.adapter.idp.amazon.exception.ProviderHttpException;

import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.shaded.amazonik.apache.http.impl.client.HttpClients;
import org.shaded.amazonik.json.simple.parser.JSONParser;

import standin.LoginWithAmazonStandIn;

class ApiClientTest {

    /**
     * The status is a long because JSONParser reads whole numbers as Long, and Map equality would
     * fail against an Integer.
     */
    private static Map<String, Object> error(String type, long status) {
        return Map.of("error", type, "http_status_code", status);
    }

    @Test
    void failedResponseBecomesErrorJsonFromTheErrorTypeHeader() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("client_id", "client");
        settings.setProperty("client_secret", "secret");
        Server amazon = new LoginWithAmazonStandIn(settings).start();
        String base = "http://localhost:" + amazon.getURI().getPort();
        try {
            ApiClient client = new ApiClient(HttpClients.createDefault());
            AccessTokenRequest wrongSecret = new AccessTokenRequestBuilder().setAuthCode("c").setClientId("client")
                    .setClientSecret("wrong").setRedirectUri("http://h/ext/cb").setEndpoint(base + "/auth/o2/token").build();
            // A wrong secret comes back as a value, not as an exception.
            assertEquals(error("InvalidClientException", 401), new JSONParser().parse(client.getAccessToken(wrongSecret)));

            ProviderHttpException badToken = assertThrows(ProviderHttpException.class, () -> client.getUserData(base + "/user/profile", "forged"));
            assertEquals(error("InvalidTokenException", 401), new JSONParser().parse(badToken.getMessage().replace("Encountered error from Amazon: ", "")));
            // no x-amzn-ErrorType header at all
            ProviderHttpException notFound = assertThrows(ProviderHttpException.class, () -> client.getUserData(base + "/nowhere", "t"));
            // With no x-amzn-ErrorType header the error type is empty, but the status is kept.
            assertEquals(error("", 404), new JSONParser().parse(notFound.getMessage().replace("Encountered error from Amazon: ", "")));
            // An empty access token fails with a plain message, not JSON.
            assertEquals("Invalid access token", assertThrows(ProviderHttpException.class, () -> client.getUserData(base + "/user/profile", "")).getMessage());
        } finally {
            amazon.stop();
        }
    }
}
