package com.teltatec.webapp.amazon.handler;

import com.teltatec.adapter.idp.amazon.Constants;
import com.teltatec.adapter.idp.amazon.LoggerMessage;
import com.teltatec.adapter.idp.amazon.util.LogCleaner;
import com.teltatec.adapter.idp.amazon.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.shaded.amazonik.adptlogger.AdptLogger;
import org.shaded.amazonik.adptlogger.Event;
import org.shaded.amazonik.adptlogger.LoggerConfiguration;
import org.shaded.amazonik.apache.commons.lang.StringUtils;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

/**
 * The OAuth callback endpoint at "<base URL>/ext<callback>". Amazon sends the browser here with
 * a code, or with an error, and the state that the adapter sent. The handler sends the browser
 * back to the resume path held in the state: with the code and the state parameters (among them
 * the CSRF token), or with the message for Amazon's error.
 */
public class AmazonAuthenticationHandler implements Handler {
    private static final AdptLogger log = new AdptLogger(AmazonAuthenticationHandler.class.getName(), LoggerConfiguration.getInstance());

    public void register(String path) {
        HandlerRegistry.registerHandler(path, this);
    }

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // "resumePath,/a|csrfToken,b" becomes "&resumePath=/a&csrfToken=b"
        String stateParams = Util.convertStateParamToQueryParams(StringUtils.defaultString(req.getParameter(Constants.STATE)));
        String code = req.getParameter(Constants.CODE);
        String error = req.getParameter(Constants.ERROR);
        String url;
        if (error == null && StringUtils.isNotEmpty(code)) {
            url = Util.generateAdapterUrl(code, stateParams);
        } else if (Constants.ACCESS_DENIED.equals(error)) {
            logEvent(LoggerMessage.ACCESS_DENIED);
            url = Util.generateAdapterUrlWithUnauthMsg(Constants.ERROR_MESSAGE_ACCESS_DENIED, stateParams);
        } else {
            LoggerMessage message = LoggerMessage.GENERIC_ERROR;
            if (Constants.INVALID_REQUEST.equals(error)) {
                message = LoggerMessage.INVALID_REQUEST;
            } else if (Constants.INVALID_SCOPE.equals(error)) {
                message = LoggerMessage.INVALID_SCOPE;
            } else if (Constants.SERVER_ERROR.equals(error) || Constants.TEMP_UNAVAILABLE.equals(error)) {
                message = LoggerMessage.SERVER_ERROR;
            }
            log.debug("Amazon returned error '" + LogCleaner.clean(error) + "': " + LogCleaner.clean(req.getParameter(Constants.ERROR_DESC)));
            logEvent(message);
            url = Util.generateAdapterUrlWithErrorMsg(message.message, stateParams);
        }
        // Util falls back to the start SSO endpoint when the resume path in the state is not server-relative.
        if (!url.startsWith(Util.getParamValueFromStateParams(stateParams, Constants.RESUME_PATH) + "?")) {
            logEvent(LoggerMessage.INVALID_RELATIVE_PATH);
        }
        resp.sendRedirect(url);
    }

    private static void logEvent(LoggerMessage message) {
        Event event = new Event();
        event.setCode(message.code);
        event.setMessage(message.message);
        log.error(event);
    }
}
