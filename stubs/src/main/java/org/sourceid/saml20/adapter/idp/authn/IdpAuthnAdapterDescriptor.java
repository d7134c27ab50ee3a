// Stand-in for the host SDK's description of an IdP adapter: its name, attribute contract and configuration screen.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
    private final String name;
    private final Set<String> attributeContract;
    private final AdapterConfigurationGuiDescriptor guiConfigDescriptor;

    public IdpAuthnAdapterDescriptor(Object adapter, String name, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiConfigDescriptor,
            boolean supportsExtendedConfiguration) {
        this.name = name;
        this.attributeContract = attributeContract;
        this.guiConfigDescriptor = guiConfigDescriptor;
    }

    public String getName() {
        return name;
    }

    public Set<String> getAttributeContract() {
        return attributeContract;
    }

    public AdapterConfigurationGuiDescriptor getGuiConfigDescriptor() {
        return guiConfigDescriptor;
    }
}
