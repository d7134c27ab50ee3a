/*
 * Builds and parses the URLs and OAuth state used around the Amazon authorization redirect.
 * generateStateParamMap and generateStateParams pack the resume path and optional error URLs into
 * a state parameter of key,value pairs joined by an encoded pipe. getPairListFromStateValue and
 * convertStateParamToQueryParams turn a decoded state back into '&' query pairs, and
 * getParamValueFromStateParams reads one value from those pairs. The adapter URL builders send the
 * browser back to the resume path only when isLocalPath accepts it. parseJsonObject copies JSON
 * profile fields into attribute values.
 */
package com.teltatec.adapter.idp.amazon.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.shaded.amazonik.adptlogger.AdptLogger;
import org.shaded.amazonik.adptlogger.LoggerConfiguration;
import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.shaded.amazonik.json.simple.JSONArray;
import org.shaded.amazonik.json.simple.JSONObject;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.util.log.AttributeMap;

/**
 * Utility class with miscellaneous methods used for processing.
 * 
 * 
 */
public class Util {
	private static final AdptLogger log = new AdptLogger(Util.class.getName(), LoggerConfiguration.getInstance());

	/**
	 * resumePath is stored as given, while the two optional URLs are URL-encoded here.
	 * generateStateParams encodes every key and value again, so those URLs end up encoded twice in
	 * the state.
	 */
	public static Map<String, String> generateStateParamMap(String resumePath, String errorUrl, String unauthedRedirectUrl) throws UnsupportedEncodingException {
		Map<String, String> stateParamMap = new HashMap<String, String>();
		stateParamMap.put("resumePath", resumePath);
		if (StringUtils.isNotBlank(errorUrl)) {
			stateParamMap.put("errorUrl", URLEncoder.encode(errorUrl, StandardCharsets.UTF_8.name()));
		}
		if (StringUtils.isNotBlank(unauthedRedirectUrl)) {
			stateParamMap.put("unauthUrl", URLEncoder.encode(unauthedRedirectUrl, StandardCharsets.UTF_8.name()));
		}
		return stateParamMap;
	}

	public static String generateUrlToGetAuthCode(String authCodeUrl, String appID, String redirectUri,
			Map<String, String> stateParamMap, String scopes) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		sb.append(authCodeUrl);
		// A URL that already has a query string gets '&', so the OAuth parameters extend it
		// instead of starting a second '?'.
		if (authCodeUrl != null && authCodeUrl.contains("?")) {
			sb.append("&");
		} else {
			sb.append("?");
		}

		sb.append("client_id=" + URLEncoder.encode(appID, StandardCharsets.UTF_8.name()));
		sb.append("&");
		sb.append("scope=" + URLEncoder.encode(scopes, StandardCharsets.UTF_8.name()));
		sb.append("&");
		sb.append("response_type=" + URLEncoder.encode("code", StandardCharsets.UTF_8.name()));
		sb.append("&");
		sb.append("redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8.name()));
		
		if (stateParamMap != null && !stateParamMap.isEmpty()) {
			sb.append("&");
			sb.append(generateStateParams(stateParamMap));
		}
		return sb.toString();
	}

	/*
	 * Generates a state parameter based on the key-value pairs contained in the
	 * input map. See generateStateParamMap for details. %7C is the URL encoding
	 * for the pipe sign '|'.
	 */
	public static String generateStateParams(Map<String, String> stateParamMap) throws UnsupportedEncodingException {

		// Example: {resumePath=/a} gives "state=resumePath,%2Fa", and with two entries a %7C
		// separates them. Pair order follows the map's iteration order, which a HashMap does not
		// fix.
		StringBuilder sb = new StringBuilder();

		sb.append("state=");

		int i = 0;
		for (Map.Entry<String, String> e : stateParamMap.entrySet()) {
			String key = URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8.name());
			String value = URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8.name()); 
			sb.append(key + "," + value);

			if (i < stateParamMap.size() - 1) {
				/*
				 * More k-v pairs to follow, so append pipe.
				 */
				sb.append("%7C");
			}
			i++;
		}

		return sb.toString();
	}

	/* Split state value by separator, which is '|' */
	public static List<String> getPairListFromStateValue(String stateValue) {
		List<String> pairs = new ArrayList<String>();
		// Every comma, including any inside a value, becomes '='. The input must already be
		// decoded so the pipe is a literal '|'. Example: "resumePath,/a|unauthUrl,b" gives
		// ["resumePath=/a", "unauthUrl=b"].
		String stateWithNameValuePairs = stateValue.replaceAll(",", "=");
		StringTokenizer st = new StringTokenizer(stateWithNameValuePairs, "|");

		while (st.hasMoreTokens()) {
			pairs.add(st.nextToken());
		}

		return pairs;
	}

	public static String convertStateParamToQueryParams(String stateValue) {
		StringBuilder sb = new StringBuilder();

		List<String> pairs = getPairListFromStateValue(stateValue);

		if (pairs != null) {
			for (String pair : pairs) {
				// Each pair gets a leading '&', so a result such as "&resumePath=/a&unauthUrl=b"
				// can be appended straight after an existing query.
				sb.append("&" + pair);
			}
		}

		return sb.toString();
	}

	public static String getParamValueFromStateParams(String stateParams, String paramName) throws UnsupportedEncodingException {
		/*
		 * The state params are '&' separated name=value pairs; the value of the
		 * first pair containing the param name is URL decoded and returned.
		 */
		StringTokenizer st = new StringTokenizer(stateParams, "&");
		String token, value;
		int index;
		
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			// The match is a substring test on the whole token, so a name that appears inside
			// another name or inside a value also matches. A token without '=' yields the whole
			// token, since indexOf returns -1.
			if (token.contains(paramName)) {
				index = token.indexOf('=');
				value = token.substring(index + 1, token.length());
				return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
			}

		}

		// When no token matches, the default SSO start path is returned.
		return "/idp/startSSO.ping";
	}
	
    public static String generateAdapterUrlWithUnauthMsg(String error, String stateParams) throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder();

            // Both message URLs go to the resume path recovered from the state with a fresh '?',
            // and carry the message URL-encoded.
            sb.append(generateBaseAdapterUrl(stateParams));
            sb.append("?");
            sb.append(URLEncoder.encode("unauthMessage", StandardCharsets.UTF_8.name()));
            sb.append("=");
            sb.append(URLEncoder.encode(error, StandardCharsets.UTF_8.name()));

            return sb.toString();
    }

	public static String generateAdapterUrlWithErrorMsg(String error, String stateParams) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		sb.append(generateBaseAdapterUrl(stateParams));
		sb.append("?");
		sb.append(URLEncoder.encode("errorMessage", StandardCharsets.UTF_8.name()));
		sb.append("=");
		sb.append(URLEncoder.encode(error, StandardCharsets.UTF_8.name()));

		return sb.toString();
	}

	private static String generateBaseAdapterUrl(String stateParams) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		String resumePath = getParamValueFromStateParams(stateParams, "resumePath");
		// A resume path that isLocalPath rejects is replaced by the default start path, so only
		// server-relative paths from the state become redirect targets.
		if (!isLocalPath(resumePath)) {
			resumePath = "/idp/startSSO.ping";
		}
		sb.append(resumePath);
		
		return sb.toString();
	}

	/*
	 * Returns true if the path is a server-relative path on this host.
	 */
	private static boolean isLocalPath(String path) {
		// Rejects null, anything not starting with '/', protocol-relative paths such as
		// "//other.host/x" that browsers resolve to another host, and backslashes. The loop below
		// also rejects any control character such as CR or LF.
		if (path == null || !path.startsWith("/") || path.startsWith("//") || path.indexOf('\\') >= 0) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			if (Character.isISOControl(path.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String generateErrorUrlWithMsg(String errorUrl, String errorMsg) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		// errorUrl must be non-null. The message is added with '&' or '?' depending on whether the
		// URL already has a query.
		if (errorUrl.contains("?")) {
			sb.append(errorUrl + "&");
		} else {
			sb.append(errorUrl + "?");
		}
		
		sb.append(URLEncoder.encode("errorMessage", StandardCharsets.UTF_8.name()));
		sb.append("=");
		sb.append(URLEncoder.encode(errorMsg, StandardCharsets.UTF_8.name()));
		
		return sb.toString();
	}
	
	public static String generateAdapterUrl(String code, String stateParams)	throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		sb.append(generateBaseAdapterUrl(stateParams));
		sb.append("?");
		// code is appended without encoding and stateParams is appended as is. stateParams
		// therefore needs a leading '&', as convertStateParamToQueryParams produces, to form
		// further query pairs.
		sb.append("code=" + code);
		sb.append(stateParams);

		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, AttributeValue> parseJsonObject(
			JSONObject jsonObject, List<String> includedAttributes,
			boolean ignoreIncludedAttributes) {
		log.debug("== Amazon parseJsonObject: Begin ==");
		AttributeMap attrs = new AttributeMap();
		Iterator<Map.Entry<String, Object>> it = jsonObject.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, Object> e = it.next();

			String key = e.getKey();
			
			// ignoreIncludedAttributes or a null list lets every key through; otherwise only
			// listed keys are kept. Null values are skipped entirely.
			if (ignoreIncludedAttributes || includedAttributes == null || includedAttributes.contains(key)) {
				Object value = e.getValue();
				
				if (value != null) {
					String valueStr;
					
					// Arrays and nested objects are stored as their JSON text and other values via
					// toString, so each attribute holds a single string.
					if (value instanceof JSONArray) {
						JSONArray a = (JSONArray) value;
						valueStr = a.toJSONString();
					} else if (value instanceof JSONObject) {
						JSONObject o = (JSONObject) value;
						valueStr = o.toJSONString();
					} else {
						valueStr = value.toString();
					}
					
					AttributeValue v = new AttributeValue(valueStr);

					attrs.put(key, v);
				}
			}
		}
		log.debug("== Amazon parseJsonObject: End ==");
		return attrs;
	}

	/*
	 * Ensures the base URL ends in a '/'.
	 */
	public static String processUrl(String url) {

		if (!url.endsWith("/")) {
			return url + "/";
		}

		return url;
	}

}
