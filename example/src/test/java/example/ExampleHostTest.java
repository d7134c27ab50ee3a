/*
 * Runs the adapter end to end over HTTP: a cookie-keeping HttpClient plays the browser, and each
 * host() call starts a LoginWithAmazonStandIn server and an ExampleHost pointed at it. Every
 * server started goes into one list and is stopped after each test. follow chases redirects only
 * while they stay on localhost, so an outside error URL stays readable as the final Location.
 * consent runs a sign-in up to the consent page and returns the Allow or Cancel link.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.adapter.idp.amazon.Constants;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

import standin.LoginWithAmazonStandIn;

/** Each thing the adapter does, run as a user runs it: through the example host and the Login with Amazon stand-in. */
class ExampleHostTest {
    /**
     * Holds every server a test starts, hosts and LoginWithAmazonStandIn servers alike, including
     * those behind a host whose constructor threw.
     */
    private final List<Server> servers = new ArrayList<>();
    /**
     * The CookieManager keeps cookies such as the host's session cookie between requests, so one
     * sign-in spans many calls.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @AfterEach
    void stop() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
    }

    /** The host's settings: the stand-in's client and URLs, then the given field name and value pairs. */
    private Properties settings(String refusals, String... fields) throws Exception {
        Properties amazon = new Properties();
        amazon.setProperty("client_id", "client");
        amazon.setProperty("client_secret", "secret");
        amazon.setProperty("user_id", "amzn1.account.U1");
        amazon.setProperty("name", "Jane");
        amazon.setProperty("email", "jane@example.com");
        amazon.setProperty("postal_code", "98109");
        // Passed through as the server's refuse_profile_requests setting; with "2", a retry limit
        // of 2 signs in and a limit of 1 fails.
        amazon.setProperty("refuse_profile_requests", refusals);
        servers.add(new LoginWithAmazonStandIn(amazon).start());
        // The port of the server just added, the last in the list.
        String amazonUrl = "http://localhost:" + servers.get(servers.size() - 1).getURI().getPort();
        Properties settings = new Properties();
        settings.setProperty("Client ID", "client");
        settings.setProperty("Client Secret", "secret");
        settings.setProperty("Amazon Authorization URL", amazonUrl + "/ap/oa");
        settings.setProperty("Amazon Access Token URL", amazonUrl + "/auth/o2/token");
        settings.setProperty("Amazon User Info URL", amazonUrl + "/user/profile");
        // Name and value pairs, applied after the base settings, so ("Client Secret", "wrong")
        // overrides the good secret; an odd count throws here.
        for (int i = 0; i < fields.length; i += 2) {
            settings.setProperty(fields[i], fields[i + 1]);
        }
        return settings;
    }

    /** Starts a host with these settings and returns its base URL. */
    private String host(String refusals, String... fields) throws Exception {
        // Port 0 takes a free port, and getURI reports the one taken.
        servers.add(new ExampleHost(settings(refusals, fields)).start(0));
        return "http://localhost:" + servers.get(servers.size() - 1).getURI().getPort();
    }

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** Follows redirects while they stay on this machine. */
    private HttpResponse<String> follow(String url) throws Exception {
        HttpResponse<String> response = get(url);
        while (response.statusCode() == 302 && location(response).startsWith("http://localhost:")) {
            response = get(location(response));
        }
        return response;
    }

    /** The URL behind the consent page's Allow or Cancel link. */
    private String consent(String host, String answer) throws Exception {
        HttpResponse<String> page = follow(host + "/idp/startSSO.ping");
        // Finds the href that comes right before the link text, e.g. "Allow".
        Matcher link = Pattern.compile("href=\"([^\"]*)\">" + answer).matcher(page.body());
        assertTrue(link.find(), page.body());
        // The link may be relative, so it is resolved against the consent page's own URI.
        return page.uri().resolve(link.group(1)).toString();
    }

    private static String encode(String value) {
        // Form encoding, as the adapter's redirect URLs use: a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void configurationScreenShowsFieldsDefaultsContractAndAction() throws Exception {
        String page = get(host("0") + "/admin").body();
        for (String line : new String[] {"Client Secret = ********", "Authorization Callback Endpoint = /amazon-authn",
                "Scopes = profile", "Retry Request = false", "Maximum Retries Limit = 5", "Retry Error Codes = 403",
                "API Request Timeout = 5000", "Connection Timeout = 5000", "Proxy Settings = System Defaults",
                "Attribute contract: [access_token, email, name, postal_code, user_id]", "Test Connection: "}) {
            // A line that ends in a space, such as "Test Connection: ", is checked without a
            // newline because the description follows it; every other line must end there.
            assertTrue(page.contains(line + (line.endsWith(" ") ? "" : "\n")), line);
        }
        // Error Redirect URL is a basic field, so it appears before the advanced section.
        assertTrue(page.indexOf("Error Redirect URL") < page.indexOf("Advanced fields:"));
    }

    private String refused(String... fields) {
        return assertThrows(ValidationException.class, () -> new ExampleHost(settings("0", fields))).getMessage();
    }

    @Test
    void configurationIsRefusedAsTheAdminConsoleWould() throws Exception {
        assertTrue(refused("Authorization Callback Endpoint", "amazon-authn").startsWith("'Authorization Callback Endpoint' must be a sub-path"));
        assertTrue(refused("Authorization Callback Endpoint", "/amazon authn?x").startsWith("'Authorization Callback Endpoint' must be a sub-path"));
        // The retry limit is needed when retries are on, and with retries off even "0" is refused,
        // because the limit must then be empty.
        assertTrue(refused("Retry Request", "true", "Maximum Retries Limit", "").contains("is missing a valid value"));
        assertTrue(refused("Retry Request", "false", "Maximum Retries Limit", "0").contains("should be left empty"));
        assertEquals("'Custom Proxy Host' and 'Custom Proxy Port' are required if the proxy mode is 'Custom'.", refused("Proxy Settings", "Custom"));
        assertEquals("'Custom Proxy Port' is required if the proxy mode is 'Custom'.", refused("Proxy Settings", "Custom", "Custom Proxy Host", "proxy"));
        // accepted: an empty limit with retries off, and a proxy port that the other modes ignore
        host("0", "Authorization Callback Endpoint", "/cb/amazon-authn.v2", "Maximum Retries Limit", "", "Custom Proxy Port", "8080");
    }

    @Test
    void testConnectionReportsTheTokenEndpointsAnswer() throws Exception {
        // The same encoded form as the link on the configuration screen.
        String action = "/admin?action=Test%20Connection";
        assertEquals("Connection successful.\n", get(host("0") + action).body());
        assertEquals("Client authentication failed. Check Client ID or Secret value.\n", get(host("0", "Client Secret", "wrong") + action).body());
        assertEquals("Client authentication failed. Something went wrong in the process.\n",
                get(host("0", "Amazon Access Token URL", "http://localhost:1/auth/o2/token") + action).body());
    }

    @Test
    void signInRunsFromStartToTheProfileAttributes() throws Exception {
        String host = host("0");
        // A plain get, not follow, so the first redirect to the authorization URL can be read.
        String toAmazon = location(get(host + "/idp/startSSO.ping"));
        assertTrue(toAmazon.contains("/ap/oa?client_id=client&scope=profile&response_type=code&redirect_uri="
                + encode(host + "/ext/amazon-authn") + "&state="), toAmazon);
        // The state carries a 20-character alphanumeric csrfToken and the URL-encoded resume path.
        assertTrue(toAmazon.matches(".*state=.*csrfToken,[A-Za-z0-9]{20}.*") && toAmazon.contains("resumePath,%2Fidp%2F"), toAmazon);

        // Allow leads through the callback and the resume path back to the host, which prints the
        // attributes.
        HttpResponse<String> done = follow(consent(host, "Allow"));
        assertEquals(200, done.statusCode(), done.body());
        // The sign-in ends on a resume path of the form RESUME_PATH accepts.
        assertTrue(done.uri().getPath().matches("/idp/\\w+/resumeSAML20/idp/startSSO.ping"), done.uri().toString());
        assertTrue(done.body().matches("(?s)Signed in. Attributes:\naccess_token = Atza\\|\\w+\nemail = jane@example.com\n"
                + "name = Jane\npostal_code = 98109\nuser_id = amzn1.account.U1\n"), done.body());
    }

    @Test
    void declinedOrFailedSignInEndsWhereConfigured() throws Exception {
        String withUrls = host("0", "Unauthorized Redirect URL", "https://app.example/denied", "Error Redirect URL", "https://app.example/error");
        // Cancel makes the callback get access_denied, which goes to the Unauthorized Redirect URL
        // with "/?errorMessage=" and the message.
        assertEquals("https://app.example/denied/?errorMessage=" + encode(Constants.ERROR_MESSAGE_ACCESS_DENIED), location(follow(consent(withUrls, "Cancel"))));
        // Amazon's other errors at the callback; an unknown one and a forged message get the generic text
        String resume = withUrls + "/ext/amazon-authn?state=" + encode("resumePath,/idp/R1/resumeSAML20/idp/startSSO.ping");
        // temporarily_unavailable gets the same server-error message as server_error.
        assertEquals("https://app.example/error/?errorMessage=" + encode(Constants.ERROR_MESSAGE_SERVER_ERROR),
                location(follow(resume + "&error=temporarily_unavailable")));
        assertEquals("https://app.example/error/?errorMessage=" + encode(Constants.ERROR_MESSAGE_GENERIC), location(follow(resume + "&error=other")));
        // An errorMessage sent straight to the resume path is not echoed; the generic message
        // replaces it.
        assertEquals("https://app.example/error/?errorMessage=" + encode(Constants.ERROR_MESSAGE_GENERIC),
                location(get(withUrls + "/idp/R1/resumeSAML20/idp/startSSO.ping?errorMessage=%3Cforged%3E")));

        String withoutUrls = host("0");
        HttpResponse<String> denied = follow(consent(withoutUrls, "Cancel"));
        // With no redirect URLs configured, the error comes back as an exception, which the host
        // turns into a 500 with the coded text.
        assertEquals("Error: [IAWS006] " + Constants.ERROR_MESSAGE_ACCESS_DENIED + "\n", denied.body());
        assertEquals(500, denied.statusCode());
        // a client that Amazon does not know: invalid_request
        String unknownClient = host("0", "Client ID", "other");
        // The first request already fails, so follow ends on the host's error page.
        assertEquals("Error: [IAWS010] " + Constants.ERROR_MESSAGE_INVALID_REQUEST + "\n", follow(unknownClient + "/idp/startSSO.ping").body());
    }

    @Test
    void tokenExchangeErrorAndCsrfMismatchStopTheSignIn() throws Exception {
        // The token endpoint's error type shows up in the message, on the host's error page or in
        // the Error Redirect URL.
        assertEquals("Error: Error returned from Amazon: InvalidClientException\n", follow(consent(host("0", "Client Secret", "wrong"), "Allow")).body());
        assertEquals("https://app.example/error/?errorMessage=" + encode("Error returned from Amazon: InvalidClientException"),
                location(follow(consent(host("0", "Client Secret", "wrong", "Error Redirect URL", "https://app.example/error"), "Allow"))));

        String host = host("0");
        // Two plain gets: the Allow link redirects to the callback, and the callback redirects to
        // the resume URL that carries csrfToken.
        String callback = location(get(consent(host, "Allow")));
        String resume = location(get(callback));
        assertTrue(resume.contains("&csrfToken="), resume);
        // Only the token's value changes; the rest of the resume URL stays the same.
        String forged = resume.replaceAll("csrfToken=\\w+", "csrfToken=forged");
        assertEquals("Error: Login response is inconsistent!\n", get(forged).body());
        // The forged attempt did not use up the real token, so its first use still signs in.
        assertEquals(200, get(resume).statusCode());
        assertEquals("Error: Login response is inconsistent!\n", get(resume).body()); // the token is used up
    }

    @Test
    void profileIsRetriedOnConfiguredCodesOnlyWhenRetryIsOn() throws Exception {
        // Two refused profile requests with a limit of two retries still end in success.
        assertEquals(200, follow(consent(host("2", "Retry Request", "true", "Maximum Retries Limit", "2"), "Allow")).statusCode());
        String host = host("2", "Retry Request", "true", "Maximum Retries Limit", "1");
        HttpResponse<String> overLimit = follow(consent(host, "Allow"));
        assertEquals(500, overLimit.statusCode());
        // The failure body holds Amazon's error JSON with its status 403.
        assertTrue(overLimit.body().contains("\"http_status_code\":403"), overLimit.body());
        // the next sign-in waits out no back-off of the failed one (that wait would be 2 s or more)
        long start = System.nanoTime();
        assertEquals(200, follow(consent(host, "Allow")).statusCode());
        // 2 seconds in nanoseconds, under the shortest back-off the failed sign-in could leave
        // behind.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // With retries off, a single refused request already fails the sign-in.
        assertTrue(follow(consent(host("1", "Retry Request", "false"), "Allow")).body().contains("\"http_status_code\":403"));
        // 403 is not among the configured retry codes, so it is not retried.
        assertTrue(follow(consent(host("1", "Retry Request", "true", "Retry Error Codes", "429"), "Allow")).body().contains("403"));
    }

    @Test
    void logoutReportsSuccess() throws Exception {
        // The host prints what logoutAuthN returns, so "true" is the adapter's own answer.
        assertEquals("Signed out: logoutAuthN returned true\n", get(host("0") + "/idp/startSLO.ping").body());
    }
}
