/*
 * Checks how MyFirebaseMessagingService reacts to push messages while MainActivity is open against
 * the test server. push builds the messaging intent with the cmd, message, detail and trxid extras
 * and runs it through a freshly created service. notifications() reads back what the app posted.
 * Each test first calls openMain, which waits until MainActivity has loaded and asked for the
 * balance, then empties the queue of started activities. Any request, notification or screen that
 * appears later can therefore be pinned on the push.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.utils.MyFirebaseMessagingService;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/** Push messages delivered to MyFirebaseMessagingService, with MainActivity open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private static MainActivity openMain() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // Waits up to 10000 ms for tabLayout to be set, which the assertion treats as getdata
        // having loaded; it then waits up to 5000 ms for a getsaldo request but does not assert
        // it.
        assertTrue("getdata loaded", AppHost.waitFor(() -> main.tabLayout != null, 10000));
        AppHost.waitFor(() -> AppHost.server.lastRequest("getsaldo") != null, 5000);
        AppHost.settle(200);
        // Clearing started activities here means a later getNextStartedActivity sees only what the
        // push opened.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        return main;
    }

    /**
     * Null arguments are left out of the intent rather than stored as null extras; this is how a
     * message with no cmd is sent.
     */
    private static void push(String cmd, String message, String detail, String trxid) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        if (cmd != null) intent.putExtra("cmd", cmd);
        if (message != null) intent.putExtra("message", message);
        if (detail != null) intent.putExtra("detail", detail);
        if (trxid != null) intent.putExtra("trxid", trxid);
        // Creates the service and gives it one start command with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class));
    }

    @Test
    public void saldoinfoNotifiesAndRefreshesTheBalance() throws Exception {
        openMain();
        // before keeps the map of the latest getsaldo request; a later request is detected as a
        // different map object, not by comparing contents.
        Map<String, String> before = AppHost.server.lastRequest("getsaldo");

        push("saldoinfo", "Saldo masuk", "Deposit Rp 100.000 diterima", null);

        // saldoinfo posts its notification under id 1.
        Notification shown = notifications().getNotification(1);
        assertNotNull(shown);
        assertEquals("Saldo masuk", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Deposit Rp 100.000 diterima", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping it opens MainActivity with the message for its titled dialog.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("openBC"));
        assertEquals("Saldo masuk", tap.getStringExtra("judul"));
        assertEquals("Deposit Rp 100.000 diterima", tap.getStringExtra("detail"));

        // Compares against before by identity, so the wait passes only once a new getsaldo request
        // has been recorded.
        assertTrue("getsaldo asked again", AppHost.waitFor(() -> AppHost.server.lastRequest("getsaldo") != before, 5000));
    }

    @Test
    public void trxinfoOpensTheReceiptOnThePrinter() throws Exception {
        openMain();
        // Uses the server's first transaction so that the pushed trxid matches a real receipt.
        Map<String, Object> trx = AppHost.server.transactions.get(0);
        String trxid = (String) trx.get("trxid");

        push("trxinfo", "Pembayaran diterima", "Rp 22.500 dari Toko Budi", trxid);

        // trxinfo posts its notification under the trxid parsed as an int.
        assertNotNull(notifications().getNotification(Integer.parseInt(trxid)));
        // AppHost.next waits up to 10000 ms for the next opened activity, which must be the
        // printer, after a getresi request for this trxid.
        android.app.Activity printer = AppHost.next(10000);
        assertNotNull("receipt opened", printer);
        assertEquals(BluetoothPrinter.class, printer.getClass());
        assertEquals(trxid, AppHost.server.lastRequest("getresi").get("tid"));
        // The printer receives the server's receipt text with three newlines appended.
        assertEquals(trx.get("resi") + "\n\n\n", printer.getIntent().getStringExtra("resi"));
    }

    @Test
    public void dologoutLogsOutWithoutNotification() throws Exception {
        openMain();

        push("dologout", "Sesi diakhiri", "Login di perangkat lain", null);

        // dologout posts no notification; instead it sends logout, empties the stored token and
        // marks the first server session with islogout 1.
        assertEquals(0, notifications().size());
        assertTrue("logout sent", AppHost.waitFor(() -> AppHost.server.lastRequest("logout") != null, 10000));
        assertTrue("token cleared", AppHost.waitFor(() -> VisiUtils.getPref(AppHost.app(), "token").isEmpty(), 5000));
        assertEquals(1, AppHost.server.sessions.get(0).get("islogout"));
    }

    @Test
    public void transinfoOnlyNotifiesUnderARandomIdForTrxidZero() throws Exception {
        openMain();
        Map<String, String> before = AppHost.server.lastRequest("getsaldo");

        // With trxid 0 the notification gets an id from 1000 to 9998 rather than 0, and no balance
        // refresh or screen follows.
        push("transinfo", "Transfer masuk", "Rp 50.000 dari Toko Budi", "0");

        assertEquals(1, notifications().size());
        int id = notifications().getActiveNotifications()[0].getId();
        assertTrue("id " + id, id >= 1000 && id <= 9998);
        AppHost.settle(500);
        // assertSame shows that no new getsaldo request was recorded during the 500 ms settle.
        assertSame(before, AppHost.server.lastRequest("getsaldo"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // A later notification leaves the earlier one still opening with its own message.
        push("transinfo", "Transfer masuk", "Rp 75.000 dari Toko Ani", "4321");
        // After a second transinfo with trxid 4321, the first notification's PendingIntent is not
        // cancelled and still carries its own detail, so the two notifications do not share one
        // intent.
        PendingIntent older = notifications().getNotification(id).contentIntent;
        assertFalse(shadowOf(older).isCanceled());
        assertEquals("Rp 50.000 dari Toko Budi", shadowOf(older).getSavedIntent().getStringExtra("detail"));
    }

    @Test
    public void messageWithoutCmdDoesNothing() throws Exception {
        openMain();
        Map<String, String> before = AppHost.server.lastRequest("getsaldo");

        // A trxid is given but cmd is left out; nothing is posted and no balance request follows.
        push(null, "Tanpa perintah", "detail", "12");

        assertEquals(0, notifications().size());
        AppHost.settle(500);
        assertSame(before, AppHost.server.lastRequest("getsaldo"));
    }

    @Test
    public void newTokenIsStored() {
        // A new token arrives under its own intent action and is stored in the fcmtoken
        // preference.
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-baru");
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        assertEquals("fcm-token-baru", VisiUtils.getPref(AppHost.app(), "fcmtoken"));
    }
}
