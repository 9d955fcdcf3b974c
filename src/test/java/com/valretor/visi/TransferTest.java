package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Transferring balance through TransferDialog, opened from the Transaksi tab. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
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
    public void transfersToDownlineAfterInquiryAndPin() throws Exception {
        Dialog d = PaymentTest.open(PaymentTest.openMain(), "Transaksi", "Transfer Saldo");
        assertEquals("Transfer Saldo", text(d, R.id.formTitle));
        fill(d, "081298765432", "50000", "Bayar utang");
        assertEquals("50,000", text(d, R.id.transferNominal));
        d.findViewById(R.id.checkSaveTrf).performClick();
        inquire(d);
        Map<String, String> inquiry = AppHost.server.lastRequest("transapi");
        assertEquals("inquirytrf", inquiry.get("tipe"));
        assertEquals("50000", inquiry.get("nominal"));
        assertEquals("Transfer", inquiry.get("saveidpel"));
        assertEquals("Rp 50.000", text(d, R.id.labelTotal));
        assertEquals("Toko Budi", text(d, R.id.labelTrfName));
        assertEquals("081298765432", text(d, R.id.labelTrfTo));
        assertEquals("Bayar utang", text(d, R.id.layout_transfer_desc));

        execute(d, "123456");
        assertTrue(AppHost.waitFor(() -> !d.isShowing(), 10000));
        assertEquals("123456", AppHost.server.lastRequest("exectrx").get("pin"));
        assertEquals(450000, AppHost.server.balance());
        assertEquals(200000L, AppHost.server.downlines.get(0).get("saldo"));
    }

    @Test
    public void targetAndAmountAreCheckedBeforeTheInquiry() throws Exception {
        Dialog d = PaymentTest.open(PaymentTest.openMain(), "Transaksi", "Transfer Saldo");
        fill(d, " 081298765 ", "50000", "");
        d.findViewById(R.id.btnTransferOK).performClick();
        AppHost.answer("Cek kembali tujuan transfer", AlertDialog.BUTTON_POSITIVE);
        for (String wrong : new String[]{"", "999", "1000001"}) {
            fill(d, "081298765432", wrong, "");
            d.findViewById(R.id.btnTransferOK).performClick();
            AppHost.answer("Limit transfer Rp 1.000 - Rp 1.000.000", AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(AppHost.server.lastRequest("transapi"));

        fill(d, "081200000000", "1000", "");
        d.findViewById(R.id.btnTransferOK).performClick();
        AppHost.answer("Nomor tujuan tidak terdaftar", AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutTransfer).getVisibility());
    }

    @Test
    public void shortOrWrongPinIsRefusedAndCancelOrderCancelsOnTheServer() throws Exception {
        Dialog d = PaymentTest.open(PaymentTest.openMain(), "Transaksi", "Transfer Saldo");
        fill(d, "081298765432", "1000000", "");
        inquire(d);
        String ref = AppHost.server.pending.keySet().stream().filter(k -> k.startsWith("REF")).findFirst().get();

        execute(d, " 123 ");
        AppHost.answer("Invalid PIN", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("exectrx"));
        execute(d, "000000");
        AppHost.answer("PIN salah", AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());

        d.findViewById(R.id.btnCancelOrder).performClick();
        AppHost.answer("Batalkan transaksi?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Transaksi dibatalkan", AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals(ref, AppHost.server.lastRequest("canceltrx").get("trxref"));
        assertFalse(AppHost.server.pending.containsKey(ref));
        assertEquals(500000, AppHost.server.balance());
    }

    private static void fill(Dialog d, String target, String amount, String note) {
        ((EditText) d.findViewById(R.id.transferTarget)).setText(target);
        ((EditText) d.findViewById(R.id.transferNominal)).setText(amount);
        ((EditText) d.findViewById(R.id.transferLabel)).setText(note);
    }

    private static void inquire(Dialog d) {
        d.findViewById(R.id.btnTransferOK).performClick();
        assertTrue("inquiry", AppHost.waitFor(() -> d.findViewById(R.id.layoutExecTransfer).getVisibility() == View.VISIBLE, 10000));
    }

    private static void execute(Dialog d, String pin) {
        ((EditText) d.findViewById(R.id.transferPin)).setText(pin);
        d.findViewById(R.id.btnExecTransfer).performClick();
        AppHost.answer("Lakukan transfer?", AlertDialog.BUTTON_POSITIVE);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
