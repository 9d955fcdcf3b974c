// Stand-in for Play services' Auth: the Google sign-in API. The sign-in screen is started with an
// intent of action "com.google.android.gms.auth.GOOGLE_SIGN_IN" and returns the account as extras
// "name", "email" and "photo".
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // Play services returns an intent for its own sign-in activity; this implicit action
            // needs some installed activity to answer it.
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("email") == null) {
                return new GoogleSignInResult(null);
            }
            String photo = data.getStringExtra("photo");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("name"),
                    data.getStringExtra("email"), photo == null ? null : Uri.parse(photo)));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(ResultCallback<? super Status> callback) {
                    // Reports success at once, on the calling thread, without contacting Play
                    // services.
                    callback.onResult(new Status(0));
                }
            };
        }
    };

    private Auth() {
    }
}
