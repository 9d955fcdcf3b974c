/*
 * Exercises both sides of a QR payment against the test server. To request a payment, the Minta
 * Bayar item opens a dialog for an amount and a note; continuing sends a reqpay transapi request.
 * The QR image shown is decoded back with ZXing to the reference the server holds as pending,
 * which can then be shared or cancelled. To pay, Bayar QR starts ScanActivity for a result, a
 * trxref is read from a camera frame or a picked image, and MainActivity asks for confirmation
 * before the server saves the payment and the balance drops. PaymentTest.openMain and
 * PaymentTest.open supply the main screen and its menu items.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.activity.ScanActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Requesting a payment with a QR code (PaymentQrDialog), and paying by scanning one (ScanActivity). */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {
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
    public void requestShowsQrOfTrxrefThenSharesAndCancels() throws Exception {
        Dialog d = PaymentTest.open(PaymentTest.openMain(), "Transaksi", "Minta Bayar");
        EditText amount = d.findViewById(R.id.txtAmount);
        amount.setText("25000");
        // The amount field reformats as it is typed, so 25000 reads back as 25,000, while the
        // request below still carries the plain 25000.
        assertEquals("25,000", amount.getText().toString());
        ((EditText) d.findViewById(R.id.txtNotes)).setText("Pesanan meja 4");
        d.findViewById(R.id.cmdContinue).performClick();
        // frmQrCode becoming visible within 10000 ms is the sign that the server answered the
        // request.
        assertTrue(AppHost.waitFor(() -> d.findViewById(R.id.frmQrCode).getVisibility() == View.VISIBLE, 10000));
        assertEquals("reqpay", AppHost.server.lastRequest("transapi").get("produk"));
        assertEquals("25000", AppHost.server.lastRequest("transapi").get("nominal"));
        // The reference is read from the QR bitmap itself, which proves the image encodes the
        // server's pending key holding nominal 25000.
        String ref = decode(((BitmapDrawable) ((ImageView) d.findViewById(R.id.imgQrCode)).getDrawable()).getBitmap());
        assertEquals(25000L, AppHost.server.pending.get(ref).get("nominal"));
        assertEquals("Rp 25.000", ((TextView) d.findViewById(R.id.txtNominal)).getText().toString());
        // The caption combines the note with the account name and phone number.
        assertEquals("Pembayaran Pesanan meja 4 kepada Demo Loket (081234567890)",
                ((TextView) d.findViewById(R.id.txtCaption)).getText().toString());

        // Storage is granted so that sharing goes straight to the chooser.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.cmdShareQrCode).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which carries the QR as a JPEG stream
        // plus a text with the note, the amount as Rp 25.000 and the payee.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Scan QR Code ini untuk melakukan pembayaran Pesanan meja 4 sejumlah Rp 25.000 kepada Demo Loket (081234567890)",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Cancel first asks whether to close or to cancel; the positive button, followed by a
        // second confirmation, sends canceltrx with the reference and removes it from the server's
        // pending map.
        d.findViewById(R.id.txtHeaderCancel).performClick();
        AppHost.answer("Tutup QR Code ini atau Batalkan transaksi?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Transaksi dibatalkan", AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals(ref, AppHost.server.lastRequest("canceltrx").get("trxref"));
        assertFalse(AppHost.server.pending.containsKey(ref));
    }

    @Test
    public void amountOutsideLimitsIsRefusedAndCloseKeepsTheRequest() throws Exception {
        Dialog d = PaymentTest.open(PaymentTest.openMain(), "Transaksi", "Minta Bayar");
        EditText amount = d.findViewById(R.id.txtAmount);
        // Empty, 999 and 1000001 all fall outside the Rp 1.000 to Rp 1.000.000 limit; each is
        // refused with the same alert and none reaches transapi.
        for (String wrong : new String[]{"", "999", "1000001"}) {
            amount.setText(wrong);
            d.findViewById(R.id.cmdContinue).performClick();
            AppHost.answer("Limit transaksi Rp 1.000 - Rp 1.000.000", AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(AppHost.server.lastRequest("transapi"));

        // 1000 is exactly the lower limit and is accepted.
        amount.setText("1000");
        d.findViewById(R.id.cmdContinue).performClick();
        assertTrue(AppHost.waitFor(() -> d.findViewById(R.id.frmQrCode).getVisibility() == View.VISIBLE, 10000));
        d.findViewById(R.id.txtHeaderCancel).performClick();
        // The neutral button only closes the dialog: no canceltrx is sent and the request stays
        // pending, so the map holds 2 entries, this one and the one the server already had.
        AppHost.answer("Tutup QR Code ini atau Batalkan transaksi?", AlertDialog.BUTTON_NEUTRAL);
        assertFalse(d.isShowing());
        assertNull(AppHost.server.lastRequest("canceltrx"));
        assertEquals(2, AppHost.server.pending.size());
    }

    @Test
    public void scannedCodeIsPaidAfterConfirming() throws Exception {
        // With camera and storage granted, Bayar QR starts ScanActivity with request code 2002
        // rather than asking for permissions.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = PaymentTest.openMain();
        PaymentTest.open(main, "Transaksi", "Bayar QR");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());

        // ScanActivity is launched here with the same intent, because the start above was only
        // recorded.
        ScanActivity scan = AppHost.launch(ScanActivity.class, started.intent);
        // The scanner view is taken as the first child of preview_frame.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) scan.findViewById(R.id.preview_frame)).getChildAt(0);
        // new BitMatrix(300) is an empty 300x300 matrix, so the frame is all white and holds no
        // code; the activity keeps running.
        scanner.scanFrame(frame(new BitMatrix(300)));
        assertFalse(scan.isFinishing());
        // A frame holding a QR code of VQR0001 is recognised and finishes the activity with
        // RESULT_OK.
        scanner.scanFrame(frame(new QRCodeWriter().encode("VQR0001", BarcodeFormat.QR_CODE, 300, 300)));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scanner's result intent is handed back to MainActivity, which looks up the reference
        // and asks for confirmation.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        AppHost.answer("Lakukan pembayaran sejumlah Rp 25.000  untuk Pembayaran pesanan kepada Toko Budi?", AlertDialog.BUTTON_POSITIVE);
        // Confirming pays Rp 25.000, so the balance goes from 500000 to 475000; the payment is
        // looked up with gettrx and saved with savetrx under the scanned reference.
        assertTrue(AppHost.waitFor(() -> AppHost.server.balance() == 475000, 10000));
        assertEquals("VQR0001", AppHost.server.lastRequest("gettrx").get("trxref"));
        assertEquals("VQR0001", AppHost.server.lastRequest("savetrx").get("trxref"));
        assertFalse(AppHost.server.pending.containsKey("VQR0001"));
    }

    @Test
    public void scannerNeedsPermissionsAndBadCodesPayNothing() throws Exception {
        MainActivity main = PaymentTest.openMain();
        PaymentTest.open(main, "Transaksi", "Bayar QR");
        // Without permissions, Bayar QR issues only request code 2001, which includes the camera
        // permission, and starts no scanner.
        assertEquals(2001, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        Intent request = new Intent(main, ScanActivity.class);
        ScanActivity blank = AppHost.launch(ScanActivity.class, request);
        // A result of only spaces is refused, and the activity reports RESULT_CANCELED.
        blank.handleResult(new Result("  ", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());

        // onActivityResult is called directly with 2002 to feed references without scanning;
        // VQR9999 is unknown to the server.
        main.onActivityResult(2002, Activity.RESULT_OK, new Intent().putExtra("trxref", "VQR9999"));
        AppHost.answer("Transaksi tidak ditemukan atau sudah dibayar", AlertDialog.BUTTON_POSITIVE);
        main.onActivityResult(2002, Activity.RESULT_OK, new Intent().putExtra("trxref", "VQR0001"));
        // Declining the confirmation for VQR0001 leaves savetrx unsent and the balance at 500000.
        AppHost.answer("Lakukan pembayaran sejumlah Rp 25.000  untuk Pembayaran pesanan kepada Toko Budi?", AlertDialog.BUTTON_NEGATIVE);
        AppHost.settle(300);
        assertNull(AppHost.server.lastRequest("savetrx"));
        assertEquals(500000, AppHost.server.balance());
    }

    @Test
    public void galleryImageOfQrDecodesToItsText() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanActivity scan = AppHost.launch(ScanActivity.class);
        scan.findViewById(R.id.scanner_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(20000, picker.requestCode);

        // A blank image gives the no-code alert, and the scanner stays open for another try.
        shadowOf(scan).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image("")));
        assertTrue(AppHost.waitFor(() -> "Tidak ada QR Code terbaca".equals(AppHost.alert()), 10000));
        assertFalse(scan.isFinishing());
        AppHost.answer("Tidak ada QR Code terbaca", AlertDialog.BUTTON_POSITIVE);

        // The picked QR image decodes to VQR0001, which comes back as the trxref extra with
        // RESULT_OK.
        shadowOf(scan).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image("VQR0001")));
        assertTrue(AppHost.waitFor(scan::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("VQR0001", shadowOf(scan).getResultIntent().getStringExtra("trxref"));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the bitmap's ARGB pixels row by row into one array, turns them into luminance for
        // ZXing, binarizes with HybridBinarizer and decodes a single QR code; decode throws when
        // no code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A camera frame showing this matrix, black on white. */
    private static Bitmap frame(BitMatrix matrix) {
        // One pixel per matrix cell: set cells are black and clear cells are white.
        Bitmap frame = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return frame;
    }

    /** A picked image's Uri: a PNG file of a QR code of this text, or a blank one for "". */
    private static Uri image(String text) throws Exception {
        // An empty text gives an all-clear 300x300 matrix, so the image contains no code at all.
        BitMatrix matrix = text.isEmpty() ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Built with javax.imageio instead of Android's Bitmap and written as a real PNG file on
        // disk; 0 is black and 0xffffff is white.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        // The text is part of the file name, so the blank pick and the QR pick are separate files.
        File file = new File(AppHost.app().getCacheDir(), "picked" + text + ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }
}
