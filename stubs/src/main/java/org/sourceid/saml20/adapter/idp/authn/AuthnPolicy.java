// Stand-in for the host SDK's authentication policy, named only by the adapter's unsupported lookupAuthN form.
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
}
