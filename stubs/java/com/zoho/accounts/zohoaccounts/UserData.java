// Stand-in for the sign-in SDK's signed-in user (see IAMOAuth2SDK).
package com.zoho.accounts.zohoaccounts;

public class UserData {
    private final String name;

    public UserData(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
