/*
 * Calls the identity provider through a caller-supplied HTTP client: getAccessToken posts the
 * authorization code as a form and returns the JSON reply as text, and getUserData sends the token
 * as a Bearer header and turns the JSON profile into a map. Both go through executeRequest, which
 * parses 200 and 201 bodies and replaces any other status with a built JSON object holding the
 * error-type header and status code. Callers therefore detect HTTP failures by the error key,
 * while transport, read and parse failures arrive as ProviderHttpException.
 */
package com.teltatec.adapter.idp.amazon.client;

import com.teltatec.adapter.idp.amazon.Constants;
import com.teltatec.adapter.idp.amazon.exception.ProviderHttpException;
import com.teltatec.adapter.idp.amazon.util.LogCleaner;
import com.teltatec.adapter.idp.amazon.util.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.shaded.amazonik.adptlogger.AdptLogger;
import org.shaded.amazonik.adptlogger.LoggerConfiguration;
import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.shaded.amazonik.apache.http.Header;
import org.shaded.amazonik.apache.http.HttpEntity;
import org.shaded.amazonik.apache.http.HttpStatus;
import org.shaded.amazonik.apache.http.NameValuePair;
import org.shaded.amazonik.apache.http.StatusLine;
import org.shaded.amazonik.apache.http.client.entity.UrlEncodedFormEntity;
import org.shaded.amazonik.apache.http.client.methods.CloseableHttpResponse;
import org.shaded.amazonik.apache.http.client.methods.HttpGet;
import org.shaded.amazonik.apache.http.client.methods.HttpPost;
import org.shaded.amazonik.apache.http.client.methods.HttpUriRequest;
import org.shaded.amazonik.apache.http.impl.client.CloseableHttpClient;
import org.shaded.amazonik.apache.http.message.BasicNameValuePair;
import org.shaded.amazonik.apache.http.util.EntityUtils;
import org.shaded.amazonik.json.simple.JSONObject;
import org.shaded.amazonik.json.simple.parser.JSONParser;
import org.shaded.amazonik.json.simple.parser.ParseException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class ApiClient {
    private static final AdptLogger log = new AdptLogger(ApiClient.class.getName(), LoggerConfiguration.getInstance());

    /**
     * Shared by every request in this class and never closed here.
     */
    private CloseableHttpClient client;

    public ApiClient(CloseableHttpClient client) {
        this.client = client;
    }

    /**
     * On a non-success status the returned text is the built error object from executeRequest
     * rather than a token reply, so callers must look for the error key.
     */
    public String getAccessToken(AccessTokenRequest authTokenRequest) throws ProviderHttpException {
        log.debug("Fetching access token from Amazon");
        try {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "authorization_code");
            params.put("code", authTokenRequest.getAuthCode());
            params.put("client_id", authTokenRequest.getClientId());
            params.put("client_secret", authTokenRequest.getClientSecret());
            params.put("redirect_uri", authTokenRequest.getRedirectUri());
            // HashMap iteration sets the parameter order in the form body, so that order is not
            // fixed.
            List<NameValuePair> urlParameters = params.entrySet().stream()
                    .map(p -> new BasicNameValuePair(p.getKey(), p.getValue()))
                    .collect(Collectors.toList());
            HttpPost request = new HttpPost(authTokenRequest.getEndpoint());
            // UrlEncodedFormEntity is the source of the UnsupportedEncodingException caught below.
            request.setEntity(new UrlEncodedFormEntity(urlParameters));
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            request.addHeader("Accept", "application/json");
            request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
            request.addHeader("Accept-Language", "en-US,en;q=0.8");

            JSONObject jsonObject = (JSONObject) executeRequest(request);
            return jsonObject.toString();
        } catch (UnsupportedEncodingException e) {
            throw new ProviderHttpException("Unable to get an access token", e);
        }
    }

    public Map<String, Object> getUserData(String api, String accessToken) throws ProviderHttpException {
        log.debug("Fetching user data from Amazon");
        Map<String, Object> resultData = new HashMap<>();
        HttpGet request = new HttpGet(api);
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
        request.addHeader("Accept-Language", "en-US");

        // A null or empty token fails before any network call is made.
        if (!StringUtils.isEmpty(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
            JSONObject jsonObject = (JSONObject) executeRequest(request);
            // Error objects built by executeRequest carry Constants.ERROR, so its presence marks a
            // failed call even though no exception was thrown.
            Object error = jsonObject.get(Constants.ERROR);
            if (error == null) {
                // A null or empty result leaves resultData as the empty map created above, so a
                // successful call can still return no attributes.
                Map<String, AttributeValue> userAttributes = Util.parseJsonObject(jsonObject, null, true);

                if (userAttributes != null && !userAttributes.isEmpty()) {
                    resultData = convert(userAttributes);
                }
            } else {
                throw new ProviderHttpException("Encountered error from Amazon: " + jsonObject.toJSONString());
            }
        } else {
            throw new ProviderHttpException("Invalid access token");
        }

        return resultData;
    }

    /**
     * Copies entries into an Object-valued map because Java generics do not let a Map<String,
     * AttributeValue> be returned as Map<String, Object>; the values are the same AttributeValue
     * instances.
     */
    private Map<String, Object> convert(Map<String, AttributeValue> from) {
        Map<String, Object> ret = new HashMap<>();
        for (Map.Entry<String, AttributeValue> entry : from.entrySet()) {
            ret.put(entry.getKey(), entry.getValue());
        }
        return ret;
    }

    private Object executeRequest(HttpUriRequest request) throws ProviderHttpException {
        CloseableHttpResponse closeableHttpResponse;
        HttpEntity httpEntity;
        try {
            closeableHttpResponse = client.execute(request);
            httpEntity = closeableHttpResponse.getEntity();
        } catch (IOException e) {
            throw new ProviderHttpException("Unable to execute request", e);
        }
        // Reached only after execute succeeded, so the response and entity are set.
        StatusLine statusLine = closeableHttpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        String reasonPhrase = statusLine.getReasonPhrase();
        // The reason phrase comes from the remote server and goes through LogCleaner.clean before
        // being logged.
        log.debug("Get Response Code : " + statusCode + ", message: " + LogCleaner.clean(reasonPhrase));

        try (final InputStreamReader inputStream = new InputStreamReader(httpEntity.getContent(),
                StandardCharsets.UTF_8.name())) {

            JSONParser parser = new JSONParser();
            // Only 200 and 201 count as success; a 401, for example, is turned into an error
            // object and its body is never parsed.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                return parser.parse(inputStream);
            } else {
                // Build an error object from the Amazon error type header instead of the body
                String errorDesc = "";
                // Header names are matched case-sensitively and the first match wins; with no
                // match the error value stays empty.
                for (Header h : closeableHttpResponse.getAllHeaders()) {
                    if (h.getName().equals(Constants.ERROR_TYPE)) {
                        errorDesc = h.getValue();
                        break;
                    }
                }
                // escape keeps quotes or backslashes in the header value from breaking the JSON;
                // status 403 with header value X yields an object mapping the ERROR key to X and
                // the status key to the number 403.
                String jsonString = "{\"" + Constants.ERROR + "\":\"" + JSONObject.escape(errorDesc) + "\",\"" + Constants.API_HTTP_STATUS_CODE + "\":" + statusCode + "}";
                return parser.parse(jsonString);
            }
        } catch (IllegalStateException | IOException | ParseException e) {
            throw new ProviderHttpException("Unable to read response", e);
        } finally {
            // Drains the entity on success and on failure alike.
            EntityUtils.consumeQuietly(httpEntity);
        }
    }

}
