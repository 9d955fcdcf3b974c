/*
 * Signs a user in through Google, Facebook or a separate e-mail login screen, then registers the
 * identity with a remote member API. Both social paths first copy the provider's name, e-mail and
 * photo URL into preferences through VisiUtils.savePref. They then converge on loginToServer,
 * which posts the name, e-mail and Firebase token and stores the returned account fields.
 * onActivityResult routes each returning screen by request code: Google results go to
 * handleGoogleSignInResult, the e-mail screen may finish this one, and everything else goes to
 * Facebook's CallbackManager. initViews must run before any login path, because it builds the
 * dialog, clients and callbacks they use.
 */
package com.valretor.visi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.valretor.visi.R;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because the auto-managed GoogleApiClient reports
 * connection failures back to this activity.
 */
public class FrontActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    CallbackManager callbackManager;
    /**
     * Set to this in onCreate before initViews, so the anonymous callbacks can use it as the
     * Context for preferences and dialogs.
     */
    FrontActivity activity;
    LoginButton facebookLoginButton;
    GoogleApiClient googleApiClient;
    /**
     * Built once in initViews, shown when a server login starts and dismissed in that request's
     * callback.
     */
    private MaterialDialog progressDialog;

    /**
     * Only a successful result with a non-null account reaches the server login; a failed result
     * shows an error dialog instead.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // A successful result without an account returns silently, with no dialog and no
            // server call.
            if (acct == null) {
                return;
            }
            String userNama = acct.getDisplayName();
            String userEmail = acct.getEmail();
            // Stays empty when the account has no photo, so "imageurl" is always written, possibly
            // as an empty string.
            String userPhoto = "";
            Uri pic = acct.getPhotoUrl();
            if (pic != null) {
                userPhoto = pic.toString();
            }
            VisiUtils.savePref(this.activity, "email", userEmail);
            VisiUtils.savePref(this.activity, "nama", userNama);
            VisiUtils.savePref(this.activity, "imageurl", userPhoto);
            // Signs out of the Google client once the profile is copied into preferences, so the
            // client does not keep this account signed in.
            signOutGoogle();
            loginToServer(userNama, userEmail);
            return;
        }
        VisiUtils.showOkDialog(this.activity, "Cannot retrieve email from Google+");
    }

    private void initViews() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Loading...");
        // Indeterminate and not cancelable, so the user cannot dismiss it while the server request
        // is pending.
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        this.progressDialog = builder.build();
        findViewById(R.id.btEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FrontActivity.this.getApplicationContext(), LoginActivity.class);
                // Request code 526 is matched in onActivityResult, where a RESULT_OK return also
                // finishes this screen.
                FrontActivity.this.startActivityForResult(i, 526);
                FrontActivity.this.overridePendingTransition(R.anim.push_up_in, R.anim.stay_visible);
            }
        });
        findViewById(R.id.btDaftar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FrontActivity.this.getApplicationContext(), RegisterActivity.class);
                // Started without a result, so returning from registration leaves this screen
                // open.
                FrontActivity.this.startActivity(i);
                FrontActivity.this.overridePendingTransition(R.anim.push_up_in, R.anim.stay_visible);
            }
        });
        // Initializes Firebase before loginToServer reads the FirebaseInstanceId token.
        FirebaseApp.initializeApp(getApplicationContext());
        // Must exist before registerCallback below, and onActivityResult forwards unmatched
        // results to it.
        this.callbackManager = CallbackManager.Factory.create();
        this.facebookLoginButton = (LoginButton) findViewById(R.id.btFacebook);
        // The "email" permission is what lets the Graph request below return an email field.
        this.facebookLoginButton.setReadPermissions(Arrays.asList(new String[]{"public_profile", "email"}));
        this.facebookLoginButton.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                VisiUtils.showOkDialog(FrontActivity.this.activity, "Cannot retrieve email from Facebook");
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                loginResult.getAccessToken().getToken();
                loginResult.getAccessToken().getUserId();
                // Fetches the signed-in user's profile asynchronously; the callback parses it and
                // starts the server login.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // A response with an error carries no profile object.
                            if (object == null) throw new JSONException("No profile");
                            // getString throws JSONException when the key is absent, for example
                            // if no e-mail was granted, which leads to the same error dialog as a
                            // failed login.
                            String userEmail = object.getString("email");
                            String userNama = object.getString("name");
                            // The photo URL sits at picture.data.url; without a picture key it
                            // falls back to an empty string.
                            String userPhoto = object.has("picture") ? object.getJSONObject("picture").getJSONObject("data").getString("url") : "";
                            VisiUtils.savePref(FrontActivity.this.activity, "email", userEmail);
                            VisiUtils.savePref(FrontActivity.this.activity, "nama", userNama);
                            VisiUtils.savePref(FrontActivity.this.activity, "imageurl", userPhoto);
                            FrontActivity.this.loginToServer(userNama, userEmail);
                        } catch (JSONException e) {
                            VisiUtils.showOkDialog(FrontActivity.this.activity, "Cannot retrieve email from Facebook");
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Asks only for these fields, matching the keys read in onCompleted.
                parameters.putString("fields", "id,name,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }
        });
        // Clears any existing Facebook session, so each tap starts a fresh login instead of
        // reusing a cached token.
        LoginManager.getInstance().logOut();
        findViewById(R.id.btFbWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the wrapper's click to the LoginButton, so the result still goes
                // through the callback registered above.
                FrontActivity.this.facebookLoginButton.performClick();
            }
        });
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        gsoBuilder.requestProfile();
        gsoBuilder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        GoogleSignInOptions gso = gsoBuilder.build();
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        // Ties the client's connect and disconnect to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed.
        apiClientBuilder.enableAutoManage(this, this);
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        this.googleApiClient = apiClientBuilder.build();
        findViewById(R.id.btGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrontActivity.this.signIn();
            }
        });
    }

    /**
     * Launches the Google chooser with request code 200; an IllegalStateException from the client
     * is only printed, so the tap does nothing.
     */
    private void signIn() {
        try {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient), 200);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The sign-out result is ignored by the empty callback, and an IllegalStateException is only
     * printed.
     */
    private void signOutGoogle() {
        try {
            Auth.GoogleSignInApi.signOut(this.googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires initViews to have built progressDialog, and sends the name, e-mail and Firebase
     * token as a URL-encoded POST form.
     */
    public void loginToServer(String nama, String email) {
        this.progressDialog.show();
        ArrayList<NameValuePair> pair = new ArrayList();
        pair.add(new BasicNameValuePair("nama", nama));
        pair.add(new BasicNameValuePair("email", email));
        pair.add(new BasicNameValuePair("fcmtoken", FirebaseInstanceId.getInstance().getToken()));
        UrlEncodedFormBody entity = new UrlEncodedFormBody(pair);
        AsyncHttpRequest request = new AsyncHttpPost("https://api.example/api/memberapi.php?debug=1&act=loginsosmed");
        request.setBody(entity);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                // Dismissed first, so the dialog closes on every outcome: transport error,
                // rejection or success.
                FrontActivity.this.progressDialog.dismiss();
                if (e != null) {
                    // A transport failure shows the exception message, and no response parsing is
                    // attempted.
                    VisiUtils.showOkDialog(FrontActivity.this.activity, e.getMessage());
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(result);
                    // Only "1" counts as success; any other value shows the server's errmsg, and a
                    // missing key falls to the generic invalid-response dialog.
                    if (jObj.getString("ok").equals("1")) {
                        // Each getString throws if its key is missing, so a partial response stops
                        // here with earlier preferences already written and shows the generic
                        // dialog.
                        VisiUtils.savePref(FrontActivity.this.activity, "nama", jObj.getString("nama"));
                        VisiUtils.savePref(FrontActivity.this.activity, "token", jObj.getString("pkey"));
                        VisiUtils.savePref(FrontActivity.this.activity, "saldo", jObj.getString("saldo"));
                        VisiUtils.savePref(FrontActivity.this.activity, "msisdn", jObj.getString("msisdn"));
                        VisiUtils.savePref(FrontActivity.this.activity, "mitraid", jObj.getString("mitraid"));
                        VisiUtils.savePref(FrontActivity.this.activity, "userid", jObj.getString("userid"));
                        VisiUtils.savePref(FrontActivity.this.activity, "username", jObj.getString("username"));
                        VisiUtils.savePref(FrontActivity.this.activity, "alamat", jObj.getString("alamat"));
                        VisiUtils.savePref(FrontActivity.this.activity, "email", jObj.getString("email"));
                        VisiUtils.savePref(FrontActivity.this.activity, "namaloket", jObj.getString("namaloket"));
                        // Contact settings come from a nested config object and are stored under
                        // cfg-prefixed keys, so they do not overwrite the user's own alamat and
                        // email.
                        JSONObject configObj = jObj.getJSONObject("config");
                        VisiUtils.savePref(FrontActivity.this.activity, "cfgalamat", configObj.getString("alamat"));
                        VisiUtils.savePref(FrontActivity.this.activity, "cfgphone", configObj.getString("phone"));
                        VisiUtils.savePref(FrontActivity.this.activity, "cfgemail", configObj.getString("email"));
                        // Marks this screen as successful for any caller, closes it and opens
                        // MainActivity in its place.
                        FrontActivity.this.setResult(RESULT_OK);
                        FrontActivity.this.finish();
                        Intent i = new Intent(FrontActivity.this.activity, MainActivity.class);
                        FrontActivity.this.startActivity(i);
                        FrontActivity.this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                        return;
                    }
                    VisiUtils.showOkDialog(FrontActivity.this.activity, jObj.getString("errmsg"));
                } catch (JSONException e2) {
                    VisiUtils.showOkDialog(FrontActivity.this.activity, "Invalid server response, please try again");
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        // Called by the auto-managed Google client; only an error dialog is shown.
        VisiUtils.showOkDialog(this.activity, "Cannot retrieve email from Google");
    }

    // 200: Google sign-in result, 526: e-mail login screen, anything else goes to Facebook
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // Parses the sign-in outcome from the returned intent, including the cancel and
            // failure cases.
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else if (requestCode == 526) {
            // Only a successful e-mail login closes this screen; a cancel leaves the sign-in
            // choices visible.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            // Everything else, including the Facebook login screen's result, goes to the
            // CallbackManager, which dispatches it to the FacebookCallback registered in
            // initViews.
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front);
        // Assigned before initViews so that callbacks created there never see a null activity.
        this.activity = this;
        initViews();
    }
}
