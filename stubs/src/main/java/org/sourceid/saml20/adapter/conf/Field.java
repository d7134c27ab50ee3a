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

    /** An empty or non-numeric value throws NumberFormatException. */
    public int getValueAsInt() {
        return Integer.parseInt(value);
    }

    public boolean getValueAsBoolean() {
        return Boolean.parseBoolean(value);
    }
}
