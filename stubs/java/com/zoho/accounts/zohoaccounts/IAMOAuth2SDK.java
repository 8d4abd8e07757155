// Stand-in for the sign-in SDK (a sign-in service cannot be had here): the token and the signed-in
// user come from settings, Prefs "iam_token" and "iam_user".
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.webkit.WebView;
import com.pixplicity.easyprefs.library.Prefs;
import java.util.HashMap;
import java.util.Map;

/** The admin sign-in: hands out the token of the setting "iam_token". */
public class IAMOAuth2SDK {
    private static IAMOAuth2SDK instance;

    private IAMOAuth2SDK() {
    }

    public static synchronized IAMOAuth2SDK getInstance(Context context) {
        if (instance == null) {
            instance = new IAMOAuth2SDK();
        }
        return instance;
    }

    /** The signed-in user, or null until the setting "iam_user" names one. */
    public UserData getCurrentUser() {
        String name = Prefs.getString("iam_user");
        return name.isEmpty() ? null : new UserData();
    }

    /** Answers onTokenFetchComplete with the setting "iam_token", or onTokenFetchFailed when none is set. */
    public void getToken(IAMTokenCallback callback) {
        callback.onTokenFetchInitiated();
        String token = Prefs.getString("iam_token");
        if (token.isEmpty()) {
            callback.onTokenFetchFailed(IAMErrorCodes.NO_TOKEN);
        } else {
            callback.onTokenFetchComplete(new IAMToken(token));
        }
    }

    /** Opens url in webView signed with the user's token. */
    public void openWebSessionUrl(String url, UserData user, IAMTokenCallback callback, WebView webView) {
        getToken(new IAMTokenCallback() {
            @Override
            public void onTokenFetchInitiated() {
            }

            @Override
            public void onTokenFetchComplete(IAMToken token) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Zoho-oauthtoken " + token.getToken());
                webView.loadUrl(url, headers);
                callback.onTokenFetchComplete(token);
            }

            @Override
            public void onTokenFetchFailed(IAMErrorCodes errorCode) {
                callback.onTokenFetchFailed(errorCode);
            }
        });
    }
}
