// Stand-in for the sign-in SDK's token (see IAMOAuth2SDK).
package com.zoho.accounts.zohoaccounts;

public class IAMToken {
    private final String token;

    public IAMToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
