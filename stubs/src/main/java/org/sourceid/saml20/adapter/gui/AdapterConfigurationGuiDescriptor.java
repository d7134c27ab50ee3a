// Stand-in for the host SDK's configuration screen of an adapter: fields, validators and actions.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;

public class AdapterConfigurationGuiDescriptor {
    private String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<FieldDescriptor> advancedFields = new ArrayList<>();
    private final List<ConfigurationValidator> validators = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(FieldDescriptor field) {
        advancedFields.add(field);
    }

    public void addValidator(ConfigurationValidator validator) {
        validators.add(validator);
    }

    public void addAction(ActionDescriptor action) {
        actions.add(action);
    }

    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<FieldDescriptor> getAdvancedFields() {
        return advancedFields;
    }

    public List<ConfigurationValidator> getValidators() {
        return validators;
    }

    public List<ActionDescriptor> getActions() {
        return actions;
    }
}
