// Stand-in for Play services' GoogleSignInOptions: o is DEFAULT_SIGN_IN; Builder b() requestEmail,
// e() requestProfile, d(String) requestIdToken.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions o = new GoogleSignInOptions(false, false, null);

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

        public Builder b() {
            email = true;
            return this;
        }

        public Builder e() {
            profile = true;
            return this;
        }

        public Builder d(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, serverClientId);
        }
    }
}
