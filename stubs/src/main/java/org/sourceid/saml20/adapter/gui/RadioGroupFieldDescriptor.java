// Stand-in for the host SDK's radio group field, saved as the label of the chosen option.
package org.sourceid.saml20.adapter.gui;

public class RadioGroupFieldDescriptor extends FieldDescriptor {
    public RadioGroupFieldDescriptor(String name, String description, String[] options) {
        super(name, description);
    }
}
