// Stand-in for Play services' GoogleSignIn: one local account, whose signed-in state is kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extra of the sign-in result: the e-mail of the account signed in. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    static final int SIGN_IN_CANCELLED = 12501;

    static final String LOCAL_EMAIL = "user@localhost";
    static final String LOCAL_NAME = "Local user";
    private static final String PREFS = "google_sign_in";
    private static final String KEY_SIGNED_IN = "signed_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Play services keeps the signed-in account itself; this stub keeps only a flag in the
        // app's preferences, and the account it returns is always the fixed local one.
        boolean signedIn = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SIGNED_IN, false);
        return signedIn ? new GoogleSignInAccount(LOCAL_EMAIL, LOCAL_NAME) : null;
    }

    /** The account of a finished sign-in screen, or a cancelled-sign-in error. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        // The display name is always the local name here, whatever e-mail the intent carries.
        return Tasks.forResult(new GoogleSignInAccount(email, LOCAL_NAME));
    }

    /** Called by the sign-in screen. */
    public static void signInLocalAccount(Context context) {
        setSignedIn(context, true);
    }

    public static String localAccountEmail() {
        return LOCAL_EMAIL;
    }

    static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }
}
