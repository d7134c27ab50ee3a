// Stand-in for the adapter logger's event: a code, a message and an optional exception.
package org.shaded.amazonik.adptlogger;

public class Event {
    private String code;
    private String message;
    private Throwable exception;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
