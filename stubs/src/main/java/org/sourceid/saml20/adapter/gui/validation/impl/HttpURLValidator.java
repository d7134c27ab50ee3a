// Stand-in for the host SDK's validator that accepts only an absolute http or https URL.
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.net.URI;
import java.net.URISyntaxException;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class HttpURLValidator implements FieldValidator {
    @Override
    public void validate(Field field) throws ValidationException {
        try {
            URI uri = new URI(field.getValue());
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null) {
                return;
            }
        } catch (URISyntaxException e) {
            // refused below
        }
        throw new ValidationException("'" + field.getName() + "' must be an http or https URL.");
    }
}
