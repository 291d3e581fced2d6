// Stand-in for the Dropbox Android SDK's Auth (not served by the registry): the sign-in flow signs in one local account at once and hands back its access token.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class Auth {
    /** The token of the flow that finished in this process; null before any flow ran. */
    private static String oauth2Token;

    /**
     * Signs the local account in and shows the (at once finishing) auth screen, so the caller is
     * paused and resumed as after the real flow.
     */
    public static void startOAuth2Authentication(Context context, String appKey) {
        oauth2Token = "local." + appKey + "." + UUID.randomUUID();
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getOAuth2Token() {
        return oauth2Token;
    }
}
