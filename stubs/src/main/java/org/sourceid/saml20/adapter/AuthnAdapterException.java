// Stand-in for the host SDK's exception that ends a sign-in on the host's error page.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
    public AuthnAdapterException(String message) {
        super(message);
    }
}
