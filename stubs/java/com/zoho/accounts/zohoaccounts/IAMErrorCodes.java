// Stand-in for the sign-in SDK's error codes (see IAMOAuth2SDK).
package com.zoho.accounts.zohoaccounts;

public enum IAMErrorCodes {
    NO_TOKEN
}
