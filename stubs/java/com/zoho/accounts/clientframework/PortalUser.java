// Stand-in for the client-portal SDK's signed-in user (see ClientPortalSDK).
package com.zoho.accounts.clientframework;

public class PortalUser {
    private final String portalId;

    public PortalUser(String portalId) {
        this.portalId = portalId;
    }

    public String getPortalId() {
        return portalId;
    }
}
