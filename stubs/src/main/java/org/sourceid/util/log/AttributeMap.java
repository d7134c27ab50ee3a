// Stand-in for the host SDK's map of attribute name to value.
package org.sourceid.util.log;

import java.util.HashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class AttributeMap extends HashMap<String, AttributeValue> {
}
