/*
 * Shows a voucher as a QR code in a dialog and lets the user share that code as an image. Creating
 * the dialog builds the QR bitmap from the voucher id and fills the title, amount and code labels.
 * The share button first has to pass a storage permission check. It then saves the bitmap to the
 * shared image store and hands the resulting URI to a send chooser, with a message that names the
 * voucher and its amount.
 */
package com.valretor.visi.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.valretor.visi.R;
import com.valretor.visi.utils.VisiUtils;

public class QrVoucherDialog extends Dialog {
    /**
     * Hosting activity, used for permission checks and requests, the content resolver, string
     * resources and starting the share chooser.
     */
    private Activity   activity;
    /**
     * Set in initViews when the dialog is created and read by the share button, so the shared
     * image is the one on screen.
     */
    private Bitmap     qrBitmap;
    private String     title;
    /**
     * Public so callers can read them; the constructor sets both, and they feed the QR content,
     * the labels and the share text.
     */
    public  String     voucherId = "";
    public  long       nominal = 0;

    public QrVoucherDialog(Activity activity, String title, String id, long nominal) {
        super(activity);
        this.activity = activity;
        this.title    = title;
        voucherId = id;
        this.nominal = nominal;
    }

    /**
     * Returns true only when writing to shared storage is allowed right now. On false it has
     * already started a request, directly or after a rationale, so the caller stops and the user
     * taps share again once the grant arrives.
     */
    private boolean checkStoragePermission() {
        // Check if the storage permission is already available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 this permission is granted at install time, so no runtime check is
            // needed.
            return true;
        }

        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            final String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Provide an additional rationale to the user if the permission was not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the request is sent only after the user
                // presses OK in the rationale dialog.
                showPermissionRationale(activity.getString(R.string.permission_storage_rationale), permissions);
            } else {
                requestStoragePermission(permissions);
            }

            return false;
        }
    }

    private void requestStoragePermission(String[] permissions) {
        // The grant or denial comes back to the activity's permission result callback with request
        // code 40000, not to this dialog.
        ActivityCompat.requestPermissions(activity, permissions, 40000);
    }

    private void initViews() {
        TextView titleLabel = findViewById(R.id.formTitle);
        titleLabel.setText(title);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrVoucherDialog.this.dismiss();
            }
        });

        findViewById(R.id.btnQrVoucherShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, nothing is shared on this tap.
                if(!checkStoragePermission()) return;

                // Every tap inserts a new JPEG into shared media, so repeated shares add repeated
                // entries. The call returns null when the image cannot be stored.
                String imageUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), qrBitmap, "QRCode", "QRCode Voucher");
                if (imageUri == null) {
                    VisiUtils.showOkDialog(activity, "Tidak dapat menyimpan QR Code");
                    return;
                }
                Uri uri = Uri.parse(imageUri);

                // The image travels as a stream extra while the subject and text carry the voucher
                // id and amount; the chooser lets the user pick the receiving app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_SUBJECT, "QR Code Voucher");
                intent.putExtra(Intent.EXTRA_TEXT, String.format("Scan QR Code ini di merchant terkait untuk voucher %s senilai Rp %s",
                        voucherId, VisiUtils.formatNumber(nominal)));
                activity.startActivity(Intent.createChooser(intent, "Kirim Voucher"));
            }
        });

        findViewById(R.id.btnCancelOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrVoucherDialog.this.dismiss();
            }
        });

        ImageView imgQrVoucher = findViewById(R.id.imgQrVoucher);
        // The QR content is the voucher id string alone, drawn as a 250 by 250 pixel bitmap.
        net.glxn.qrgen.android.QRCode qrGen = net.glxn.qrgen.android.QRCode.from(voucherId);
        qrGen.withSize(250, 250);
        qrBitmap = qrGen.bitmap();
        imgQrVoucher.setImageBitmap(qrBitmap);

        AppCompatTextView labelVoucherAmount = findViewById(R.id.labelTotal);
        labelVoucherAmount.setText(String.format("Rp %s", VisiUtils.formatNumber(nominal)));

        AppCompatTextView labelVoucherCode = findViewById(R.id.labelVoucherCode);
        labelVoucherCode.setText(voucherId);
    }

    private void showPermissionRationale(String message, final String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permission Needed")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission(permissions);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void dismiss() {
        // Clears focus and hides the soft keyboard using the focused view's window token before
        // the window goes away; with no focused view it goes straight to dismissing.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features cannot be requested after content is added, so this must come before
        // setContentView; initViews runs last because its view lookups need the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.generate_qr_voucher);
        initViews();
    }

    @Override
    public void show() {
        super.show();
    }
}
