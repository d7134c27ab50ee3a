/*
 * Signs users in through Amazon's OAuth authorization-code flow as an IdP authentication adapter.
 * getAdapterDescriptor defines the admin fields, cross-field validators and the Test Connection
 * action. configure reads those fields into instance state, registers the callback path with
 * AmazonAuthenticationHandler and builds the HTTP, API and CSRF clients, so it must run before
 * lookupAuthN. lookupAuthN first turns errorMessage or unauthMessage parameters into a redirect or
 * an exception. Otherwise it either sends the browser to Amazon with a CSRF-bearing state (no code
 * yet) or, once a code comes back, checks the CSRF token, exchanges the code for an access token
 * and fetches the profile, retrying with exponential back-off when enabled.
 */
package com.teltatec.adapter.idp.amazon;

import com.teltatec.adapter.idp.amazon.client.AccessTokenRequest;
import com.teltatec.adapter.idp.amazon.client.AccessTokenRequestBuilder;
import com.teltatec.adapter.idp.amazon.client.ApiClient;
import com.teltatec.adapter.idp.amazon.client.CsrfTokenClient;
import com.teltatec.adapter.idp.amazon.exception.ProviderHttpException;
import com.teltatec.adapter.idp.amazon.util.AmazonTestConnectionValidatorAction;
import com.teltatec.adapter.idp.amazon.util.ExponentialBackOffCalculator;
import com.teltatec.adapter.idp.amazon.util.HttpClientBuilder;
import com.teltatec.adapter.idp.amazon.util.Util;
import com.teltatec.adapter.idp.amazon.validator.SubPathValidator;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.webapp.amazon.handler.AmazonAuthenticationHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.shaded.amazonik.adptlogger.AdptLogger;
import org.shaded.amazonik.adptlogger.Event;
import org.shaded.amazonik.adptlogger.LoggerConfiguration;
import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.shaded.amazonik.apache.http.impl.client.CloseableHttpClient;
import org.shaded.amazonik.json.simple.JSONObject;
import org.shaded.amazonik.json.simple.parser.JSONParser;
import org.shaded.amazonik.json.simple.parser.ParseException;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * PingFederate Amazon Authentication Adapter 
 *
 */
public class AmazonAuthenticationAdapter implements IdpAuthenticationAdapterV2
{
    
    //Logger
    private static final AdptLogger log;
    /**
     * Set by the static block when the platform's TextFieldDescriptor exposes a
     * setDefaultForLegacyConfig method; no code in this class reads it afterwards.
     */
    private static boolean isSetDefaultForLegacyConfigMethodPresent = false;
    /**
     * Attribute names advertised in the descriptor, filled once in the static block and shared by
     * every instance; lookupAuthN returns access_token plus whatever getUserData yields.
     */
    private static final Set<String> CORE_CONTRACT;
    
    // Adapter field values
    private String errorUrl;
    /**
     * Redirect target for unauthMessage callbacks; when blank, lookupAuthN throws an [IAWS006]
     * exception instead of redirecting.
     */
    private String unauthedRedirectUrl;
    private String authCodeUrl;
    private String accessTokenUrl;
    private String userInfoUrl;
    private String clientId;
    private String clientSecret;
    private String scopes;
    /**
     * Assigned only by the four-argument constructor; lookupAuthN works from its own local
     * tokenResponse, not this field.
     */
    private String tokenResponse=null;
    private String callBackExtUrl;

    // Retry Data feature values
    private boolean retryRequest;
    /**
     * The retry loop runs while the attempt counter is at most this value, so a value of 2 allows
     * one first call plus two retries (three getUserData calls), unless the back-off calculator
     * stops earlier.
     */
    private int maxRetriesAttempt=Constants.MAX_RETRY;//Default Value 
    /**
     * Trimmed entries from "Retry Error Codes", matched as substrings of the ProviderHttpException
     * message; configure appends to this list without clearing it.
     */
    private List<String> errorCodeForRetries=new ArrayList<>();

    //Customised configuration for APIs.
    private CloseableHttpClient httpClient;

    //API Client for Amazon APIs
    private ApiClient apiClient;

    //API Client to handle CSRF token functionality
    private CsrfTokenClient csrfTokenClient;
    
    /**
     * Product code handed to the logger configuration builder in the static block.
     */
    private static final String PRODUCT_CODE = "IAWS";    
    
	

    /**
     * No-argument constructor for the platform; all fields except the defaults stay unset until
     * configure runs.
     */
    public AmazonAuthenticationAdapter()
    { 
    }

    /**
     * Builds a configured adapter whose clients and token response come from the caller rather
     * than from configure.
     */
    public AmazonAuthenticationAdapter(Configuration config, String tokenResponse, ApiClient apiClient, CsrfTokenClient csrfTokenClient)
    {
    	// configure runs first because it assigns apiClient and csrfTokenClient itself; the
    	// assignments below then replace those with the supplied instances.
    	configure(config);
    	this.tokenResponse = tokenResponse;
        this.apiClient = apiClient;
        this.csrfTokenClient = csrfTokenClient;
    }


    /**
     * Builds the adapter descriptor with the configuration fields, validators and the test connection action.
     */
    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor()
    {
        // Basic fields, advanced fields, configuration-wide validators and the Test Connection
        // action are all collected on this one descriptor.
        AdapterConfigurationGuiDescriptor adapterConf = new AdapterConfigurationGuiDescriptor();

        // General configuration
        adapterConf.setDescription("The Amazon IdP Adapter works with the Amazon API to allow PingFederate "
                + "to perform SSO into applications using Amazon credentials.");

        TextFieldDescriptor client_id_field = new TextFieldDescriptor("Client ID",
                "The Client ID is generated by Amazon when you create the Amazon Security Profile.");
        client_id_field.addValidator(new RequiredFieldValidator());
        adapterConf.addField(client_id_field);

        // The trailing true marks the secret as an encrypted field, unlike the Client ID.
        TextFieldDescriptor client_secret_field = new TextFieldDescriptor("Client Secret",
                "The Client Secret is generated by Amazon when you create the Amazon Security Profile.", true);
        client_secret_field.addValidator(new RequiredFieldValidator());
        adapterConf.addField(client_secret_field);

        TextFieldDescriptor errorUrlField = new TextFieldDescriptor("Error Redirect URL",
                "The URL that PingFederate redirects the user to when the adapter encounters an error. "
                +"A blank value shows the default error page.");
        // The true argument makes the URL check apply only when a value is entered, so the field
        // can stay blank and lookupAuthN falls back to throwing exceptions.
        errorUrlField.addValidator(new HttpURLValidator(),true);
        adapterConf.addField(errorUrlField);

        TextFieldDescriptor unauthedRedirectUrlField = new TextFieldDescriptor("Unauthorized Redirect URL",
                "The URL that PingFederate redirects the URL to when the user does not authorize "
                + "Amazon to share their information. A blank value shows the default error page.");
        unauthedRedirectUrlField.addValidator(new HttpURLValidator(),true);
        adapterConf.addField(unauthedRedirectUrlField);

        TextFieldDescriptor callbackExtensionURL_field = new TextFieldDescriptor("Authorization Callback Endpoint",
                "The callback endpoint that must be whitelisted on Amazon Security Profile settings is "
                +"<PingFederate Base URL>/ext/<Callback Endpoint>.");
        // The saved path is registered with the handler in configure and appended to "<base>/ext"
        // in lookupAuthN, so with this default the redirect URI is "<base>/ext/amazon-authn".
        callbackExtensionURL_field.setDefaultValue("/amazon-authn");
        callbackExtensionURL_field.addValidator(new SubPathValidator());
        callbackExtensionURL_field.addValidator(new RequiredFieldValidator());
        adapterConf.addField(callbackExtensionURL_field);

        // Advanced configuration
        TextFieldDescriptor authURL_field = new TextFieldDescriptor("Amazon Authorization URL",
                "The URL used for Amazon OAuth Authorization. Default URL is 'https://www.amazon.com/ap/oa'.");
        // These three advanced URLs are required and must be HTTP URLs; configure copies them
        // unchanged into authCodeUrl, accessTokenUrl and userInfoUrl.
        authURL_field.addValidator(new RequiredFieldValidator());
        authURL_field.addValidator(new HttpURLValidator());
        authURL_field.setDefaultValue("https://www.amazon.com/ap/oa");
        adapterConf.addAdvancedField(authURL_field);

        TextFieldDescriptor tokenURL_field = new TextFieldDescriptor("Amazon Access Token URL",
                "The URL used to retrieve an OAuth Access Token. Default URL is 'https://api.amazon.com/auth/o2/token'.");
        tokenURL_field.addValidator(new RequiredFieldValidator());
        tokenURL_field.addValidator(new HttpURLValidator());
        tokenURL_field.setDefaultValue("https://api.amazon.com/auth/o2/token");
        adapterConf.addAdvancedField(tokenURL_field);

        TextFieldDescriptor userURL_field = new TextFieldDescriptor("Amazon User Info URL",
                "The URL used to retrieve Amazon user data. Default URL is 'https://api.amazon.com/user/profile'.");
        userURL_field.addValidator(new RequiredFieldValidator());
        userURL_field.addValidator(new HttpURLValidator());
        userURL_field.setDefaultValue("https://api.amazon.com/user/profile");
        adapterConf.addAdvancedField(userURL_field);

        TextFieldDescriptor scopes_field = new TextFieldDescriptor("Scopes",
                "Scopes to request from Amazon. Leave a space between each scope. Default value is 'profile'.");
        scopes_field.addValidator(new RequiredFieldValidator());
        // configure passes this space-separated list as-is to Util.generateUrlToGetAuthCode.
        scopes_field.setDefaultValue("profile");
        adapterConf.addAdvancedField(scopes_field);

        //Checkbox for Retry Request Feature
        FieldDescriptor retryCheckboxField = addCheckboxField("Retry Request", "Retry user data retrieval request if API fails with error codes configured.", false);
        // Unchecked by default, so a failed profile request is not retried until an admin enables
        // this.
        adapterConf.addAdvancedField(retryCheckboxField);

        //Retry Request Max Limit
        TextFieldDescriptor maxRetriesAttemptField = new TextFieldDescriptor("Maximum Retries Limit",
                "Maximum number of retries attempted if API fails with error codes configured.");
        // Left blank at save time, configure falls back to Constants.MAX_RETRY.
        maxRetriesAttemptField.setDefaultValue(Constants.FIELD_DEFAULT_MAX_RETRY);
        adapterConf.addAdvancedField(maxRetriesAttemptField);

        //Add validator to force compulsory retries limit when retry data check box checked
        adapterConf.addValidator(configuration -> {
            // A blank or non-numeric limit is treated as 0. With Retry Request checked, anything
            // below 1 fails (blank included); unchecked, the field may be blank but a value such
            // as "0" still fails. For example, checked with blank gives the first message,
            // unchecked with "0" the second, and unchecked with blank passes.
            int retryLimitNumber;
            try {
                retryLimitNumber = configuration.getField("Maximum Retries Limit").getValueAsInt();
            } catch (NumberFormatException e) {
                retryLimitNumber = 0; // empty or not a number
            }
            if (retryLimitNumber < 1 || retryLimitNumber > Integer.MAX_VALUE) {
                // The checkbox decides which of the two messages applies to an out-of-range limit.
                if (configuration.getBooleanFieldValue("Retry Request")) {
                    throw new ValidationException("'Maximum Retries Limit' field is missing a valid value, please enter a value between 1 and " + Integer.MAX_VALUE + ".");
                }
                else if (!configuration.getFieldValue("Maximum Retries Limit").isEmpty()) {
                    throw new ValidationException("'Maximum Retries Limit' field should be left empty or contain a value between 1 and " + Integer.MAX_VALUE + ".");
                }
            }
        });

        //Retry Status Codes
        TextFieldDescriptor errorCodeForRetryField = new TextFieldDescriptor("Retry Error Codes",
                "Comma-separated list of error code values for API re-attempt. Default is 403.");
        // configure splits this value on commas, so "403, 429" becomes the entries "403" and
        // "429".
        errorCodeForRetryField.setDefaultValue(Constants.RATE_LIMITED_OR_FORBIDDEN);
        adapterConf.addAdvancedField(errorCodeForRetryField);

        // Connection info
        TextFieldDescriptor requestTimeoutField = new TextFieldDescriptor("API Request Timeout",
                "The amount of time in milliseconds that PingFederate waits for Amazon APIs to respond to requests. "
                + "A value of 0 disables the timeout. A negative value uses the PingFederate system defaults.");
        requestTimeoutField.setDefaultValue(Constants.DEFAULT_REQUEST_TIMEOUT_IN_MILLIS);
        requestTimeoutField.addValidator(new RequiredFieldValidator());
        // Both timeouts must be present integers because configure parses them with
        // getIntFieldValue without a fallback.
        requestTimeoutField.addValidator(new IntegerValidator());
        adapterConf.addAdvancedField(requestTimeoutField);
        
        TextFieldDescriptor connectionTimeoutField = new TextFieldDescriptor("Connection Timeout",
                "The amount of time in milliseconds that PingFederate allows to establish a connection with Amazon APIs. "
                + "A value of 0 disables the timeout. A negative value uses the PingFederate system defaults.");
        connectionTimeoutField.setDefaultValue(Constants.DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS);
        connectionTimeoutField.addValidator(new RequiredFieldValidator());
        connectionTimeoutField.addValidator(new IntegerValidator());
        adapterConf.addAdvancedField(connectionTimeoutField);

        // proxy settings
        RadioGroupFieldDescriptor proxySettingsRadioGroupField = new RadioGroupFieldDescriptor("Proxy Settings", 
                "Defines proxy settings for outbound HTTP requests.",new String[]{"No Proxy","System Defaults","Custom"});
        // Of the three modes, only "Custom" makes the host and port fields matter.
        proxySettingsRadioGroupField.setDefaultValue("System Defaults");
        adapterConf.addAdvancedField(proxySettingsRadioGroupField);

        TextFieldDescriptor proxyHostField = new TextFieldDescriptor("Custom Proxy Host", 
                "The proxy server hostname to use when Proxy Settings is set to Custom.");
        adapterConf.addAdvancedField(proxyHostField);
        
        TextFieldDescriptor proxyPortField = new TextFieldDescriptor("Custom Proxy Port",
                "The proxy server port to use when Proxy Settings is set to Custom.");
        // With the true flag, the 1–65535 range is checked only for a non-blank port; whether a
        // port is required at all is decided by the validator below.
        proxyPortField.addValidator(new IntegerValidator(1,65535),true);
        adapterConf.addAdvancedField(proxyPortField);

        // validate proxy settings
        adapterConf.addValidator((Configuration configuration) -> {
            // Host and port are required only in Custom mode; the three branches report whether
            // both, only the host or only the port is missing.
            String proxySettings = configuration.getFieldValue("Proxy Settings");
            if ("Custom".equals(proxySettings)) {
                String proxyHost = configuration.getFieldValue("Custom Proxy Host");
                String proxyPort = configuration.getFieldValue("Custom Proxy Port");
                if (StringUtils.isBlank(proxyHost) && StringUtils.isBlank(proxyPort)) {
                    throw new ValidationException("'Custom Proxy Host' and 'Custom Proxy Port' are required if the proxy mode is 'Custom'.");
                } else if (StringUtils.isBlank(proxyHost)) {
                    throw new ValidationException("'Custom Proxy Host' is required if the proxy mode is 'Custom'.");
                } else if (StringUtils.isBlank(proxyPort)) {
                    throw new ValidationException("'Custom Proxy Port' is required if the proxy mode is 'Custom'.");
                }
            }

        });

        // Test Connection
        String actionDesc = "Perform a test connection to validate Client ID and Client Secret values.";
        // The action runs AmazonTestConnectionValidatorAction from the admin console against the
        // entered credentials.
        adapterConf.addAction(new ActionDescriptor("Test Connection",actionDesc, new AmazonTestConnectionValidatorAction()));

        // CORE_CONTRACT is the static set built in the static block; the first true lets
        // administrators extend that contract.
        return new IdpAuthnAdapterDescriptor(this, "Amazon IdP Adapter 1.0", CORE_CONTRACT, true, adapterConf, false);
    }

    /**
     * Creates the Checkbox Descriptor whether check box is selected by default or not
    */
    public FieldDescriptor addCheckboxField(String fieldKey, String fieldDescription, boolean defaultVal) {

        // Helper for checkbox fields, seeding the checked state from defaultVal.
        CheckBoxFieldDescriptor f = new CheckBoxFieldDescriptor(fieldKey, fieldDescription);
        f.setDefaultValue(defaultVal);
     
        return f;
    }
    
    /**
     * Reads the adapter configuration fields and sets up the HTTP and CSRF clients.
     * 
     */
    @Override
    public void configure(Configuration config) 
    {
        //Set Client information for both to access Amazon and callback URL
        clientId = config.getFieldValue("Client ID");
        // The secret is used only when exchanging the authorization code for a token.
        clientSecret = config.getFieldValue("Client Secret");
        errorUrl = config.getFieldValue("Error Redirect URL");//Error Redirect URL
        // processUrl runs only on non-blank values, so a blank error URL stays blank and
        // lookupAuthN falls back to throwing.
        if(StringUtils.isNotBlank(errorUrl)) {
            errorUrl = Util.processUrl(errorUrl);
        }
        unauthedRedirectUrl=config.getFieldValue("Unauthorized Redirect URL");//Unauthorized Redirect URL
        if(StringUtils.isNotBlank(unauthedRedirectUrl)) {
            unauthedRedirectUrl = Util.processUrl(unauthedRedirectUrl);
        }
        
        // The same path is used both for handler registration below and for building the redirect
        // URI in lookupAuthN.
        callBackExtUrl=config.getFieldValue("Authorization Callback Endpoint");
        //Register the called back path with the handler
        AmazonAuthenticationHandler amazonAuthenticationHandler=new AmazonAuthenticationHandler();
        // The handler serves the callback path and, per lookupAuthN's comments, forwards
        // errorMessage, unauthMessage or code back into this adapter.
        amazonAuthenticationHandler.register(callBackExtUrl);

        //Set URL to access Amazon
        authCodeUrl = config.getFieldValue("Amazon Authorization URL");
        accessTokenUrl = config.getFieldValue("Amazon Access Token URL");
        userInfoUrl = config.getFieldValue("Amazon User Info URL");
        scopes = config.getFieldValue("Scopes");

        // Get retry/re-attempt feature information
        retryRequest = config.getBooleanFieldValue("Retry Request");
        // Blank or missing codes leave the list as it was, so no error message can trigger a
        // retry.
        String errorCodeValuesForRetries = config.getFieldValue("Retry Error Codes");
        if (errorCodeValuesForRetries != null && !errorCodeValuesForRetries.isEmpty()) {
            String[] errorCodeArr = errorCodeValuesForRetries.split(",");
            for (String errorCode : errorCodeArr) {
                errorCodeForRetries.add(errorCode.trim());
            }
        }
        // A non-blank limit has already passed the descriptor validator; a blank one uses
        // Constants.MAX_RETRY.
        String maxRetriesValue=config.getFieldValue("Maximum Retries Limit");
        if(maxRetriesValue!=null && !maxRetriesValue.isEmpty()){
           maxRetriesAttempt=config.getIntFieldValue("Maximum Retries Limit");
        } else {
            maxRetriesAttempt=Constants.MAX_RETRY;
        }

        // Customise HTTPS connection
        int requestTimeout=config.getIntFieldValue("API Request Timeout");
        int connectionTimeout=config.getIntFieldValue("Connection Timeout");

        // Proxy settings
        String proxySettings = config.getFieldValue("Proxy Settings");
        String proxyHost = config.getFieldValue("Custom Proxy Host");
        // The port may be left blank unless the proxy mode is Custom.
        int proxyPort = StringUtils.isBlank(config.getFieldValue("Custom Proxy Port")) ? 0 : config.getIntFieldValue("Custom Proxy Port");

        // One HTTP client per configure call carries the timeouts and proxy settings, and
        // ApiClient sends the token and profile calls through it; CsrfTokenClient is built without
        // it.
        httpClient = (new HttpClientBuilder()).setRequestTimeout(requestTimeout).setConnectionTimeout(connectionTimeout).setProxySettings(proxySettings).setProxyHost(proxyHost).setProxyPort(proxyPort).build();
        apiClient = new ApiClient(httpClient);
        csrfTokenClient = new CsrfTokenClient();
    }


    /**
     * Returns null; the platform gets adapter details from getAdapterDescriptor instead.
     */
    @Override
    /**
    * {@inheritDoc}
    */
    public Map<String, Object> getAdapterInfo()
    {
    	//Currently, Not using it
    	return null;
    }

    /**
     * Main Running Functionality
     */
    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
            HttpServletResponse resp, Map<String, Object> parameters)
            throws AuthnAdapterException, IOException {

        // Three entry cases are handled in order: a handler-sent error or unauth message, a first
        // visit without a code, and a return from Amazon with a code.
        log.debug("*** Starting lookupAuthN in Amazon IdP Adapter 1.0 ***");
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        // The resume path goes into the OAuth state and into the CSRF check, so the flow can
        // return to the platform afterwards.
        String resumePath = (String) parameters.get("com.teltatec.adapter.input.parameter.resume.path");
        
        // Handle if errorMessage is passed from AmazonAuthenticationHandler
        String errorMessage = req.getParameter("errorMessage");
        // Only messages listed in Constants.ERROR_MESSAGES pass through unchanged; any other text
        // is logged as a LOG_FORGING event and replaced by a fixed message before it reaches a
        // redirect URL or exception.
        if (errorMessage != null) {
            if(!Arrays.asList(Constants.ERROR_MESSAGES).contains(errorMessage)) {
                Event errorEvent = new Event();
                errorEvent.setCode(LoggerMessage.LOG_FORGING.code);
                errorEvent.setMessage(LoggerMessage.LOG_FORGING.message);
                log.error(errorEvent);
                errorMessage = "There was a problem logging into Amazon.";
            }
            // With an error URL configured, the message goes to that page and the status is
            // FAILURE; otherwise an [IAWS010] AuthnAdapterException is thrown.
            if(StringUtils.isNotBlank(errorUrl)) {
                String url = Util.generateErrorUrlWithMsg(errorUrl, errorMessage);
                resp.sendRedirect(url);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                return authnAdapterResponse;
            } else {
                log.debug("An error was sent over from the AmazonAuthenticationHandler: " + errorMessage);
                throw new AuthnAdapterException("[IAWS010] " + errorMessage);
            }
        }

        // Handle is unauthMessage is passed from AmazonAuthenticationHandler
        String unauthMessage = req.getParameter("unauthMessage");
        if (unauthMessage != null) {
            // Same allow-list rule as for errorMessage, but routed to unauthedRedirectUrl and,
            // when that is blank, an [IAWS006] exception.
            if(!Arrays.asList(Constants.ERROR_MESSAGES).contains(unauthMessage)) {
                Event errorEvent = new Event();
                errorEvent.setCode(LoggerMessage.LOG_FORGING.code);
                errorEvent.setMessage(LoggerMessage.LOG_FORGING.message);
                log.error(errorEvent);
                unauthMessage = "There was a problem logging into Amazon.";
            }
            if(StringUtils.isNotBlank(unauthedRedirectUrl)) {
                String url = Util.generateErrorUrlWithMsg(unauthedRedirectUrl, unauthMessage);
                resp.sendRedirect(url);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                return authnAdapterResponse;
            } else {
                log.debug("An unauth message was sent over from the AmazonAuthenticationHandler: " + unauthMessage);
                throw new AuthnAdapterException("[IAWS006] " + unauthMessage);
            }
        }

        // The redirect URI must be built the same way for the authorize redirect and the token
        // exchange, since both requests below carry fullRedirectUri.
        String baseUrl = getCurrentBaseUrl(parameters);
        String fullRedirectUri = baseUrl + "/ext" + callBackExtUrl; //Redirect URL -> RedirectURI

        // Check to see if we've been sent an AUTHORIZATION_CODE from Amazon
        String code = req.getParameter("code");
        // A missing or empty code means the user has not yet been to Amazon in this flow.
        if (code == null || code.length() == 0) {
            /**
             * The user did not already login with Amazon.  They
             * have arrived at this adapter for the first time.
             * Perform the necessary steps to start the Amazon
             * OAuth exchange.
             */

        	    // Generate csrftoken and add it to the stateParamMap
        	    Map<String, String> stateParamMap = Util.generateStateParamMap(resumePath, errorUrl, unauthedRedirectUrl);
        	    // The CSRF token is placed in the state map here and checked by checkCsrfToken
        	    // when the user comes back with a code.
        	    csrfTokenClient.addCsrfTokenToState(stateParamMap, req, resp);

        	    String url = Util.generateUrlToGetAuthCode(authCodeUrl, clientId, fullRedirectUri, stateParamMap, scopes);
        	    log.debug("The user arrived at the adapter without a Amazon code.  " + "Redirecting them to Amazon.");
        	    resp.sendRedirect(url);
        	    log.debug("*** Leaving lookupAuthN in Amazon IdP Adapter 1.0 ***");
        	    // IN_PROGRESS tells the platform a redirect has been sent and the flow will resume
        	    // at the callback.
        	    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        	    return authnAdapterResponse;
        } else {
            // Check the provided CSRF token against the one generated prior to the redirect
            csrfTokenClient.checkCsrfToken(req, resp, resumePath);
            
        	    /**
        	     * The user has just returned from Amazon with an
        	     * authorization code.  Exchange it for an access token
        	     * and retrieve the user profile.
        	     */
            Map<String, Object> attributes = new HashMap<>();
            JSONObject tokenResp;
            try {
                // The same client credentials and redirect URI as the authorize step are sent with
                // the one-time code to the token endpoint.
                AccessTokenRequest authTokenRequest = (new AccessTokenRequestBuilder()).setAuthCode(code).setClientId(clientId).setClientSecret(clientSecret).setRedirectUri(fullRedirectUri).setEndpoint(accessTokenUrl).build();
                String tokenResponse = apiClient.getAccessToken(authTokenRequest);
                JSONParser parser = new JSONParser();
                // A body that parses as JSON null leaves tokenResp null, which is handled after
                // the catch block.
                tokenResp = (JSONObject) parser.parse(tokenResponse);
                Object errObj = tokenResp.get("error");
                // An OAuth "error" member becomes a ProviderHttpException so provider errors and
                // parse failures share the catch below.
                if (errObj != null) {
                    // If there is an error coming back from Amazon, Pass
                    // along the error that was generated when try to
                    // exchange the code for the access_token
                    errorMessage = errObj.toString();
                    throw new ProviderHttpException("Error returned from Amazon: " + errorMessage);
                }
            } catch (ProviderHttpException | ParseException e) {
                // Token-exchange failures are logged as AUTHTOKEN_GENERATION_EXCEPTION and never
                // retried; they redirect to errorUrl or throw.
                Event errorEvent = new Event();
                errorMessage = e.getMessage();
                if (e instanceof ParseException) {
                    // Note parse failures in the debug log as well
                    log.debug("Exception occurred when try to parse token response from Amazon.");
                }
                errorEvent.setCode(LoggerMessage.AUTHTOKEN_GENERATION_EXCEPTION.code);
                errorEvent.setMessage(errorMessage);
                errorEvent.setException(e);
                log.error(errorEvent);

                if (StringUtils.isNotBlank(errorUrl)) {
                    String url = Util.generateErrorUrlWithMsg(errorUrl, errorMessage);
                    log.debug("Redirecting the user to: " + url);
                    resp.sendRedirect(url);
                    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                    return authnAdapterResponse;
                } else {
                    throw new AuthnAdapterException(errorMessage);
                }

            }
                
            // Pull the returned profile attributes from every response
            if (tokenResp == null) {
                // Reached when the token endpoint's body is the JSON literal null.
                throw new AuthnAdapterException("Error getting token response even though code is returned");
            }
            //Exponential Backoff Handler, one per login so that no other login waits on its failures
            ExponentialBackOffCalculator backoffCalculator = new ExponentialBackOffCalculator();
            // The loop state is local to this call: retry decides whether to go on,
            // retryAttemptNumber counts passes from 0, and handledException records whether the
            // last pass failed.
            boolean retry = true;
            int retryAttemptNumber=0;
            boolean handledException=false;
              //Loop until retry is set to false or the retry limit is reached
              while(retry && retryAttemptNumber<=maxRetriesAttempt) {
                  // Reset every pass so that, after the loop, it reflects only the final attempt.
                  handledException=false;
                  /* if exception previously occurred, enforce back-off exponential delay before retrying again */
                  if(backoffCalculator.isBackOffEnforced()) {
                         // Enforcement is enabled only after a retryable failure, so the first
                         // attempt never sleeps; the delay itself comes from the calculator.
                         long waitTime=backoffCalculator.calculateRetryDelay();
                         log.debug("Exponential Backoff Algorithm delay enforced to handle rate limiting failures. Sleeping for "+waitTime/1000.0+ " seconds");
                         try{
                             Thread.sleep(waitTime);
                         }catch(InterruptedException interruptedException){
                             // The interrupt flag is restored and the attempt goes ahead without
                             // finishing the wait.
                             Thread.currentThread().interrupt();
                             log.debug("Interrupted, error message: "+interruptedException.getMessage());
                         }
                   }
                  try {
                      // Pass 0 is the first attempt; later passes are retries.
                      if(retryAttemptNumber>0){
                          log.debug("*** re-attempting to get user info, retry #"+retryAttemptNumber);
                      } else {
                          log.debug("*** attempting to get user info");
                      }
                     // Store the access_token
                     String accessToken = tokenResp.get("access_token").toString();
                     attributes.put("access_token", accessToken);
                     // access_token is stored first, so a same-named key returned by getUserData
                     // would replace it in the map.
                     attributes.putAll(apiClient.getUserData(userInfoUrl, accessToken));
                     log.debug("*** Returning attributes in lookupAuthN in Amazon IdP Adapter 1.0 ***");
                     authnAdapterResponse.setAttributeMap(attributes);
                     authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                     // The flag and reset are kept for consistency, but the return below leaves
                     // the loop directly.
                     retry=false;
                     // Enforcement is cleared after a success.
                     if(backoffCalculator.isBackOffEnforced()) {
                         //if successfully retrieved user profile, reset exponential backoff enforcement flag
                         backoffCalculator.resetBackOffEnforcement();
                     }
                     return authnAdapterResponse;
                  } catch (ProviderHttpException e) {
                     // Marks this pass as failed so the code after the loop reports errorMessage.
                     handledException=true;
                     Event errorEvent = new Event();
                     errorMessage = e.getMessage();
                     // The log code depends on whether an error page is configured:
                     // PROVIDER_HTTP_EXCEPTION with one, ERROR_RECEIVED_USER_PROFILE without.
                     if(StringUtils.isNotBlank(errorUrl)) {
                         errorEvent.setCode(LoggerMessage.PROVIDER_HTTP_EXCEPTION.code);
                         errorEvent.setMessage(e.getMessage());
                    } else {
                        errorEvent.setCode(LoggerMessage.ERROR_RECEIVED_USER_PROFILE.code);
                        errorEvent.setMessage(e.getMessage());
                    }
                     errorEvent.setException(e);
                     log.error(errorEvent);

                     String errorResponse = e.getMessage();
                     // checking if error code is linked to an exception that should be retried
                     int index=StringUtils.indexOfAny(errorResponse,errorCodeForRetries.toArray(new String[errorCodeForRetries.size()]));
                     // Retries need both a matching code and the Retry Request checkbox; either
                     // one missing ends the loop after this pass.
                     if(index != -1 && this.retryRequest){
                         retry=true;
                         //if the back-off calculator allows no more retries, retry is set to false to avoid any further retries
                         if(!backoffCalculator.isBackOffEnforced()) {
                             // The first retryable failure turns on enforcement, so the next pass
                             // sleeps before calling again.
                             backoffCalculator.enableBackOffEnforcement();
                         }
                         // The calculator can end retries before maxRetriesAttempt is reached.
                         if(!backoffCalculator.shouldRetry()) {
                             retry=false;
                         }
                     } else {
                         retry=false;
                     }
                     log.debug("Exception occurred when try to retrieve data from Amazon. " + e);
                  }
                  // With maxRetriesAttempt 2 and three retryable failures, the counter goes 0, 1,
                  // 2, 3 and the loop stops with handledException true.
                  retryAttemptNumber++;
              }

              // A failed final pass redirects to errorUrl with the last message, or throws it when
              // no error URL is set.
              if(handledException) {
                  if(StringUtils.isNotBlank(errorUrl)){
                      //Redirect to error page
                     String url = Util.generateErrorUrlWithMsg(errorUrl, errorMessage);
                     log.debug("Redirecting the user to: " + url);
                     resp.sendRedirect(url);
                     authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                     return authnAdapterResponse;
                  } else {
                      throw new AuthnAdapterException(errorMessage);
                  }
              }
              // Reached only when the loop body never ran, which needs maxRetriesAttempt below 0,
              // since any pass that does not return sets handledException.
              throw new AuthnAdapterException("Error getting token response even though code is returned");
        }
    }//Main

    //Not Implemented
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,  AuthnPolicy authnPolicy, String key)  {
    	// The older five-argument lookup always throws; the platform is expected to call the
    	// parameter-map version above.
    	throw new UnsupportedOperationException();
    }

    //Does Nothing
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req,
            HttpServletResponse resp, String resumePath)  {
    	// Reports logout as done without touching any state or the response.
    	return true;
    }

    private String getCurrentBaseUrl(Map<String, Object> parameters) {
        // The current server base URL wins; the configured server base URL is used only when the
        // current one is blank.
        String currentBaseUrl = (String) parameters.get("com.teltatec.adapter.input.parameter.current.server.base.url");
        if (StringUtils.isBlank(currentBaseUrl)) {
            currentBaseUrl = (String) parameters.get("com.teltatec.adapter.input.parameter.server.base.url");
        }

        return currentBaseUrl;
    }

    
    //load the default contract and logger
    static {
        // Reflection probe for the platform method; the result is stored in the static flag.
        Method[] methods = TextFieldDescriptor.class.getMethods();
        for (Method m : methods) {
            if ("setDefaultForLegacyConfig".equals(m.getName())) {
                AmazonAuthenticationAdapter.isSetDefaultForLegacyConfigMethodPresent = true;
                break;
            }
        }

        // These names must match the keys lookupAuthN places in the attribute map, such as
        // access_token.
        CORE_CONTRACT = new HashSet<String>();
        CORE_CONTRACT.add("name");  // NOSONAR
        CORE_CONTRACT.add("user_id");
        CORE_CONTRACT.add("email");
        CORE_CONTRACT.add("postal_code");
        CORE_CONTRACT.add("access_token");

         //logger
         new LoggerConfiguration.LoggerConfigurationBuilder(PRODUCT_CODE).build();
         // The logger configuration is built from PRODUCT_CODE just above, before getInstance is
         // read here, and log is final, so every instance shares this one logger.
         log = new AdptLogger(AmazonAuthenticationAdapter.class.getName(),LoggerConfiguration.getInstance());
    }
}
