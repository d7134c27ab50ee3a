package com.teltatec.adapter.idp.amazon.validator;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/**
 * Validates the "Authorization Callback Endpoint": a sub-path such as "/amazon-authn" that is
 * appended to "<base URL>/ext". It must start with '/' and hold only plain URL path segments.
 */
public class SubPathValidator implements FieldValidator {

    private static final String SUB_PATH = "(/[A-Za-z0-9._~-]+)+";

    @Override
    public void validate(Field field) throws ValidationException {
        String value = field.getValue();
        if (value == null || !value.matches(SUB_PATH)) {
            throw new ValidationException("'" + field.getName() + "' must be a sub-path that starts with '/', such as "
                    + "'/amazon-authn', and holds only letters, digits and '.', '_', '~' or '-' between its '/'.");
        }
    }
}
