// Stand-in for the host SDK's validator that accepts an integer, optionally within a range.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class IntegerValidator implements FieldValidator {
    private final int min;
    private final int max;

    public IntegerValidator() {
        this(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(Field field) throws ValidationException {
        try {
            int value = field.getValueAsInt();
            if (value >= min && value <= max) {
                return;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ValidationException("'" + field.getName() + "' must be an integer between " + min + " and " + max + ".");
    }
}
