/*
 * Tests sign-in and password reset against the local test server. Each test opens LoginActivity
 * the way FrontActivity does, using the intent Front started. It keeps both Front and that intent
 * in fields, so a successful login's result can be delivered back to Front. Checks cover the
 * progress dialog, the saved preferences, the alert the screen shows and whether a request reached
 * the server at all.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.activity.FrontActivity;
import com.valretor.visi.activity.LoginActivity;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in with username and password, and reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by openLogin and used later to deliver the login result back to Front.
     */
    private FrontActivity front;
    private Intent loginIntent;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Front's btEmail starts LoginActivity for a result; it is launched with that intent. */
    private LoginActivity openLogin() {
        front = AppHost.launch(FrontActivity.class);
        front.findViewById(R.id.btEmail).performClick();
        // The intent Front started is kept, so the result can later be returned against it.
        loginIntent = shadowOf(front).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return AppHost.launch(LoginActivity.class, loginIntent);
    }

    /**
     * Fills both fields and presses login; the form checks run on that click.
     */
    private static void type(Activity screen, String user, String password) {
        ((TextView) screen.findViewById(R.id.mainuser)).setText(user);
        ((TextView) screen.findViewById(R.id.passwd)).setText(password);
        screen.findViewById(R.id.loginbtn).performClick();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logsInAndOpensMain() {
        LoginActivity login = openLogin();
        type(login, "demo", "demo123");
        Dialog progress = dialog();
        // The progress is a MaterialDialog that is showing while the request is in flight.
        assertTrue(progress instanceof MaterialDialog);
        assertTrue("progress shows during the request", progress.isShowing());

        // The login screen finishes itself on success; by then the progress is gone, the result is
        // RESULT_OK and MainActivity has been started.
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        assertFalse(progress.isShowing());
        assertEquals("demo", AppHost.server.lastRequest("login").get("uname"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent main = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Session and profile values from the reply are stored as preferences.
        assertFalse(VisiUtils.getPref(login, "token").isEmpty());
        assertEquals("M0001", VisiUtils.getPref(login, "mitraid"));
        assertEquals("Demo Loket", VisiUtils.getPref(login, "nama"));
        assertEquals("0211234567", VisiUtils.getPref(login, "cfgphone"));

        // The result reaches Front, which closes behind the new Main screen.
        shadowOf(front).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(front.isFinishing());
    }

    @Test
    public void formChecksStopTheRequest() {
        LoginActivity login = openLogin();
        // An empty username is flagged on its field, and a password of " x " is flagged on its own
        // field; even after settling, neither attempt reaches the server.
        type(login, "", "demo123");
        assertEquals("Field required", ((EditText) login.findViewById(R.id.mainuser)).getError().toString());
        type(login, "demo", " x ");
        assertEquals("Invalid password", ((EditText) login.findViewById(R.id.passwd)).getError().toString());
        AppHost.settle(300);
        assertNull(AppHost.server.lastRequest("login"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = openLogin();
        type(login, "demo", "salah");
        // A server rejection shows the server's own message, hides the progress, keeps the screen
        // open and stores no token.
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        assertEquals("Username atau password salah", AppHost.alert());
        assertFalse(dialogShowing(MaterialDialog.class));
        assertFalse(login.isFinishing());
        assertEquals("", VisiUtils.getPref(login, "token"));
    }

    @Test
    public void stoppedServerShowsConnectionError() {
        LoginActivity login = openLogin();
        // Stopping the server first makes the request fail to connect.
        AppHost.server.stop();
        type(login, "demo", "demo123");
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        // The screen shows the exception's own text ("Error connecting" only when it has none).
        assertEquals("Connection refused", AppHost.alert());
        assertFalse(login.isFinishing());
        assertEquals("", VisiUtils.getPref(login, "token"));
    }

    /**
     * Checks every shown dialog rather than only the latest, because an alert shown afterwards
     * would hide a still-open progress dialog from getLatestDialog.
     */
    private static boolean dialogShowing(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return true;
        return false;
    }

    private static MaterialDialog openForgot(Activity login) {
        login.findViewById(R.id.forgotbtn).performClick();
        // The reset form must be the latest dialog; the cast fails if another dialog is on top.
        MaterialDialog reset = (MaterialDialog) dialog();
        assertTrue(reset.isShowing());
        assertTrue(AppHost.texts(reset.getWindow().getDecorView()).contains("Reset Password"));
        return reset;
    }

    private static void reset(MaterialDialog reset, String email) {
        ((EditText) reset.getCustomView().findViewById(R.id.email)).setText(email);
        // Presses the positive button, found by its DialogAction tag.
        reset.getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void forgotPasswordSendsEmail() {
        LoginActivity login = openLogin();
        reset(openForgot(login), " demo@example.com ");
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        assertEquals("Password baru telah dikirim ke demo@example.com", AppHost.alert());
        assertEquals("demo@example.com", AppHost.server.lastRequest("forgot").get("email"));
        assertFalse(dialogShowing(MaterialDialog.class));
    }

    @Test
    public void forgotPasswordNeedsEmail() {
        LoginActivity login = openLogin();
        // An email of only spaces counts as missing: the alert shows and no request is sent.
        reset(openForgot(login), "   ");
        AppHost.settle(300);
        assertEquals("Data tidak lengkap", AppHost.alert());
        assertNull(AppHost.server.lastRequest("forgot"));
    }
}
