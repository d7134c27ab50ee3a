// Stand-in for the host SDK's IdP adapter interface: the methods the host calls on an adapter.
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public interface IdpAuthenticationAdapterV2 {
    IdpAuthnAdapterDescriptor getAdapterDescriptor();

    void configure(Configuration configuration);

    Map<String, Object> getAdapterInfo();

    AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> parameters)
            throws AuthnAdapterException, IOException;

    boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
            throws AuthnAdapterException, IOException;
}
