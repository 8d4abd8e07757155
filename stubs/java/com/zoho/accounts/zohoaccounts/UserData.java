// Stand-in for the sign-in SDK's signed-in user (see IAMOAuth2SDK).
package com.zoho.accounts.zohoaccounts;

/** The signed-in user; the code only tests it for null and hands it back to the SDK. */
public class UserData {
}
