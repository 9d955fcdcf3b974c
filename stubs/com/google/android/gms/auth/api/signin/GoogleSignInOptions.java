// Stand-in for Play services' GoogleSignInOptions: DEFAULT_SIGN_IN and a Builder that records
// requestEmail(), requestProfile() and requestIdToken(String).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Asks for no profile here, whereas the library's default sign-in already requests the user's
     * id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    private final boolean email;
    private final boolean profile;
    private final String serverClientId;

    private GoogleSignInOptions(boolean email, boolean profile, String serverClientId) {
        this.email = email;
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        private boolean email;
        private boolean profile;
        private String serverClientId;

        public Builder(GoogleSignInOptions base) {
            email = base.email;
            profile = base.profile;
            serverClientId = base.serverClientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, serverClientId);
        }
    }
}
