/*
 * Drives the sign-up and social sign-in screens end to end under Robolectric, against the local
 * server that AppHost starts before each test and stops after it. Registration tests go from the
 * front screen's sign-up button to the register form, fill and submit it, and then either confirm
 * or cancel the terms dialog. Only a confirmed dialog sends a "register" request. Social tests
 * feed a fake Google or Facebook result back into FrontActivity. They then check the "loginsosmed"
 * request, the saved preferences and whether the next screen opens. Each test starts from a
 * freshly launched activity, so tests share only the server's lifetime.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valretor.visi.activity.FrontActivity;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.activity.RegisterActivity;
import com.valretor.visi.dialog.WebConfirmDialog;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Register a new account, and sign in with Google or Facebook. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Before
    public void setUp() throws Exception {
        // The server must be running before any activity is launched, because the screens call it
        // as soon as a form is submitted or a sign-in result arrives.
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps its recorded requests and state from reaching the next
        // test.
        AppHost.stopServer();
    }

    // ---- register ----

    private static RegisterActivity openRegister() throws Exception {
        // The register screen is only reached through the front screen's button, so every
        // registration test walks the same path a user would.
        FrontActivity front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btDaftar).performClick();
        // Waits up to 1000 ms for the activity that the click started; the cast fails if anything
        // other than RegisterActivity opens.
        return (RegisterActivity) AppHost.next(1000);
    }

    /**
     * All four fields are set before a single submit, so each call is one full attempt and
     * replaces whatever the previous call typed.
     */
    private static void fill(Activity screen, String name, String email, String phone, String referral) {
        ((TextView) screen.findViewById(R.id.register_form_name)).setText(name);
        ((TextView) screen.findViewById(R.id.register_form_email)).setText(email);
        ((TextView) screen.findViewById(R.id.register_form_phone)).setText(phone);
        ((TextView) screen.findViewById(R.id.register_form_referral)).setText(referral);
        screen.findViewById(R.id.register_form_submit_button).performClick();
    }

    private static String error(Activity screen, int field) {
        // The field is cast to EditText because getError lives there; a null error means the field
        // passed its check.
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /** The terms dialog that the submit opened, after its page has loaded as the WebView reports it. */
    private static WebConfirmDialog termsLoaded() {
        // Only the newest dialog is checked, so this must be called right after the submit that
        // should have opened the terms dialog.
        WebConfirmDialog terms = (WebConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("Syarat dan Ketentuan", ((TextView) terms.findViewById(R.id.formTitle)).getText().toString());
        // The confirm and cancel buttons stay hidden while the page loads, so the user cannot
        // agree to terms they have not seen.
        assertEquals(View.GONE, terms.findViewById(R.id.btnConfirmAlipay).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.btnCancelAlipay).getVisibility());
        WebView web = terms.findViewById(R.id.webViewForm);
        assertEquals("https://portal.example/tos/", shadowOf(web).getLastLoadedUrl());
        // Robolectric loads no real pages, so the test calls the dialog's own WebViewClient to
        // report the finished load that reveals the two buttons.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://portal.example/tos/");
        assertEquals(View.VISIBLE, terms.findViewById(R.id.btnConfirmAlipay).getVisibility());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.btnCancelAlipay).getVisibility());
        return terms;
    }

    @Test
    public void registersAfterTermsConfirmed() throws Exception {
        RegisterActivity register = openRegister();
        // The name is padded with spaces; the assertion below shows they are trimmed before
        // sending, while the other fields go unchanged.
        fill(register, " Siti Aminah ", "siti@example.com", "081311112222", "M0001");
        termsLoaded().findViewById(R.id.btnConfirmAlipay).performClick();

        // Passes the server's success message and the positive button to AppHost.answer; the
        // register screen finishes only after this step.
        AppHost.answer("Pendaftaran berhasil, password dikirim lewat SMS ke 081311112222", AlertDialog.BUTTON_POSITIVE);
        // The server records the form fields under the keys nama, email, hp and reff, which map to
        // name, email, phone and referral.
        Map<String, String> sent = AppHost.server.lastRequest("register");
        assertEquals("Siti Aminah", sent.get("nama"));
        assertEquals("siti@example.com", sent.get("email"));
        assertEquals("081311112222", sent.get("hp"));
        assertEquals("M0001", sent.get("reff"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void formChecksKeepTermsClosed() throws Exception {
        RegisterActivity register = openRegister();
        // Name and phone are both empty here, yet only the name gets "Field required", so the
        // checks stop at the first field that fails.
        fill(register, " ", "", "", "");
        assertEquals("Field required", error(register, R.id.register_form_name));
        assertNull(error(register, R.id.register_form_phone));
        // A phone of a single space counts as empty, so blank input is trimmed before the required
        // check.
        fill(register, "Siti", "", " ", "");
        assertEquals("Field required", error(register, R.id.register_form_phone));
        // An empty email passes, since other tests submit one, but a malformed one is rejected
        // with "Format salah".
        fill(register, "Siti", "siti@", "081311112222", "");
        assertEquals("Format salah", error(register, R.id.register_form_email));
        // None of the three failed submits opened the terms dialog, so validation runs before it.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledTermsSendNothing() throws Exception {
        RegisterActivity register = openRegister();
        fill(register, "Siti", "", "081311112222", "");
        WebConfirmDialog terms = termsLoaded();
        terms.findViewById(R.id.btnCancelAlipay).performClick();
        // Gives the dialog 300 ms to dismiss before its state is checked.
        AppHost.settle(300);
        assertFalse(terms.isShowing());
        assertNull(AppHost.server.lastRequest("register"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void refusedRegistrationStaysOnForm() throws Exception {
        RegisterActivity register = openRegister();
        // This phone number is one the server refuses as already registered; the message is
        // answered below and the form stays open.
        fill(register, "Siti", "", "081234567890", "");
        termsLoaded().findViewById(R.id.btnConfirmAlipay).performClick();
        AppHost.answer("Nomor HP sudah terdaftar", AlertDialog.BUTTON_POSITIVE);
        assertFalse(register.isFinishing());
    }

    // ---- Google and Facebook ----

    /** Waits for the next screen the app starts and gives its class name. */
    private static String nextStarted() {
        // A one-slot array lets the lambda store the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        // Polls the application's queue of started activities for up to 10000 ms; the screen is
        // started from the application rather than from the front activity's shadow.
        AppHost.waitFor(() -> (started[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null, 10000);
        // Returns null when nothing started before the timeout, so the caller's assertEquals shows
        // the miss instead of throwing.
        return started[0] == null ? null : started[0].getComponent().getClassName();
    }

    @Test
    public void googleSignInOpensMain() {
        FrontActivity front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btGoogle).performClick();
        // The Google button starts a sign-in activity for a result; the test takes that intent and
        // answers it itself.
        Intent google = shadowOf(front).getNextStartedActivity();
        shadowOf(front).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("name", "Demo Google").putExtra("email", "demo@example.com"));

        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals("Demo Google", AppHost.server.lastRequest("loginsosmed").get("nama"));
        assertEquals("demo@example.com", AppHost.server.lastRequest("loginsosmed").get("email"));
        // A non-empty token and the mitraid "M0001" come from the server's loginsosmed reply,
        // which shows that the reply is saved before MainActivity opens.
        assertFalse(VisiUtils.getPref(front, "token").isEmpty());
        assertEquals("M0001", VisiUtils.getPref(front, "mitraid"));
        // The front screen finishes after sign-in, so back from MainActivity does not return to
        // it.
        assertTrue(front.isFinishing());
    }

    @Test
    public void googleOrFacebookWithoutEmailIsRefused() {
        FrontActivity front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btGoogle).performClick();
        Intent google = shadowOf(front).getNextStartedActivity();
        // The Google result has a name but no email, which is enough to stop the sign-in before
        // any request is sent.
        shadowOf(front).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("name", "Demo Google"));
        AppHost.settle(300);
        assertEquals("Cannot retrieve email from Google+", AppHost.alert());
        // The first alert must be answered before the Facebook attempt, otherwise AppHost.alert
        // below could still report the Google message.
        AppHost.answer("Cannot retrieve email from Google+", AlertDialog.BUTTON_POSITIVE);

        front.findViewById(R.id.btFbWrapper).performClick();
        Intent facebook = shadowOf(front).getNextStartedActivity();
        shadowOf(front).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("id", "10003").putExtra("name", "Demo Facebook"));
        AppHost.settle(300);
        assertEquals("Cannot retrieve email from Facebook", AppHost.alert());
        // Neither provider reached the server, so the email check runs on the device before any
        // request.
        assertNull(AppHost.server.lastRequest("loginsosmed"));
        assertFalse(front.isFinishing());
    }

    @Test
    public void facebookSignInOpensMain() {
        FrontActivity front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btFbWrapper).performClick();
        Intent facebook = shadowOf(front).getNextStartedActivity();
        // The Facebook button starts an intent with the action "com.facebook.LOGIN" rather than an
        // explicit component.
        assertEquals("com.facebook.LOGIN", facebook.getAction());
        shadowOf(front).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("id", "10001")
                .putExtra("name", "Demo Facebook").putExtra("email", "demo@example.com")
                .putExtra("picture", "https://media.example/fb/10001.jpg"));

        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals("Demo Facebook", AppHost.server.lastRequest("loginsosmed").get("nama"));
        // The picture extra from Facebook is stored as the "imageurl" preference.
        assertEquals("https://media.example/fb/10001.jpg", VisiUtils.getPref(front, "imageurl"));
        assertFalse(VisiUtils.getPref(front, "token").isEmpty());
    }

    @Test
    public void unknownSocialAccountShowsServerMessage() {
        FrontActivity front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btFbWrapper).performClick();
        Intent facebook = shadowOf(front).getNextStartedActivity();
        // The server has no account for this id and email, so it answers with an error message
        // instead of a token.
        shadowOf(front).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("id", "10002")
                .putExtra("name", "Orang Lain").putExtra("email", "lain@example.com"));
        // The message comes back from the server later, so the test waits up to 10000 ms for an
        // alert instead of checking at once.
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        assertEquals("Akun dengan email ini belum terdaftar", AppHost.alert());
        // The token preference reads as an empty string when no sign-in succeeded, and the front
        // screen stays open.
        assertEquals("", VisiUtils.getPref(front, "token"));
        assertFalse(front.isFinishing());
    }
}
