/*
 * Shows a receipt text passed in the "resi" extra, connects to a paired Bluetooth printer over an
 * RFCOMM socket, and can print it or share an image of it. The connect button either asks for
 * Bluetooth to be enabled (request code 2) or opens DeviceListActivity (request code 1).
 * onActivityResult then stores the chosen address in VisiUtils.printerAddress and starts this
 * activity's run() on a worker thread to open the socket. The print button writes to that socket
 * on its own thread, and the share button captures the receipt view as a bitmap once storage
 * permission is granted. socket, device, bluetoothAdapter and progressDialog are shared between
 * the UI thread and these worker threads.
 */
package com.valretor.visi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.valretor.visi.R;
import com.valretor.visi.utils.ByteFormatter;
import com.valretor.visi.utils.VisiUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

/**
 * Implements Runnable so the activity itself is the body of each connect thread, and run() reads
 * device and bluetoothAdapter, so both must be set before such a thread is started.
 */
public class BluetoothPrinter extends AppCompatActivity implements Runnable {
    /**
     * Set to this in onCreate and used by the permission, dialog and share code, so it is null
     * until onCreate runs.
     */
    BluetoothPrinter activity;
    Button connectButton, printButton, cancelButton;
    private BluetoothSocket socket;
    /**
     * Service record UUID handed to createRfcommSocketToServiceRecord in run() for every
     * connection.
     */
    private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ProgressDialog progressDialog;

    BluetoothDevice device;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced in onCreate by the "resi" extra, or by "(empty)" when the extra is absent, so it is
     * never null when printed.
     */
    String receiptText = "";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so run()
     * can hand off dismissing the dialog from its worker thread. The message content is ignored,
     * and any message dismisses the dialog and shows a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            Toast.makeText(BluetoothPrinter.this, "DeviceConnected", Toast.LENGTH_SHORT).show();
        }
    };

    private void refreshBondedDevices(){
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                TextUtils.isEmpty(device.getName());
            }
        }
    }

    /**
     * Tolerates a null socket and swallows IOException, so it can be called in error paths and
     * before replacing a socket without adding its own failure.
     */
    private void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ex) {
            // do nothing
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24dp);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle("Struk Transaksi");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Writes val big-endian into four bytes and returns the last one, which is its low byte. For
     * 0x1B the bytes are 00 00 00 1B and the result is 0x1B. For 0x1FF they are 00 00 01 FF and
     * the result is (byte) 0xFF, which is -1.
     */
    public static byte intToLowByte(int val) {
        byte[] arrb = ByteBuffer.allocate(4).putInt(val).array();
        // The loop only logs each byte to standard output and has no effect on the returned value.
        for (int i = 0; i < arrb.length; ++i)
            System.out.println("Selva "+" [" + i + "] = " + "0x" + ByteFormatter.toHex(arrb[i]));
        return arrb[3];
    }

    /**
     * Below API 23 the permission is granted at install, so true is returned at once. Otherwise
     * true comes back only when WRITE_EXTERNAL_STORAGE is already granted.
     */
    private boolean checkStoragePermission() {
        int deviceOSVersion = Build.VERSION.SDK_INT;
        if (deviceOSVersion < Build.VERSION_CODES.M) {
            return true;
        }
        int writeStoragePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // When the system says a rationale should be shown, the request is made only after the
            // user taps OK in that dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.storage_permission_required), permissions);
            } else {
                requestStoragePermission(permissions);
            }
            // Returns false while the request is still open. The caller stops, and the share runs
            // again from onRequestPermissionsResult once permission is granted.
            return false;
        }
    }

    private void requestStoragePermission(String [] permissions) {
        // Request code 40000 must stay equal to the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, permissions, 40000);
    }

    /**
     * The dialog has only a positive button, so dismissing it any other way leaves the permission
     * unrequested and the share does not run.
     */
    private void showPermissionRationale(String rationale, final String [] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permission Needed").setMessage(rationale).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission(permissions);
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the device picker result, 2 is the enable-Bluetooth prompt, and 40000 matches the
        // permission request code.
        switch (requestCode) {
            case 1:
                if(resultCode== AppCompatActivity.RESULT_OK){
                    Bundle bundle = data.getExtras();
                    // The address is stored in a shared static field so that a later onCreate
                    // reconnects to the same printer without asking again.
                    VisiUtils.printerAddress = bundle == null ? "" : bundle.getString("DeviceAddress");

                    device = bluetoothAdapter.getRemoteDevice(VisiUtils.printerAddress);

                    // The dialog is indeterminate and cancelable, and it is dismissed by the
                    // handler on success or by run() on failure.
                    progressDialog = ProgressDialog.show(this, "Connecting...", device.getName()+" : "+device.getAddress(), true, true);

                    // socket.connect() blocks, so the connection is opened on a new thread, with
                    // this activity as its Runnable.
                    Thread connectThread = new Thread(this);
                    connectThread.start();
                }
                break;
            case 2:
                if(resultCode==AppCompatActivity.RESULT_OK){
                    // Once Bluetooth has been enabled, the flow continues to the device picker
                    // exactly as the connect button does when Bluetooth is already on.
                    refreshBondedDevices();
                    Intent intent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    Toast.makeText(this, "Tidak dapat terhubung dengan printer",Toast.LENGTH_SHORT).show();
                }
                break;
            case 40000:
                if (resultCode == RESULT_OK) {
                    findViewById(R.id.printReceiptButton).performClick();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. Clicking the
        // share button again repeats the whole share now that permission is held.
        if (requestCode == 40000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.printReceiptButton).performClick();
        }
    }

    @Override
    public void onBackPressed() {
        try{
            if(socket!=null)
                socket.close();
        }catch(Exception e){

        }
        // Closes any open socket first, then reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        activity = this;
        // ** (1) Setup toolbar ** //
        setupToolbar();

        // ** Connect Button:
        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The adapter is fetched on every click and is null on a device without Bluetooth.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter==null){
                    Toast.makeText(BluetoothPrinter.this, "Tidak dapat mengaktifkan bluetooth", Toast.LENGTH_SHORT).show();
                }else{
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(bluetoothIntent, 2);
                    } else {
                        refreshBondedDevices();
                        Intent connectIntent = new Intent(BluetoothPrinter.this, DeviceListActivity.class);
                        startActivityForResult(connectIntent,1);
                    }
                }
            }
        });

        // ** Print Button:
        printButton = findViewById(R.id.printButton);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing adapter or device means no printer was ever chosen, so the tap starts
                // the connect flow instead of printing.
                if(bluetoothAdapter==null||device==null){
                    connectButton.performClick();
                }else {
                    // Socket writes can block, so printing runs on its own thread, and failures
                    // are reported back through runOnUiThread.
                    new Thread(){
                        @Override
                        public void run() {
                            try {
                                OutputStream os = socket.getOutputStream();
                                // Each value goes through intToLowByte and is written as a single
                                // byte, so the same three-byte sequence is sent twice before the
                                // receipt text.
                                os.write(intToLowByte(0x1B));
                                os.write(intToLowByte(0x21));
                                os.write(intToLowByte(0));
                                os.write(intToLowByte(0x1B));
                                os.write(intToLowByte(0x21));
                                os.write(intToLowByte(0));
                                // getBytes() with no charset encodes the receipt in the platform
                                // default charset.
                                os.write(receiptText.getBytes());
                            } catch (Exception e) {
                                // No socket yet, or a closed one: nothing was printed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BluetoothPrinter.this, "Tidak dapat terhubung dengan printer", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }.start();
                }
            }
        });
        // ** Cancel Button:
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A non-empty saved address reconnects as soon as the activity opens, using the same steps
        // as the picker result in onActivityResult.
        if (!VisiUtils.printerAddress.isEmpty()) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Tidak dapat mengaktifkan bluetooth", Toast.LENGTH_SHORT).show();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothIntent, 2);
                } else {
                    device = bluetoothAdapter.getRemoteDevice(VisiUtils.printerAddress);
                    progressDialog = ProgressDialog.show(this, "Connecting...", device.getName() + " : " + device.getAddress(), true, true);
                    Thread connectThread = new Thread(this);
                    connectThread.start();
                }
            }
        }

        receiptText = getIntent().getStringExtra("resi");
        if( receiptText == null) receiptText = "(empty)";

        TextView receiptTextView = findViewById(R.id.printReceiptTextView);
        // A monospaced font keeps column-aligned receipt lines in place, both on screen and in the
        // bitmap captured for sharing.
        receiptTextView.setTypeface(Typeface.MONOSPACE);
        receiptTextView.setText(receiptText);

        // ** Tombol buat Share Button
        Button shareReceiptButton = (Button) findViewById(R.id.printReceiptButton);
        shareReceiptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // False means the permission request is still open, and the share is repeated from
                // onRequestPermissionsResult after a grant.
                if(!checkStoragePermission()) {
                    return;
                }
                TextView receiptTextView = (TextView) findViewById(R.id.printReceiptTextView);
                Bitmap bitmap = VisiUtils.captureView(receiptTextView, activity);
                try {
                    File bitmapFile = VisiUtils.saveBitmapToFile(bitmap);
                    Uri fileUri;
                    int deviceOSVersion = Build.VERSION.SDK_INT;
                    if (deviceOSVersion >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(activity, "com.valretor.visi.provider", bitmapFile);
                    } else {
                        fileUri = Uri.fromFile(bitmapFile);
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Kirim Struk Transaksi");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Berikut ini adalah struk transaksi dari VISI");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    try{
                        // The chooser lets the user pick the target app, and having no app that
                        // can receive the image is reported by the toast in the catch below.
                        activity.startActivity(Intent.createChooser(sendIntent, "Kirim Struk Transaksi"));
                    }
                    catch (ActivityNotFoundException e){
                        Toast.makeText(activity, "No App Available", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // Reached when saving the bitmap to a file fails, before any share intent is
                    // sent.
                    Toast.makeText(activity, "Tidak dapat menyimpan resi", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing the socket here covers the exits through the cancel button and the toolbar home
        // button, which call finish() without closing it.
        super.onDestroy();
        try{
            if(socket!=null)
                socket.close();
        }catch(Exception e){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the activity, any other item just shows its title, and both cases still
        // pass to the superclass.
        switch (id){
            case android.R.id.home:
                finish();
                break;
            default:
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void run() {
        try{
            // A socket from an earlier connect is closed before it is replaced.
            closeSocket(socket);
            socket = device.createRfcommSocketToServiceRecord(sppUuid);
            // Discovery is cancelled before connecting because an ongoing scan slows or disturbs
            // RFCOMM connections.
            bluetoothAdapter.cancelDiscovery();
            socket.connect();
            // Success is signalled through the handler so the progress dialog is dismissed on the
            // handler's looper.
            handler.sendEmptyMessage(0);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(BluetoothPrinter.this, "Connect Success", Toast.LENGTH_SHORT).show();
                }
            });
        }catch(IOException eConnectException){
            // On failure the socket is closed and the saved address is cleared, so the next
            // onCreate does not try to reconnect to the same printer automatically.
            closeSocket(socket);
            progressDialog.dismiss();
            VisiUtils.printerAddress = "";
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(BluetoothPrinter.this, "Connect Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
