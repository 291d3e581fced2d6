// Stand-in for the Dropbox Android SDK's AuthActivity: the local sign-in needs no screen, so it closes at once.
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
