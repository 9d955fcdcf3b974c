/*
 * Tests the invoice list and the saved-voucher list against the local test server, each opened
 * through MainActivity's drawer after setUp signs in. Tests use search, row taps, popup menus and
 * dialog buttons. They then check the rows, the alerts answered through AppHost, and the server's
 * requests, balance and lists. Helpers take the screen and list id as arguments, so the same ones
 * serve both screens, which use different ids (recycle_view against recycler_view, action_search
 * against menu_search). The voucher share decodes the QR bitmap with ZXing, then swaps in a media
 * store that refuses inserts to reach the failure path.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valretor.visi.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Paying an invoice from Data Tagihan, and the saved vouchers (add, delete, use as QR, share). */
@RunWith(RobolectricTestRunner.class)
public class InvoiceVoucherTest {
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
    public void searchAndPayAnInvoice() throws Exception {
        Activity screen = openFromDrawer("Data Tagihan");
        // Rows show the invoice code and a formatted amount: 150000 appears as "Rp 150.000".
        assertTrue(AppHost.waitFor(() -> rows(screen, R.id.recycle_view).contains("INV-0001"), 10000));
        assertTrue(rows(screen, R.id.recycle_view).contains("Nominal: Rp 150.000"));
        // Search matches part of the code: "0001" keeps INV-0001, while "inv-9" hides it; the
        // empty query brings the full list back before the row tap.
        search(screen, R.id.action_search, "0001");
        assertTrue(rows(screen, R.id.recycle_view).contains("INV-0001"));
        search(screen, R.id.action_search, "inv-9");
        assertFalse(rows(screen, R.id.recycle_view).contains("INV-0001"));
        search(screen, R.id.action_search, "");

        // Tapping the row asks before paying; after success the list is empty and the empty text
        // shows.
        tapRow(screen, R.id.recycle_view, 0);
        AppHost.answer("Bayar tagihan INV-0001?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.alert()).startsWith("Tagihan INV-0001 lunas"), 10000));
        AppHost.answer(AppHost.alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Belum ada tagihan", ((TextView) screen.findViewById(R.id.txtEmpty)).getText().toString());
        // The payment sends "1004" as kode rather than the shown code INV-0001, and the balance
        // drops by the 150000 amount: 500000 - 150000 = 350000.
        assertEquals("1004", AppHost.server.lastRequest("payinvoice").get("kode"));
        assertEquals(350000, AppHost.server.balance());
    }

    @Test
    public void declinedPaymentSendsNothingAndRefusalIsShown() throws Exception {
        // Adds a second invoice of 900000, more than the 500000 balance, so its payment will be
        // refused; it sits at row index 1, after INV-0001.
        Map<String, Object> big = new LinkedHashMap<>();
        big.put("id", 2001);
        big.put("kode", "INV-0002");
        big.put("expired", "2030-12-31");
        big.put("nominal", 900000);
        big.put("keterangan", "Tagihan besar");
        AppHost.server.invoices.add(big);
        Activity screen = openFromDrawer("Data Tagihan");
        assertTrue(AppHost.waitFor(() -> rows(screen, R.id.recycle_view).contains("INV-0002"), 10000));

        tapRow(screen, R.id.recycle_view, 1);
        // Declining the confirmation sends no request at all.
        AppHost.answer("Bayar tagihan INV-0002?", AlertDialog.BUTTON_NEGATIVE);
        assertNull(AppHost.server.lastRequest("payinvoice"));
        tapRow(screen, R.id.recycle_view, 1);
        AppHost.answer("Bayar tagihan INV-0002?", AlertDialog.BUTTON_POSITIVE);
        // Confirming sends the payment and the server refuses it for lack of balance; the invoice
        // list and the balance both stay unchanged.
        AppHost.answer("Saldo tidak cukup", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, AppHost.server.invoices.size());
        assertEquals(500000, AppHost.server.balance());
    }

    @Test
    public void searchAndAddAVoucher() throws Exception {
        Activity screen = openVouchers();
        // Voucher search matches part of the code regardless of case: "vcr" finds "VCR-5000",
        // while "visi" finds nothing.
        search(screen, R.id.menu_search, "vcr");
        assertTrue(rows(screen, R.id.recycler_view).contains("VCR-5000"));
        search(screen, R.id.menu_search, "visi");
        assertFalse(rows(screen, R.id.recycler_view).contains("VCR-5000"));
        search(screen, R.id.menu_search, "");

        // A saved voucher takes its amount from the server: VISI10K is listed with "Rp 10.000".
        press(addVoucherForm(screen, "VISI10K"), DialogAction.POSITIVE);
        AppHost.answer("Voucher VISI10K disimpan", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> rows(screen, R.id.recycler_view).contains("VISI10K"), 10000));
        assertTrue(rows(screen, R.id.recycler_view).contains("Nominal: Rp 10.000"));
    }

    @Test
    public void addRefusesAnEmptyCodeAndShowsTheServersRefusal() throws Exception {
        Activity screen = openVouchers();
        // A blank code is refused before any request is sent, so a code of only spaces counts as
        // empty.
        press(addVoucherForm(screen, "   "), DialogAction.POSITIVE);
        AppHost.answer("Kode wajib diisi", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("addvoucher"));

        // A code the server rejects shows the server's message, and the list keeps only the seeded
        // voucher.
        press(addVoucherForm(screen, "VISI99X"), DialogAction.POSITIVE);
        AppHost.answer("Kode voucher tidak valid atau sudah digunakan", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppHost.server.vouchers.size());
    }

    @Test
    public void deleteAsksThenRemovesTheVoucher() throws Exception {
        Activity screen = openVouchers();
        // Delete confirms first and sends "1005" as tid; with the only voucher gone, the empty
        // text shows.
        rowMenu(screen, R.id.menu_delete);
        AppHost.answer("Hapus voucher VCR-5000?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Voucher dihapus", AlertDialog.BUTTON_POSITIVE);
        assertEquals("1005", AppHost.server.lastRequest("delvoucher").get("tid"));
        TextView empty = screen.findViewById(R.id.tv_no_items);
        assertTrue(AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Belum ada voucher", empty.getText().toString());
    }

    @Test
    public void useShowsTheCodeAsQrAndSharesIt() throws Exception {
        Activity screen = openVouchers();
        rowMenu(screen, R.id.menu_use);
        // Use shows a dialog with the amount and a QR image; decoding that image must give back
        // the voucher code.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("Gunakan Voucher", ((TextView) qr.findViewById(R.id.formTitle)).getText().toString());
        assertEquals("Rp 5.000", ((TextView) qr.findViewById(R.id.labelTotal)).getText().toString());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQrVoucher)).getDrawable()).getBitmap();
        assertEquals("VCR-5000", decode(bitmap));

        // Granting storage beforehand lets the share go straight to the chooser, with no
        // permission prompt in between.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        qr.findViewById(R.id.btnQrVoucherShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The share text combines the code and the formatted amount of the same voucher.
        assertEquals("Scan QR Code ini di merchant terkait untuk voucher VCR-5000 senilai Rp 5.000",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // When the media store refuses the image, the share says so and sends nothing.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        // From here on, inserts into the media store return null, so saving the QR fails: the
        // alert is shown and no activity is started.
        qr.findViewById(R.id.btnQrVoucherShare).performClick();
        AppHost.answer("Tidak dapat menyimpan QR Code", AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A media store that stores nothing, as a full or refusing one answers. */
    public static class RefusingMediaStore extends ContentProvider {
        /**
         * Returning true makes the provider usable; every other method answers with null or zero,
         * so an insert yields no Uri.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens a screen as a signed-in user does: MainActivity loads its data, then the drawer item. */
    private static Activity openFromDrawer(String title) throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // Visible tabs mean MainActivity has loaded its data, so the drawer item can be clicked.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.tabs).getVisibility() == View.VISIBLE, 10000));
        ArrayList<View> found = new ArrayList<>();
        // Matches any view whose text contains the title, ignoring case; get(0) throws when
        // nothing matches.
        main.findViewById(R.id.shitstuff).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return AppHost.next(5000);
    }

    private static Activity openVouchers() throws Exception {
        // Waits for the seeded voucher VCR-5000, so every voucher test starts with exactly one
        // row.
        Activity screen = openFromDrawer("Voucher Tersimpan");
        assertTrue(AppHost.waitFor(() -> rows(screen, R.id.recycler_view).contains("VCR-5000"), 10000));
        return screen;
    }

    private static List<String> rows(Activity screen, int list) {
        return AppHost.texts(screen.findViewById(list));
    }

    private static void search(Activity screen, int menuItem, String query) {
        ViewGroup search = screen.findViewById(R.id.floating_search_view);
        // Opens the search only when it is hidden, so successive queries reuse the open field
        // instead of clicking the menu item again.
        if (search.getVisibility() != View.VISIBLE) shadowOf(screen).clickMenuItem(menuItem);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) search.getChildAt(0)).setText(query);
    }

    private static void tapRow(Activity screen, int list, int row) {
        ((ViewGroup) screen.findViewById(list)).getChildAt(row).findViewById(R.id.card_view).performClick();
        // A short settle lets the tap's dialog or popup be created before the caller reads it.
        AppHost.settle(50);
    }

    private static void rowMenu(Activity screen, int item) {
        // Always the first voucher row, which is VCR-5000 in these tests.
        tapRow(screen, R.id.recycler_view, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.settle(50);
    }

    private static Dialog addVoucherForm(Activity screen, String code) {
        // Opens the add form and fills only the code; the caller decides which button to press.
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_kode)).setText(code);
        return dialog;
    }

    private static void press(Dialog dialog, DialogAction button) {
        dialog.getWindow().getDecorView().findViewWithTag(button).performClick();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the bitmap's ARGB pixels row by row, with stride w, into ZXing's luminance
        // source; QRCodeReader throws when it finds no QR code, which fails the test.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
