// Stand-in for the client-portal SDK's token callback (see ClientPortalSDK).
package com.zoho.accounts.clientframework;

public interface IAMTokenCallback {
    void onTokenFetchInitiated();

    void onTokenFetchComplete(IAMToken token);

    void onTokenFetchFailed(IAMErrorCodes errorCode);
}
