// Stand-in for the host SDK's refusal of a configuration value; the admin console shows its message.
package org.sourceid.saml20.adapter.gui.validation;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
