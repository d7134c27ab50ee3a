/*
 * Guards the login round trip against forged responses: addCsrfTokenToState puts a fresh
 * 20-character alphanumeric token both into the state map and into transactional state built from
 * the resume path, and checkCsrfToken later compares the request parameter with the stored copy.
 * The check reads state through a TransactionalStateSupport built from the resume path it is
 * given, so it needs the path used when the token was added. A passing check removes the stored
 * token.
 */
package com.teltatec.adapter.idp.amazon.client;

import com.teltatec.adapter.idp.amazon.Constants;
import com.teltatec.adapter.idp.amazon.LoggerMessage;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.shaded.amazonik.adptlogger.AdptLogger;
import org.shaded.amazonik.adptlogger.Event;
import org.shaded.amazonik.adptlogger.LoggerConfiguration;
import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.sourceid.common.IDGenerator;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.state.TransactionalStateSupport;

public class CsrfTokenClient {
    private static final String CSRF_TOKEN_NAME = "csrfToken";
    private static final AdptLogger log = new AdptLogger(CsrfTokenClient.class.getName(), LoggerConfiguration.getInstance());

    /**
     * stateParamMap is expected to hold Constants.RESUME_PATH already; the same token goes into
     * the map and into transactional state so the later request parameter can be compared against
     * the stored copy.
     */
    public void addCsrfTokenToState(Map<String, String> stateParamMap, HttpServletRequest req, HttpServletResponse resp) {
        String csrfToken = IDGenerator.rndAlphaNumeric(20);
        stateParamMap.put(CSRF_TOKEN_NAME, csrfToken);
        String resumePath = stateParamMap.get(Constants.RESUME_PATH);
        TransactionalStateSupport transactionalStateSupport = new TransactionalStateSupport(resumePath);
        transactionalStateSupport.setAttribute(CSRF_TOKEN_NAME, csrfToken, req, resp);
    }

    public void checkCsrfToken(HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException {
        TransactionalStateSupport transactionalStateSupport = new TransactionalStateSupport(resumePath);
        String csrfTokenSent = (String) transactionalStateSupport.getAttribute(CSRF_TOKEN_NAME, req, resp);
        String csrfTokenReceived = req.getParameter(CSRF_TOKEN_NAME);

        // A missing parameter, one with non-alphanumeric characters, or one differing from the
        // stored copy all fail; a null stored copy also fails because equals returns false.
        if ( csrfTokenReceived == null ||
                !StringUtils.isAlphanumeric(csrfTokenReceived) ||
                !csrfTokenReceived.equals(csrfTokenSent)) {
            Event errorEvent = new Event();
            errorEvent.setCode(LoggerMessage.CSRF_TOKEN_MISMATCH.code);
            errorEvent.setMessage(LoggerMessage.CSRF_TOKEN_MISMATCH.message);

            log.error(errorEvent);
            throw new AuthnAdapterException("Login response is inconsistent!");
        }
        // Removed only after a match, so a second response with the same token finds no stored
        // copy and fails.
        transactionalStateSupport.removeAttribute(CSRF_TOKEN_NAME, req, resp);
    }
}
