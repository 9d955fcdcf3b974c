/*
 * Tests the PPOB payment flow: MainActivity's PPOB tab opens a payment dialog for a tile, and the
 * dialog first sends an inquiry and then a payment as "transapi" requests to the local server. The
 * setup starts the server and signs in, and the server starts each test with a balance of 500000.
 * Each test picks spinner entries, types a customer number, and waits for the inquiry grid. It
 * then types a PIN into the grid's last row and confirms, and checks the receipt, the balance the
 * server charged and the requests it recorded. The static helpers openMain, open and find are
 * package-visible so other tests can reach the same dialogs.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Map;

/** Paying a PPOB product through PaymentDialog, opened from MainActivity's PPOB tab. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // Sign-in needs the server that the previous line started, so the two calls keep this
        // order.
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void paysPlnTokenThenPrintsAndSharesTheReceipt() throws Exception {
        MainActivity main = openMain();
        // Spinner position 0 is the unpicked entry, which the order test shows raises "Pilih
        // Layanan", so real picks start at position 1.
        Dialog d = open(main, "PPOB", "PLN Prabayar");
        pick(d, R.id.spinnerProvider, 1);
        pick(d, R.id.spinnerProduk, 2);
        ((EditText) d.findViewById(R.id.customerInput)).setText("123456789012");
        inquire(d);
        // The inquiry carries the chosen service as pan and the chosen token product code as
        // nominal: provider 1 and product 2 give "PLN" and "PLN50".
        Map<String, String> inquiry = AppHost.server.lastRequest("transapi");
        assertEquals("inquiry", inquiry.get("tipe"));
        assertEquals("PLN", inquiry.get("pan"));
        assertEquals("PLN50", inquiry.get("nominal"));
        assertEquals("Pelanggan 123456789012", row(d, "Nama"));
        // The total shown is what the payment is charged: 500000 minus 52500 leaves the 447500
        // asserted below.
        assertEquals("Rp. 52.500", row(d, "Total"));

        pay(d, "123456");
        TextView resi = d.findViewById(R.id.tvResiPayment);
        // The receipt appears only after the server answers the payment, so the test waits up to
        // 10000 ms for it to become visible.
        assertTrue(AppHost.waitFor(() -> resi.getVisibility() == View.VISIBLE, 10000));
        assertTrue(resi.getText().toString().startsWith("STRUK PLN PRABAYAR\nIDPEL  : 123456789012"));
        assertTrue(resi.getText().toString().contains("Cetak Asli: "));
        // The PLN receipt ends with a "LOKET VISI" line carrying the mitra id "M0001"; the pulsa
        // receipt has no such line.
        assertTrue(resi.getText().toString().contains("LOKET VISI M0001"));
        assertEquals(447500, AppHost.server.balance());
        TextView saldo = main.findViewById(R.id.saldo);
        // The balance on the main screen updates later than the server's, so the test waits for
        // the new value to show.
        assertTrue(AppHost.waitFor(() -> saldo.getText().toString().equals("447500"), 10000));

        d.findViewById(R.id.btnBTPrint).performClick();
        Intent print = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(BluetoothPrinter.class.getName(), print.getComponent().getClassName());
        // The print button hands the exact receipt text shown in the dialog to BluetoothPrinter
        // through the "resi" extra.
        assertEquals(resi.getText().toString(), print.getStringExtra("resi"));

        // Storage permission is granted first; without it, the share only asks for permission, as
        // PrinterTest shows.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.valretor.visi.provider", uri.getAuthority());
        // The shared file is read through the app's own provider, and bytes 1 to 3 of its header
        // spell "PNG", so the receipt is sent as an image.
        try (InputStream in = AppHost.app().getContentResolver().openInputStream(uri)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertEquals("PNG", new String(head, 1, 3));
        }
    }

    @Test
    public void formIsCheckedInOrderBeforeAnyInquiry() throws Exception {
        Dialog d = open(openMain(), "PPOB", "PLN Prabayar");
        View next = d.findViewById(R.id.btnContinuePayment);
        // The first tap with nothing picked is refused with "Pilih Layanan"; each later tap fixes
        // one field and meets the next check, which shows the check order.
        next.performClick();
        AppHost.answer("Pilih Layanan", AlertDialog.BUTTON_POSITIVE);
        pick(d, R.id.spinnerProvider, 1);
        next.performClick();
        AppHost.answer("Pilih Nominal Token", AlertDialog.BUTTON_POSITIVE);
        pick(d, R.id.spinnerProduk, 1);
        ((EditText) d.findViewById(R.id.customerInput)).setText("   ");
        next.performClick();
        AppHost.answer("Isikan ID Pelanggan", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("transapi"));

        ((EditText) d.findViewById(R.id.customerInput)).setText("12x");
        next.performClick();
        AppHost.answer("Nomor pelanggan tidak valid", AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, d.findViewById(R.id.outputGrid).getVisibility());
    }

    @Test
    public void shortOrWrongPinDoesNotPayAndTheRightOneSendsTheReffid() throws Exception {
        // PLN Pascabayar has no spinners to pick; the customer number alone is enough for the
        // inquiry.
        Dialog d = open(openMain(), "PPOB", "PLN Pascabayar");
        ((EditText) d.findViewById(R.id.customerInput)).setText("123456789012");
        inquire(d);
        assertEquals("Rp. 62.000", row(d, "Tagihan"));

        // " 12 " is refused on the device as "Invalid PIN", since the last request is still the
        // inquiry.
        pay(d, " 12 ");
        AppHost.answer("Invalid PIN", AlertDialog.BUTTON_POSITIVE);
        assertEquals("inquiry", AppHost.server.lastRequest("transapi").get("tipe"));
        // A PIN of the right length but the wrong value reaches the server, which answers "PIN
        // salah" and charges nothing.
        pay(d, "654321");
        AppHost.answer("PIN salah", AlertDialog.BUTTON_POSITIVE);
        assertEquals(500000, AppHost.server.balance());

        pay(d, "123456");
        TextView resi = d.findViewById(R.id.tvResiPayment);
        assertTrue(AppHost.waitFor(() -> resi.getVisibility() == View.VISIBLE, 10000));
        Map<String, String> payment = AppHost.server.lastRequest("transapi");
        assertEquals("payment", payment.get("tipe"));
        // The payment sends back the reffid from the inquiry, "REF" plus the customer number,
        // together with the bill of 62000.
        assertEquals("REF123456789012", payment.get("reffid"));
        assertEquals("62000", payment.get("nominal"));
        // The server charges 64500, which is 2500 more than the 62000 bill, leaving 435500.
        assertEquals(500000 - 64500, AppHost.server.balance());
    }

    @Test
    public void pulsaSendsOperatorThenProductCode() throws Exception {
        Dialog d = open(openMain(), "PPOB", "Pulsa");
        pick(d, R.id.spinnerProvider, 1);
        // Picking provider 1 fills the product spinner for that operator with 3 entries.
        assertEquals(3, ((Spinner) d.findViewById(R.id.spinnerProduk)).getCount());
        pick(d, R.id.spinnerProduk, 2);
        ((EditText) d.findViewById(R.id.inputModel)).setText("081234567890");
        inquire(d);
        // The inquiry sends the operator code "TSEL" as pan and the product code "TSEL25" as
        // nominal.
        assertEquals("TSEL", AppHost.server.lastRequest("transapi").get("pan"));
        assertEquals("TSEL25", AppHost.server.lastRequest("transapi").get("nominal"));
        assertEquals("Telkomsel 25.000", row(d, "Produk"));

        pay(d, "123456");
        TextView resi = d.findViewById(R.id.tvResiPayment);
        assertTrue(AppHost.waitFor(() -> resi.getVisibility() == View.VISIBLE, 10000));
        // The payment moves the product code into pan and sends the price, 25300, as nominal,
        // leaving 474700.
        assertEquals("TSEL25", AppHost.server.lastRequest("transapi").get("pan"));
        assertEquals("25300", AppHost.server.lastRequest("transapi").get("nominal"));
        assertFalse(resi.getText().toString().contains("LOKET VISI"));
        assertEquals(500000 - 25300, AppHost.server.balance());
    }

    @Test
    public void favouriteIsSavedAndCancelOnlyClosesTheDialog() throws Exception {
        Dialog d = open(openMain(), "PPOB", "PLN Pascabayar");
        ((EditText) d.findViewById(R.id.customerInput)).setText("555566667777");
        // With saveToFav ticked, the inquiry itself carries saveidpel, and the server adds the
        // customer number to its contacts.
        d.findViewById(R.id.saveToFav).performClick();
        inquire(d);
        assertEquals("PLN", AppHost.server.lastRequest("transapi").get("saveidpel"));
        assertEquals("555566667777", AppHost.server.contacts.get(AppHost.server.contacts.size() - 1).get("nomor"));
        // After saving, the app asks for the contact list again with a "getcontact" request.
        assertTrue(AppHost.waitFor(() -> AppHost.server.lastRequest("getcontact") != null, 10000));

        d.findViewById(R.id.btnCancelTransaction).performClick();
        // Confirming "Batalkan transaksi?" only closes the dialog: no "canceltrx" is sent, and the
        // server still holds one pending ppob transaction.
        AppHost.answer("Batalkan transaksi?", AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertNull(AppHost.server.lastRequest("canceltrx"));
        assertEquals(1, AppHost.server.pending.values().stream().filter(t -> "ppob".equals(t.get("type"))).count());
    }

    private static void pick(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        // The 50 ms settle lets the selection listener run, for example to fill the product
        // spinner for a provider.
        AppHost.settle(50);
    }

    private static void inquire(Dialog d) {
        d.findViewById(R.id.btnContinuePayment).performClick();
        // The grid turns visible only when the inquiry answer has been shown; the message
        // "inquiry" names the step that timed out.
        assertTrue("inquiry", AppHost.waitFor(() -> d.findViewById(R.id.outputGrid).getVisibility() == View.VISIBLE, 10000));
    }

    private static void pay(Dialog d, String pin) {
        TableLayout grid = d.findViewById(R.id.outputGrid);
        ((EditText) ((TableRow) grid.getChildAt(grid.getChildCount() - 1)).getChildAt(1)).setText(pin);
        d.findViewById(R.id.btnPay).performClick();
        // Pay asks "Lakukan Pembayaran?" first; the request is sent only after the positive
        // button.
        AppHost.answer("Lakukan Pembayaran?", AlertDialog.BUTTON_POSITIVE);
    }

    /** The value shown in the inquiry row with this label. */
    private static String row(Dialog d, String label) {
        TableLayout grid = d.findViewById(R.id.outputGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TableRow row = (TableRow) grid.getChildAt(i);
            // Labels are trimmed before comparing, and the method returns null when no row
            // matches, so an assertEquals shows the missing row.
            if (((TextView) row.getChildAt(0)).getText().toString().trim().equals(label))
                return ((TextView) row.getChildAt(1)).getText().toString();
        }
        return null;
    }

    /** MainActivity after getdata, with its tabs built. */
    static MainActivity openMain() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The tabs exist only after the main screen has loaded its data, so this waits up to 10000
        // ms for tabLayout.
        assertTrue("tabs", AppHost.waitFor(() -> main.tabLayout != null, 10000));
        return main;
    }

    /** Taps the tab, then the tile with this label; returns the newest dialog. */
    static Dialog open(MainActivity main, String tab, String tile) {
        find(main.tabLayout, tab).performClick();
        View view = find(main.viewPager, tile);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        // The dialog is created after the click is handled, so the test settles for 100 ms before
        // reading the newest dialog.
        AppHost.settle(100);
        return ShadowDialog.getLatestDialog();
    }

    /** The shown view whose text is exactly this. */
    static View find(View root, String text) {
        // Hidden subtrees are skipped, so labels on tabs that are not shown cannot match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first and returns the first exact match, which is why tile
                // labels are expected to be unique on the visible page.
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
