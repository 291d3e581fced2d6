// Stand-in for Play services' sign-in screen: signs the one local account in and returns it at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No screen is shown: the local account is signed in and returned before the user can
        // choose.
        GoogleSignIn.signInLocalAccount(this);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.localAccountEmail()));
        finish();
    }
}
