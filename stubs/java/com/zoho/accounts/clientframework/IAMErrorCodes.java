// Stand-in for the client-portal SDK's error codes (see ClientPortalSDK).
package com.zoho.accounts.clientframework;

public enum IAMErrorCodes {
    NO_TOKEN
}
