// Stand-in for the host SDK's saved value of one configuration field.
package org.sourceid.saml20.adapter.conf;

public class Field {
    private final String name;
    private final String value;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** An empty or non-numeric value reads as 0. */
    public int getValueAsInt() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getValueAsBoolean() {
        return Boolean.parseBoolean(value);
    }
}
