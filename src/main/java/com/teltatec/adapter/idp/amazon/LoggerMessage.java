/*
 * Pairs each logged error condition with a three-digit code and a message constant from Constants,
 * and callers such as the CSRF check copy both into a logging Event.
 */
package com.teltatec.adapter.idp.amazon;

import static com.teltatec.adapter.idp.amazon.Constants.*;

public enum LoggerMessage {
    AUTHTOKEN_GENERATION_EXCEPTION("001", ERROR_MESSAGE_AUTH_TOKEN_NOT_RETURNED),
    PROVIDER_HTTP_EXCEPTION("002", ERROR_MESSAGE_GENERIC),
    CSRF_TOKEN_MISMATCH("003", ERROR_MESSAGE_CSRF_TOKEN_MISMATCH),
    ERROR_RECEIVED_USER_PROFILE("004", ERROR_MESSAGE_GENERIC),
    INVALID_RELATIVE_PATH("005", ERROR_MESSAGE_INVALID_RELATIVE_PATH),
    ACCESS_DENIED("006", ERROR_MESSAGE_ACCESS_DENIED),
    INVALID_REQUEST("007", ERROR_MESSAGE_INVALID_REQUEST),
    INVALID_SCOPE("008", ERROR_MESSAGE_INVALID_SCOPE),
    SERVER_ERROR("009", ERROR_MESSAGE_SERVER_ERROR),
    GENERIC_ERROR("010", ERROR_MESSAGE_GENERIC),
    LOG_FORGING("011", ERROR_MESSAGE_LOG_FORGING);

    /**
     * Public and non-final, so callers read them directly; codes run from 001 to 011 in
     * declaration order with no repeats, while three entries share ERROR_MESSAGE_GENERIC.
     */
    public String code;
    public String message;

    LoggerMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
