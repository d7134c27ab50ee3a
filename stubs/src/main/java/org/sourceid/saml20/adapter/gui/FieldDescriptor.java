// Stand-in for the host SDK's description of one field on an adapter's configuration screen.
package org.sourceid.saml20.adapter.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class FieldDescriptor {
    private final String name;
    private final String description;
    private String defaultValue;
    /** Each validator, in order, with whether it is skipped for an empty value. */
    private final Map<FieldValidator, Boolean> validators = new LinkedHashMap<>();

    public FieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void addValidator(FieldValidator validator) {
        addValidator(validator, false);
    }

    public void addValidator(FieldValidator validator, boolean skipIfEmpty) {
        validators.put(validator, skipIfEmpty);
    }

    public Map<FieldValidator, Boolean> getValidators() {
        return validators;
    }
}
