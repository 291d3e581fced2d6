// Stand-in for Play services' GoogleSignInOptions (the sign-in stand-in signs in one local account): holds the requested scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * Holds no scopes here, unlike the Play services default, which requests the ID and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.<Scope>emptyList(), false);

    private final List<Scope> scopes;
    private final boolean emailRequested;

    private GoogleSignInOptions(List<Scope> scopes, boolean emailRequested) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.emailRequested = emailRequested;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            emailRequested = options.emailRequested;
        }

        public Builder requestEmail() {
            // Only sets a flag; the local account has an e-mail either way.
            emailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, emailRequested);
        }
    }
}
