// Stand-in for the host SDK's saved adapter configuration: field values by field name.
package org.sourceid.saml20.adapter.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Configuration(Map<String, String> values) {
        values.forEach((name, value) -> fields.put(name, new Field(name, value)));
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public String getFieldValue(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getValue();
    }

    public int getIntFieldValue(String name) {
        return fields.get(name).getValueAsInt();
    }

    public boolean getBooleanFieldValue(String name) {
        return fields.get(name).getValueAsBoolean();
    }
}
