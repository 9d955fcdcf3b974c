/*
 * Reads a QR code, either live from the camera through ZXingScannerView or from a picture chosen
 * in the gallery, and returns its text to the caller. A non-empty text is put into the result
 * intent under trxref with RESULT_OK, and the screen finishes once any code is read. The gallery
 * path first checks storage and camera permissions, then starts the picker with request code
 * 20000. onActivityResult hands the returned Uri to an AsyncTask that loads and processes the
 * bitmap off the UI thread before decodeBitmap runs the QRCodeReader on it. The camera runs only
 * between onResume and onPause, with this activity as the result handler.
 */
package com.valretor.visi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valretor.visi.R;
import com.valretor.visi.utils.ImageUtils;
import com.valretor.visi.utils.VisiUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler{

    ZXingScannerView scannerView;
    Reader qrDecoder;
    ScanActivity activity;

    /**
     * Holds indexes into ZXingScannerView.ALL_FORMATS. onCreate fills it with every index when it
     * is null or empty.
     */
    private ArrayList<Integer> formatIndexes;

    private final ImageUtils imageHelper = ImageUtils.getInstance();

    /**
     * Below Android M the install-time grant is enough, so it returns true at once. Otherwise it
     * returns true only when both storage write and camera are granted. If not, it starts a
     * request, showing the rationale first when the system asks for one for the camera, and
     * returns false.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //We have the permission
            return true;
        }
        final String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            showPermissionRationale(getString(R.string.request_camera_write_access), permissions);
        } else {
            // No explanation needed, we can request the permission.
            askPermissions(permissions);
        }
        return false;
    }

    private void askPermissions(final String[] permissions){
        // 40000: permission request code
        ActivityCompat.requestPermissions(activity, permissions, 40000);
    }

    /**
     * Copies the bitmap's ARGB pixels into one int per pixel, wraps them as a luminance source and
     * binarizes them with HybridBinarizer before decoding. For example, a 640 by 480 image needs
     * 307200 ints.
     */
    private void decodeBitmap(Bitmap bitmap){
        if (bitmap == null){
            VisiUtils.showOkDialog(activity, "Can't get image");
            return;
        }

        int[] intArray = new int[bitmap.getWidth()*bitmap.getHeight()];
        bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = qrDecoder.decode(binaryBitmap);
            String trxref = result.getText();
            // An empty decoded text still finishes the screen, but without RESULT_OK, so the
            // caller gets the default cancelled result.
            if (!trxref.isEmpty()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("trxref", trxref);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        }catch (NotFoundException | ChecksumException | FormatException e) {
            VisiUtils.showOkDialog(activity, "Tidak ada QR Code terbaca");
        }
    }

    /**
     * Shows the message in a dialog whose only button, OK, starts the permission request.
     */
    private void showPermissionRationale(final String message, final String[] permissions){
        new AlertDialog.Builder(activity)
                .setTitle("Permission Needed")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askPermissions(permissions);
                    }
                })
                .create()
                .show();
    }

    /**
     * Decoding runs in an AsyncTask so that reading and processing the image stay off the UI
     * thread.
     */
    private void decodeImage(Uri uri){
        new ImageDecodeTask().execute(uri);
    }

    public void handleImageUri(Uri uri){
        decodeImage(uri);
    }

    /**
     * Opens the picker only when checkPermissions returns true. A false return means a request was
     * started, and nothing else happens on this tap.
     */
    public void openGallery(){
        if (checkPermissions()){
            // The permissions are granted: open the image picker (request code 20000)
            imageHelper.startImagePicker(activity, 20000);
        }
        // else, please wait for the permissions resolution
    }

    private class ImageDecodeTask extends AsyncTask<Uri, Void, Bitmap> {

        /**
         * Kept as a field so that whatever was decoded before an error is still returned.
         */
        Bitmap decoded;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            // Any exception leaves decoded as it was, possibly null, and a null bitmap makes
            // decodeBitmap show its "Can't get image" dialog.
            try{
                InputStream input;
                input = activity.getContentResolver().openInputStream(params[0]);
                if (input != null){
                    decoded = BitmapFactory.decodeStream(input);
                    input.close();
                    decoded = imageHelper.processBitmap(activity, decoded);
                }
            }
            catch(Exception ignored) {}
            catch(OutOfMemoryError e){
                // After running out of memory, the garbage collector is requested and whatever
                // decoded already holds is returned.
                System.gc();
            }
            return decoded;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap){
            // onPostExecute runs on the UI thread, so decodeBitmap can show dialogs and finish the
            // activity.
            decodeBitmap(bitmap);
        }
    }

    @Override
    public void handleResult(Result result) {
        // Trimming makes a code of only whitespace count as empty.
        String trxref = result.getText().trim();
        if (!trxref.isEmpty()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("trxref", trxref);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 20000 matches the request code passed to startImagePicker in openGallery.
        if (requestCode == 20000 && resultCode == RESULT_OK){
            // The picker's returned intent carries the chosen image as its data Uri.
            Uri uri = intent.getData();
            handleImageUri(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        activity = this;

        // Create the list of formats
        List<BarcodeFormat> formats = new ArrayList<>();

        // formatIndexes is not set anywhere else here, so on each creation it becomes every index
        // of ALL_FORMATS.
        if (this.formatIndexes == null || this.formatIndexes.isEmpty()) {
            this.formatIndexes = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                this.formatIndexes.add(i);
            }
        }

        for (int index : this.formatIndexes) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }

        scannerView = new ZXingScannerView(this);
        scannerView.setFormats(formats);

        RelativeLayout previewFrame = (RelativeLayout)findViewById(R.id.preview_frame);
        previewFrame.addView(scannerView);
        // This second setFormats replaces the list above, so the live scanner looks only for
        // QR_CODE.
        formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);

        // The gallery path uses its own QRCodeReader, which also reads only QR codes.
        qrDecoder = new QRCodeReader();

        View btnCancel = findViewById(R.id.scanner_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View btnGallery = findViewById(R.id.scanner_gallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            // Home goes through onBackPressed rather than calling finish directly.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground, and onResume starts it
        // again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        scannerView.setResultHandler(this);
        // The handler is set before the camera starts, so any scan result reaches handleResult.
        scannerView.startCamera();
    }
}
