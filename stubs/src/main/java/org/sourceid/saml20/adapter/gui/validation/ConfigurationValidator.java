// Stand-in for the host SDK's check of a whole configuration, run after the field validators.
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurationValidator {
    void validate(Configuration configuration) throws ValidationException;
}
