/*
 * Collects a name, phone, optional email and referral for a new registration and sends them to the
 * member API. submitForm validates the fields, then opens a WebConfirmDialog with the terms page
 * and calls register only if the user confirms. register posts the four values as a URL-encoded
 * form through the shared VisiUtils client, behind a blocking loading dialog. The screen closes
 * once the server reports success and the user acknowledges the message. onCreate sets activity
 * and runs setupViews, which builds loadingDialog and binds the fields that submitForm and
 * register rely on.
 */
package com.valretor.visi.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.valretor.visi.R;
import com.valretor.visi.dialog.WebConfirmDialog;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private MaterialDialog loadingDialog;
    AutoCompleteTextView nameField, emailField, phoneField, referralField;
    RegisterActivity activity;

    static{
        // Enables vector drawables loaded from resources on older platforms. It runs once when the
        // class loads, before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void submitForm(){
        // Reset errors.
        nameField.setError(null);
        emailField.setError(null);
        phoneField.setError(null);
        referralField.setError(null);
        // Errors are cleared first, so a field fixed since the last attempt no longer shows its
        // message.
        boolean cancel = false;
        View focusView = null;
        // Name, phone and referral are trimmed, but the email is checked and sent exactly as
        // typed.
        final String name = nameField.getText().toString().trim();
        final String phone = phoneField.getText().toString().trim();
        final String email = emailField.getText().toString();
        final String referral = referralField.getText().toString().trim();
        // Name and phone are chained with else-if, so only the first missing one is flagged. The
        // email check runs on its own and, being later, takes the focus. For example, with an
        // empty name and email "a@", both name and email show errors and focus goes to the email
        // field.
        if (TextUtils.isEmpty(name)) {
            nameField.setError("Field required");
            focusView = nameField;
            cancel = true;
        }
        else if (TextUtils.isEmpty(phone)) {
            phoneField.setError("Field required");
            focusView = phoneField;
            cancel = true;
        }
        // Email is optional: an empty value passes, and only a non-empty value must match the
        // pattern.
        if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
            emailField.setError("Format salah");
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            if(focusView != null) focusView.requestFocus();
            return;
        }

        // The listener captures the validated values, so edits made while the dialog is open are
        // not sent.
        WebConfirmDialog.ConfirmListener listener = new WebConfirmDialog.ConfirmListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) register(name, email, phone, referral);
            }
        };

        Dialog dialog = new WebConfirmDialog(activity, "Syarat dan Ketentuan", "https://portal.example/tos/", listener);
        // The window background is made transparent so that only the dialog's own layout is drawn.
        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    private void setupViews(){
        MaterialDialog.Builder loadingDialogBuilder = new MaterialDialog.Builder(this);
        loadingDialogBuilder.content("Loading...");
        loadingDialogBuilder.progress(true, 0);
        loadingDialogBuilder.progressIndeterminateStyle(false);
        loadingDialogBuilder.cancelable(false);
        loadingDialog = loadingDialogBuilder.build();

        nameField = (AutoCompleteTextView)findViewById(R.id.register_form_name);
        emailField = (AutoCompleteTextView)findViewById(R.id.register_form_email);
        phoneField = (AutoCompleteTextView)findViewById(R.id.register_form_phone);
        referralField = (AutoCompleteTextView)findViewById(R.id.register_form_referral);

        Button submitButton = (Button) findViewById(R.id.register_form_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        View privacy = findViewById(R.id.register_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", "Kebijakan Privacy");
                intent.putExtra("url", "https://portal.example/privacy/");
                startActivity(intent);
            }
        });
    }

    private void setupToolbar(){
        // Custom Toolbar code
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Pendaftaran Baru");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns false for empty input; otherwise it matches Android's EMAIL_ADDRESS pattern against
     * the whole string.
     */
    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Posts the fields under the keys nama, email, hp and reff. A JSON reply with ok "1" carries
     * okmsg, and any other ok value carries errmsg.
     */
    void register(String name, String email, String phone, String referral){
        loadingDialog.show();
        ArrayList<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("nama", name));
        list.add(new BasicNameValuePair("email", email));
        list.add(new BasicNameValuePair("hp", phone));
        list.add(new BasicNameValuePair("reff", referral));
        final String url = "https://portal.example/api/memberapi.php?debug=1&act=register";
        UrlEncodedFormBody body = new UrlEncodedFormBody(list);
        AsyncHttpRequest request = new AsyncHttpPost(url);
        request.setBody(body);

        VisiUtils.getHttpClient().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse result, JSONObject data) {
                // The dialog is dismissed first so that every outcome below leaves the screen
                // usable.
                loadingDialog.dismiss();
                if (error != null) {
                    // An exception with no message falls back to a fixed text.
                    String errorMessage = error.getMessage() == null ? "Error connecting" : error.getMessage();
                    VisiUtils.showOkDialog(activity, errorMessage);
                    return;
                }

                try {
                    final String ok = data.getString("ok");
                    if (ok.equals("1")) {
                        String message = data.getString("okmsg");
                        // The screen closes only after the user acknowledges the success message.
                        VisiUtils.showMessageDialog(activity, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        String errorMessage = data.getString("errmsg");
                        VisiUtils.showOkDialog(activity, errorMessage);
                    }
                } catch (JSONException e) {
                    // A reply missing ok, okmsg or errmsg ends here.
                    VisiUtils.showOkDialog(activity, "Invalid server response");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        // activity is the context for the dialogs and intents created later, so it is set before
        // setup runs.
        activity = this;
        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home){
            // The toolbar's home arrow closes the screen, and any other item only toasts its
            // title.
            finish();
        }
        else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

}
