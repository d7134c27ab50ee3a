// Stand-in for the host SDK's check of one field's value.
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Field;

public interface FieldValidator {
    void validate(Field field) throws ValidationException;
}
