// Stand-in for Play services' GoogleSignInClient: signs the one local account in and out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** CommonStatusCodes.SIGN_IN_REQUIRED. */
    static final int SIGN_IN_REQUIRED = 4;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        // The options are kept only for getOptions; scopes and the e-mail request never change the
        // account signed in.
        this.options = options;
    }

    public GoogleSignInOptions getOptions() {
        return options;
    }

    /** The sign-in screen; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    /** Succeeds only while the local account is signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        // Answers at once from the preference flag, with no call to Play services.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(context, false);
        return Tasks.forResult(null);
    }
}
