/*
 * Tests the deposit screen, reached from the main screen's drawer. It covers a transfer deposit
 * that is created and then confirmed, refusals of incomplete input, a payment link opened in a
 * browser, cancelling, and history rows. openDeposit returns only once the history list has rows.
 * The server's deposits list and lastRequest show what the app created and sent. Every
 * confirmation and result is an AlertDialog answered in order, so each test's messages must match
 * the app's sequence.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.activity.DepositActivity;
import com.valretor.visi.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Top up the deposit by transfer or payment link, confirm, cancel, and the history rows. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void transferDepositIsConfirmed() throws Exception {
        Activity deposit = openDeposit();
        // The history already holds a deposit of Rp 100000 before any action.
        assertTrue(texts(deposit, R.id.rvforms).contains("Rp 100000"));

        type(deposit, R.id.amount, "50000");
        // The amount field groups thousands as it is typed, so 50000 shows as 50,000, while the
        // request still carries 50000 without the comma.
        assertEquals("50,000", text(deposit, R.id.amount));
        deposit.findViewById(R.id.btn_add_deposit).performClick();
        // Once the server accepts the deposit, the message area shows the transfer instructions.
        assertTrue(AppHost.waitFor(() -> text(deposit, R.id.tv_message).startsWith("Transfer tepat"), 10000));
        assertEquals("50000", AppHost.server.lastRequest("adddeposit").get("jumlah"));
        assertEquals("0", AppHost.server.lastRequest("adddeposit").get("paycode"));
        // The new deposit is read from the front of the server's list.
        Map<String, Object> row = AppHost.server.deposits.get(0);

        deposit.findViewById(R.id.btn_add).performClick();
        // The confirm form takes its amount from the server row's jumlah, not from the typed
        // value.
        assertEquals(row.get("jumlah"), text(deposit, R.id.input_jumlah));
        ((Spinner) deposit.findViewById(R.id.bank_spinner)).setSelection(1);
        type(deposit, R.id.input_pengirim, "Demo Loket");
        deposit.findViewById(R.id.btn_confirm).performClick();
        AppHost.answer("Lakukan konfirmasi deposit?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Konfirmasi deposit diterima", AlertDialog.BUTTON_POSITIVE);

        // An accepted confirmation finishes the screen. The request names the chosen bank account
        // and the deposit's id, the server marks the row confirmed, and the balance is expected to
        // read 550000.
        assertTrue(deposit.isFinishing());
        Map<String, String> sent = AppHost.server.lastRequest("savedeposit");
        assertEquals("BCA: 1234567890 a/n PT Visi Demo", sent.get("bankto"));
        assertEquals(row.get("id"), sent.get("idtrans"));
        assertEquals("1", row.get("confirmed"));
        assertEquals(550000, AppHost.server.balance());
    }

    @Test
    public void missingAmountBankOrSenderIsRefused() throws Exception {
        Activity deposit = openDeposit();
        // With no amount typed, the app alerts and sends nothing.
        deposit.findViewById(R.id.btn_add_deposit).performClick();
        AppHost.answer("Isikan jumlah deposit", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("adddeposit"));

        type(deposit, R.id.amount, "25000");
        deposit.findViewById(R.id.btn_add_deposit).performClick();
        // btn_add appears once the created deposit comes back from the server.
        assertTrue(AppHost.waitFor(() -> deposit.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE, 10000));
        deposit.findViewById(R.id.btn_add).performClick();
        deposit.findViewById(R.id.btn_confirm).performClick();
        AppHost.answer("Lakukan konfirmasi deposit?", AlertDialog.BUTTON_POSITIVE);
        // Left at position 0, the bank spinner counts as no bank chosen.
        AppHost.answer("Pilih bank tujuan transfer", AlertDialog.BUTTON_POSITIVE);

        ((Spinner) deposit.findViewById(R.id.bank_spinner)).setSelection(2);
        // With a bank chosen but no sender name, the form is still incomplete.
        deposit.findViewById(R.id.btn_confirm).performClick();
        AppHost.answer("Lakukan konfirmasi deposit?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Data tidak lengkap", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("savedeposit"));
        assertFalse(deposit.isFinishing());
    }

    @Test
    public void paymentLinkOpensInBrowser() throws Exception {
        Activity deposit = openDeposit();
        type(deposit, R.id.amount, "30000");
        // The VA button creates a deposit with paycode 1 and opens that deposit's laurl through
        // ACTION_VIEW.
        deposit.findViewById(R.id.btn_add_va).performClick();
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(deposit).getNextStartedActivity()) != null, 10000));

        assertEquals("1", AppHost.server.lastRequest("adddeposit").get("paycode"));
        Map<String, Object> row = AppHost.server.deposits.get(0);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals(row.get("laurl"), started[0].getDataString());
        assertTrue(AppHost.waitFor(() -> texts(deposit, R.id.rvforms).contains("Rp 30000"), 10000));
    }

    @Test
    public void createdDepositIsCancelled() throws Exception {
        Activity deposit = openDeposit();
        type(deposit, R.id.amount, "40000");
        deposit.findViewById(R.id.btn_add_deposit).performClick();
        assertTrue(AppHost.waitFor(() -> deposit.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE, 10000));
        String id = (String) AppHost.server.deposits.get(0).get("id");
        // The history stays hidden while a created deposit waits for its confirmation.
        assertEquals(View.GONE, deposit.findViewById(R.id.layout_history).getVisibility());

        deposit.findViewById(R.id.btn_add).performClick();
        deposit.findViewById(R.id.btn_cancel_deposit).performClick();
        AppHost.answer("Batalkan deposit?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Deposit dibatalkan", AlertDialog.BUTTON_POSITIVE);

        // Cancelling deletes that deposit on the server, which leaves only the one present at the
        // start, and brings back the amount and history sections.
        assertEquals(id, AppHost.server.lastRequest("deldeposit").get("idtrans"));
        assertEquals(1, AppHost.server.deposits.size());
        assertTrue(AppHost.waitFor(() -> deposit.findViewById(R.id.layout_amount).getVisibility() == View.VISIBLE
                && deposit.findViewById(R.id.layout_history).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void historyRowsOpenTheirConfirmFormOrMessage() throws Exception {
        // Copies the server's first deposit into an open, unconfirmed one whose jumlah of 75321
        // differs from its nominal of 75000, and puts it first in the list.
        Map<String, Object> open = new LinkedHashMap<>(AppHost.server.deposits.get(0));
        open.put("id", "2001");
        open.put("nominal", "75000");
        open.put("jumlah", "75321");
        open.put("confirmed", "0");
        open.put("status", "Menunggu");
        AppHost.server.deposits.add(0, open);
        Activity deposit = openDeposit();
        RecyclerView rows = deposit.findViewById(R.id.rvforms);
        assertEquals(3, rows.getChildCount());

        rows.getChildAt(2).performClick();
        // Child 2, the original deposit, shows its transfer instruction as an alert instead of a
        // form.
        assertTrue(AppHost.waitFor(() -> ("Transfer ke BCA 1234567890 a/n PT Visi Demo").equals(AppHost.alert()), 5000));
        AppHost.answer(AppHost.alert(), AlertDialog.BUTTON_POSITIVE);

        rows.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, deposit.findViewById(R.id.layout_confirm).getVisibility());
        // Child 1, the added open deposit, fills the confirm form with jumlah rather than nominal,
        // and jumlah is the value that is sent.
        assertEquals("75321", text(deposit, R.id.input_jumlah));
        ((Spinner) deposit.findViewById(R.id.bank_spinner)).setSelection(1);
        type(deposit, R.id.input_pengirim, "Demo Loket");
        deposit.findViewById(R.id.btn_confirm).performClick();
        AppHost.answer("Lakukan konfirmasi deposit?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Konfirmasi deposit diterima", AlertDialog.BUTTON_POSITIVE);

        Map<String, String> sent = AppHost.server.lastRequest("savedeposit");
        assertEquals("2001", sent.get("idtrans"));
        assertEquals("75321", sent.get("jumlah"));
        // After this confirmation the balance is expected to read 575000.
        assertEquals(575000, AppHost.server.balance());
    }

    /** Main after getdata, then the drawer's Top-Up Deposit item, until the history rows show. */
    private static Activity openDeposit() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.tabs).getVisibility() == View.VISIBLE, 10000));
        tap(main.getWindow().getDecorView(), "Top-Up Deposit");
        Activity deposit = AppHost.next(5000);
        assertEquals(DepositActivity.class, deposit.getClass());
        // More than one child in the history list means the rows have arrived.
        assertTrue(AppHost.waitFor(() -> ((RecyclerView) deposit.findViewById(R.id.rvforms)).getChildCount() > 1, 10000));
        return deposit;
    }

    private static boolean tap(View view, String label) {
        // performClick returns true only when a listener handled the click, so a matching label
        // without a listener lets the search go on. The first handled match stops it.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (tap(group.getChildAt(i), label)) return true;
        }
        return false;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int id) {
        return AppHost.texts(activity.findViewById(id));
    }
}
