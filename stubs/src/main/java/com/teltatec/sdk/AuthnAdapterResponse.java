// Stand-in for the host SDK's result of lookupAuthN: a status and the attributes found.
package com.teltatec.sdk;

import java.util.Map;

public class AuthnAdapterResponse {
    public enum AUTHN_STATUS { SUCCESS, FAILURE, IN_PROGRESS }

    private AUTHN_STATUS authnStatus;
    private Map<String, Object> attributeMap;

    public AUTHN_STATUS getAuthnStatus() {
        return authnStatus;
    }

    public void setAuthnStatus(AUTHN_STATUS authnStatus) {
        this.authnStatus = authnStatus;
    }

    public Map<String, Object> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<String, Object> attributeMap) {
        this.attributeMap = attributeMap;
    }
}
