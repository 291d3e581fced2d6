// Stand-in for Play services' GoogleAuthUtil: hands out access tokens for the one local account of the sign-in stand-in.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** A bearer token for the signed-in local account; fails for any other account. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("Account not signed in: " + accountName);
        }
        return "local." + accountName + "." + scope.replaceAll("[^A-Za-z0-9]+", "_");
    }

    /** Local tokens do not expire, so there is nothing to drop. */
    public static void clearToken(Context context, String token) {
    }
}
