// Stand-in for the host SDK's validator that refuses a blank value.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class RequiredFieldValidator implements FieldValidator {
    @Override
    public void validate(Field field) throws ValidationException {
        if (field.getValue() == null || field.getValue().trim().isEmpty()) {
            throw new ValidationException("'" + field.getName() + "' is required.");
        }
    }
}
