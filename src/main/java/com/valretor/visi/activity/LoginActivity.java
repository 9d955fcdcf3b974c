/*
 * Runs the sign-in screen: onCreate installs the layout, stores itself in the activity field and
 * wires the views through setupViews, whose button and keyboard listeners call attemptLogin.
 * attemptLogin validates the form and posts the credentials, push token and device data as a
 * URL-encoded form. When the reply's "ok" is "1", it copies the reply's fields into preferences
 * and switches to MainActivity. The forgot-password dialog collects an email and hands it to
 * resetPassword, which signs its request with the "mitraid" and "token" preferences that a
 * successful login writes. Both requests share one non-cancelable progress dialog, shown before
 * sending and dismissed first in each callback.
 */
package com.valretor.visi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valretor.visi.R;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private AutoCompleteTextView usernameInput;
    private EditText passwordInput;
    /**
     * Built once in setupViews with cancelable(false), so the user cannot dismiss it; each request
     * callback dismisses it before any other handling, including on failure.
     */
    private MaterialDialog progressDialog;

    /**
     * Set to this in onCreate before setupViews runs; the anonymous listeners and HTTP callbacks
     * use it as the Context for dialogs, preferences and the MainActivity intent.
     */
    LoginActivity activity;

    /**
     * Attempts to log in with the credentials entered in the login form.
     * If there are form errors (missing username, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameInput.getText().toString();
        // Only the password is trimmed, so " ab " is validated and sent as "ab", while the
        // username keeps any surrounding spaces.
        String password = passwordInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordInput.setError("Invalid password");
            focusView = passwordInput;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError("Field required");
            focusView = usernameInput;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and handle the login attempt.
            progressDialog.show();
            // The push token is fetched at send time and sent as "fcmtoken" alongside the device
            // name and Android id taken from VisiUtils.
            String fcmtoken = FirebaseInstanceId.getInstance().getToken();
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uname", username));
            params.add(new BasicNameValuePair("passwd", password));
            params.add(new BasicNameValuePair("fcmtoken", fcmtoken));
            params.add(new BasicNameValuePair("devname", VisiUtils.getDeviceName()));
            params.add(new BasicNameValuePair("devid", VisiUtils.getAndroidId(activity)));
            UrlEncodedFormBody postbody = new UrlEncodedFormBody(params);
            // The act=login query parameter selects the server action; the form body is attached
            // before the request is handed to the shared client from VisiUtils.
            AsyncHttpRequest request = new AsyncHttpPost("https://server.example/api/memberapi.php?debug=1&act=login");
            request.setBody(postbody);
            VisiUtils.getHttpClient().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception exception, AsyncHttpResponse httpResponse, String response) {
                    progressDialog.dismiss();
                    if(exception!=null) {
                        // A transport failure whose exception carries no message falls back to
                        // "Error connecting".
                        String errmsg = exception.getMessage()==null?"Error connecting":exception.getMessage();
                        VisiUtils.showOkDialog(activity, errmsg);
                    }
                    else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The server signals success as the string "1" under "ok"; any other
                            // value shows the server's "errmsg". A missing key or unparseable body
                            // throws JSONException and lands in the catch below.
                            if(!jsonObject.getString("ok").equals("1")) {
                                String errmsg = jsonObject.getString("errmsg");
                                VisiUtils.showOkDialog(activity, errmsg);
                            }
                            else {
                                // Every field is read with getString, so if any key, including
                                // those inside "config", is missing, the JSONException stops the
                                // remaining saves after the earlier ones are written, and the
                                // screen stays open with an error dialog.
                                VisiUtils.savePref(activity, "nama", jsonObject.getString("nama"));
                                VisiUtils.savePref(activity, "token", jsonObject.getString("pkey"));
                                VisiUtils.savePref(activity, "saldo", jsonObject.getString("saldo"));
                                VisiUtils.savePref(activity, "msisdn", jsonObject.getString("msisdn"));
                                VisiUtils.savePref(activity, "mitraid", jsonObject.getString("mitraid"));
                                VisiUtils.savePref(activity, "userid", jsonObject.getString("userid"));
                                VisiUtils.savePref(activity, "username", jsonObject.getString("username"));
                                VisiUtils.savePref(activity, "alamat", jsonObject.getString("alamat"));
                                VisiUtils.savePref(activity, "email", jsonObject.getString("email"));
                                VisiUtils.savePref(activity, "namaloket", jsonObject.getString("namaloket"));

                                JSONObject config = jsonObject.getJSONObject("config");
                                VisiUtils.savePref(activity, "cfgalamat", config.getString("alamat"));
                                VisiUtils.savePref(activity, "cfgphone", config.getString("phone"));
                                VisiUtils.savePref(activity, "cfgemail", config.getString("email"));

                                // RESULT_OK lets a caller that started this screen for a result
                                // see the success; finish is requested before MainActivity is
                                // started, and the slide animation applies to that transition.
                                setResult(AppCompatActivity.RESULT_OK);
                                finish();
                                Intent intent = new Intent(activity, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


                            }
                        }
                        catch (JSONException e) {
                            VisiUtils.showOkDialog(activity, "Invalid server response");
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds the shared progress dialog and attaches both login triggers and the forgot-password
     * dialog; it must run after setContentView because it looks views up by id.
     */
    private void setupViews() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content("Loading...")
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                ;


        progressDialog = builder.build();
        usernameInput = findViewById(R.id.mainuser);

        passwordInput = findViewById(R.id.passwd);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action id reported for an enter key press rather than a specific
                // IME action; other actions return false so the default handling still runs.
                if (id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.forgotbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.title("Reset Password");
                // The custom layout must hold an R.id.email field, which is read back when Reset
                // is pressed.
                builder.customView(R.layout.forgotpassword, true);
                builder.positiveText("Reset");
                builder.negativeText("Batal");

                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View vids = dialog.getCustomView();
                        // Without a custom view there is no email field to read, so the press does
                        // nothing.
                        if(vids == null) return;
                        AppCompatEditText emailView = vids.findViewById(R.id.email);
                        String email = emailView.getText().toString().trim();


                        // An email that is empty after trimming is rejected with a message and no
                        // request is made.
                        if(email.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Data tidak lengkap");
                            return;
                        }

                        resetPassword(email);

                    }
                });

                builder.build().show();

            }
        });

    }

    /**
     * Accepts two or more characters: "a" fails, "ab" passes. It is only called with non-empty,
     * already-trimmed input.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 1;
    }

    public void resetPassword(String email) {
        progressDialog.show();
        // trxid is a compact timestamp that, with idmitra and pkey, feeds VisiUtils.buildSign; all
        // three are also sent so the server can recompute the signature.
        String trxid = VisiUtils.getCompactTimestamp();
        // These read the values the login path saves under "mitraid" and "token", the latter taken
        // from the reply's "pkey".
        String idmitra = VisiUtils.getPref(activity, "mitraid");
        String pkey = VisiUtils.getPref(activity, "token");

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("idmitra", idmitra));
        params.add(new BasicNameValuePair("pkey", pkey));
        params.add(new BasicNameValuePair("trxid", trxid));
        params.add(new BasicNameValuePair("sign", VisiUtils.buildSign(trxid, idmitra, pkey)));
        params.add(new BasicNameValuePair("email", email));

        UrlEncodedFormBody postbody = new UrlEncodedFormBody(params);
        AsyncHttpRequest request = new AsyncHttpPost("https://server.example/api/memberapi.php?debug=1&act=forgot");
        request.setBody(postbody);
        VisiUtils.getHttpClient().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception exception, AsyncHttpResponse httpResponse, String response) {
                progressDialog.dismiss();
                if(exception!=null) {
                    String errmsg = exception.getMessage()==null?"Error connecting":exception.getMessage();
                    VisiUtils.showOkDialog(activity, errmsg);
                }
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Same reply convention as login: "ok" equal to "1" shows "okmsg",
                        // otherwise "errmsg"; a malformed or incomplete reply shows a fixed
                        // message instead.
                        if(!jsonObject.getString("ok").equals("1")) {
                            String errmsg = jsonObject.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);

                        }
                        else {
                            String okmsg = jsonObject.getString("okmsg");
                            VisiUtils.showOkDialog(activity, okmsg);
                        }
                    }
                    catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }

                }

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be assigned before setupViews, because the listeners it creates use this field.
        activity = this;
        setupViews();

    }

}
