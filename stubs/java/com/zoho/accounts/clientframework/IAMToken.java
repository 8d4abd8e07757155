// Stand-in for the client-portal SDK's token (see ClientPortalSDK).
package com.zoho.accounts.clientframework;

public class IAMToken {
    private final String token;

    public IAMToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
