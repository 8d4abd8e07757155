// Stand-in for the client-portal sign-in SDK (a sign-in service cannot be had here): the signed-in
// user's portal and the token come from settings, Prefs "client_portal_id" and "client_token".
package com.zoho.accounts.clientframework;

import android.content.Context;
import com.pixplicity.easyprefs.library.Prefs;

/** The client-portal sign-in: hands out the token of the setting "client_token" for the signed-in portal. */
public class ClientPortalSDK {
    private static ClientPortalSDK instance;

    private ClientPortalSDK() {
    }

    public static synchronized ClientPortalSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ClientPortalSDK();
        }
        return instance;
    }

    /** The signed-in portal user, or null until the setting "client_portal_id" names a portal. */
    public PortalUser getCurrentUser() {
        String portalId = Prefs.getString("client_portal_id");
        return portalId.isEmpty() ? null : new PortalUser(portalId);
    }

    /**
     * Answers onTokenFetchComplete with the setting "client_token" when portalId is the signed-in
     * portal, or onTokenFetchFailed otherwise or when no token is set.
     */
    public void getToken(String portalId, IAMTokenCallback callback) {
        callback.onTokenFetchInitiated();
        String token = Prefs.getString("client_token");
        if (token.isEmpty() || !Prefs.getString("client_portal_id").equals(portalId)) {
            callback.onTokenFetchFailed(IAMErrorCodes.NO_TOKEN);
        } else {
            callback.onTokenFetchComplete(new IAMToken(token));
        }
    }
}
