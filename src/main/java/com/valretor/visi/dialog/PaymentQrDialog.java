/*
 * Collects a payment amount and note, checks the amount against stored limits, posts a signed form
 * request and, on success, swaps the form for a QR code of the returned transaction reference.
 * Data flows from the Continue button through submitPayment, which rebuilds requestParams with
 * buildRequestParams and adds fields, into requestInquiry, whose response goes to
 * bindInquiryResult. That method stores trxRef, qrBitmap and the payment details in fields, and
 * the share, cancel and print buttons read them afterwards. setupViews wires all buttons during
 * onCreate, so it needs the layout set first.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;
import net.glxn.qrgen.android.QRCode;

import com.afollestad.materialdialogs.MaterialDialog;
import com.reginald.editspinner.EditSpinner;
import com.valretor.visi.R;
import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.utils.VisiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentQrDialog extends Dialog {

    private Activity ownerActivity;
    private String screenTitle;
    /**
     * Rebuilt by buildRequestParams for each submit, then extended by submitPayment and by
     * requestInquiry before it is posted as the form body.
     */
    private ArrayList<NameValuePair> requestParams;
    private MaterialDialog progressDialog;
    /**
     * Kept parallel to the dropdown labels built in setupViews: entry i holds the formatted amount
     * and the name behind label i, and both are read when that label is picked.
     */
    private ArrayList<String> accountNumbers = new ArrayList<>(),
            accountNames = new ArrayList<>();
    private Bitmap qrBitmap;
    /**
     * Filled from the inquiry response by bindInquiryResult; the share button reads the details
     * and the cancel prompt sends trxRef.
     */
    private String trxRef, nominal, paymentDesc, customerName, customerPhone;

    /**
     * Set by the caller before the dialog is first shown, because setupViews copies them into the
     * amount and note fields during onCreate.
     */
    public String initialAmount = "",
            initialNote = "";

    public PaymentQrDialog(Activity context, String title) {
        super(context);
        ownerActivity = context;
        screenTitle = title;

        // A non-cancelable indeterminate progress dialog is built once here and shown around each
        // network call in this class.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();
    }

    /**
     * Posts requestParams as a URL-encoded form and, on a success code, hides the form and shows
     * the QR section. It relies on buildRequestParams having created the list, since it only
     * appends the "tipe" field to it.
     */
    private void requestInquiry() {
        progressDialog.show();
        requestParams.add(new BasicNameValuePair("tipe", "inquiry"));

        UrlEncodedFormBody requestData = new UrlEncodedFormBody(requestParams);
        AsyncHttpRequest request = new AsyncHttpPost("https://api.payment.example/api/transapi.php");
        request.setBody(requestData);

        VisiUtils.getHttpClient().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String content) {
                progressDialog.dismiss();
                if (error != null) {
                    String message = (error.getMessage() == null) ?
                            "Error connecting" : error.getMessage();
                    VisiUtils.showOkDialog(ownerActivity, message);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(content);
                    String rc = json.getString("rc");
                    // Either "00" or "0000" counts as success; any other code shows the server's
                    // "errmsg", and a missing "rc" or "errmsg" key lands in the JSONException
                    // branch.
                    if (rc.equals("00") || rc.equals("0000")) {
                        // The view changes are posted to the UI thread because this code runs in
                        // the HTTP callback and touches the dialog's views.
                        ownerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.frmContent).setVisibility(View.GONE);
                                findViewById(R.id.layFormActions).setVisibility(View.GONE);
                                findViewById(R.id.layQrActions).setVisibility(View.VISIBLE);
                                findViewById(R.id.frmQrCode).setVisibility(View.VISIBLE);
                                bindInquiryResult(json);
                            }
                        });
                    } else {
                        String errmsg = json.getString("errmsg");
                        VisiUtils.showOkDialog(ownerActivity, errmsg);
                    }
                } catch (JSONException e) {
                    VisiUtils.showOkDialog(ownerActivity, "Invalid server response: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the given reference through the "canceltrx" API call. When "ok" is "1" the server's
     * message is shown and the dialog closes only once that message is acknowledged; a network
     * error just hides the progress dialog with no message.
     */
    private void cancelTransaction(String trxRef) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trxref", trxRef);

        progressDialog.show();
        VisiUtils.enqueueApiRequest(ownerActivity, "canceltrx", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, JSONObject json) {
                progressDialog.dismiss();
                if (error != null) {
                    return;
                }

                try {
                    if (json.getString("ok").equals("1")) {
                        VisiUtils.showMessageDialog(ownerActivity, json.getString("okmsg"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                    } else {
                        VisiUtils.showOkDialog(ownerActivity, json.getString("errmsg"));
                    }
                } catch (JSONException e) {
                    VisiUtils.showOkDialog(ownerActivity, "Error loading: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Starts a fresh parameter list, adds amount and note and, when the save box is ticked, the
     * "saveidpel" flag, then posts the inquiry. money arrives with commas stripped by the caller,
     * but any dots the user typed are still in it.
     */
    private void submitPayment(String money, String note) {
        buildRequestParams();
        requestParams.add(new BasicNameValuePair("nominal", money));
        requestParams.add(new BasicNameValuePair("desc", note));

        if (((AppCompatCheckBox) findViewById(R.id.chkSaveIncomingAccount)).isChecked()) {
            requestParams.add(new BasicNameValuePair("saveidpel", "Pembayaran"));
        }

        requestInquiry();
    }

    /**
     * Encodes the returned "trxref" as a 250 by 250 QR bitmap, kept in qrBitmap for sharing, then
     * fills the amount and caption texts. A missing key stops at that point, so the QR may already
     * be shown while later fields keep their old values.
     */
    private void bindInquiryResult(JSONObject json) {
        try {
            trxRef = json.getString("trxref");
            ImageView imgQrCode = findViewById(R.id.imgQrCode);
            QRCode qrEncoder = QRCode.from(trxRef);
            qrEncoder.withSize(250, 250);

            qrBitmap = qrEncoder.bitmap();
            imgQrCode.setImageBitmap(qrBitmap);

            nominal = json.getString("nominal");
            paymentDesc = json.getString("desc");
            customerName = json.getString("nama");
            customerPhone = json.getString("msisdn");

            ((AppCompatTextView) findViewById(R.id.txtNominal)).setText(String.format("Rp %s", VisiUtils.formatNumberString(nominal)));
            ((AppCompatTextView) findViewById(R.id.txtCaption)).setText(String.format("Pembayaran %s kepada %s (%s)", paymentDesc, customerName, customerPhone));
            findViewById(R.id.cmdShareQrCode).setVisibility(View.VISIBLE);

            // Only the presence of "reloadcontact" is checked, not its value; it triggers a local
            // "doCmd" broadcast with cmd set to "contact".
            if (json.has("reloadcontact")) {
                Intent intent = new Intent("doCmd");
                intent.putExtra("cmd", "contact");
                LocalBroadcastManager.getInstance(ownerActivity).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            VisiUtils.showOkDialog(ownerActivity, "Invalid server response: " + e.getMessage());
        }
    }

    /**
     * Returns true at once below API 23 or when write access is already granted. Otherwise it
     * starts the request, with a rationale dialog first when the system asks for one, and returns
     * false so the share click stops and has to be repeated after the user grants access.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck =
                    ownerActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                return true;

            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (ActivityCompat.shouldShowRequestPermissionRationale(ownerActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionRationale(ownerActivity.getString(R.string.permission_storage), permissions);
            else
                requestStoragePermission(permissions);

            return false;
        }
        return true;
    }

    private void requestStoragePermission(String[] permissions) {
        // 40000 is the request code; the result goes to the owner activity's permission callback,
        // not to this dialog.
        ActivityCompat.requestPermissions(ownerActivity, permissions, 40000);
    }

    /**
     * Wires every view of the layout, so it must run after setContentView in onCreate.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.txtPageTitle)).setText(screenTitle);

        final EditSpinner txtAmount = findViewById(R.id.txtAmount);
        final AppCompatEditText txtNotes = findViewById(R.id.txtNotes);

        // Reformat the typed amount with thousands separators
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The listener is removed while setText rewrites the field, or the change would
                // fire afterTextChanged again and recurse. Example: the text "12,3456" loses its
                // comma, parses to 123456 and is rewritten as "123,456", with the cursor moved to
                // the end.
                txtAmount.removeTextChangedListener(this);
                try {
                    String originalString = editable.toString();
                    Long longval;
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    longval = Long.parseLong(originalString);

                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
                    formatter.applyPattern("#,###,###,###");
                    String formattedString = formatter.format(longval);

                    txtAmount.setText(formattedString);
                    txtAmount.setSelection(txtAmount.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                txtAmount.addTextChangedListener(this);
            }
        });

        // Only "Pembayaran" contacts are listed. All fields are read before anything is added, so
        // a contact missing one is skipped whole and index i stays aligned across accountLabels,
        // accountNumbers and accountNames.
        ArrayList<String> accountLabels = new ArrayList<>();
        for (int i = 0; i < VisiUtils.savedContacts.length(); i++) {
            try {
                JSONObject account = VisiUtils.savedContacts.getJSONObject(i);
                if (account.getString("jenis").equals("Pembayaran")) {
                    String listText = String.format("%s - Rp %s",
                            account.getString("nama"),
                            VisiUtils.formatNumberString(account.getString("nomor")).replace(".", ","));
                    accountLabels.add(listText);
                    // Any dots from formatNumberString become commas, which is the separator the
                    // watcher above strips before parsing.
                    accountNumbers.add(VisiUtils.formatNumberString(account.getString("nomor")).replace(".", ","));
                    accountNames.add(account.getString("nama"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(ownerActivity, android.R.layout.simple_spinner_dropdown_item, accountLabels);
        txtAmount.setAdapter(arrayAdapter);
        txtAmount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking item i fills the amount from that contact's "nomor" and the note from
                // its "nama", which works because the three lists share indexes.
                txtAmount.setText(accountNumbers.get(i));
                txtNotes.setText(accountNames.get(i));
            }
        });

        // This setText also passes through the thousands watcher added above, so the initial
        // amount is reformatted the same way as typed input.
        txtAmount.setText(VisiUtils.formatNumberString(initialAmount).replace(".", ","));
        txtNotes.setText(initialNote);

        findViewById(R.id.txtHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.txtHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.cmdFavoriteAccount).setVisibility(View.GONE);

        ((Button) findViewById(R.id.cmdContinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txtAmount = findViewById(R.id.txtAmount);
                EditText txtNotes = findViewById(R.id.txtNotes);
                String strMoney = txtAmount.getText().toString().trim();
                strMoney = strMoney.replace(",", "");
                String strNotes = txtNotes.getText().toString().trim();

                // Both separators are removed for the check, so "1,000" becomes 1000. An empty or
                // unparsable amount (also one beyond int range) counts as 0 and gets the limit
                // message. An empty or zero "mintrx" or "maxtrx" falls back to 1000 or 1000000.
                // Both bounds are inclusive: with the defaults, 1000 passes and 999 is rejected.
                int nominal;
                try {
                    nominal = Integer.parseInt(strMoney.replace(".", ""));
                } catch (NumberFormatException nfe) {
                    nominal = 0;
                }
                // Both limits are read on every click, so a changed preference takes effect
                // without reopening the dialog.
                String strLimitMin = VisiUtils.getPref(ownerActivity, "mintrx");
                String strLimitMax = VisiUtils.getPref(ownerActivity, "maxtrx");

                if (strLimitMin.isEmpty()) strLimitMin = "0";
                if (strLimitMax.isEmpty()) strLimitMax = "0";

                int minimumAmount = Integer.parseInt(strLimitMin);
                if (minimumAmount == 0) minimumAmount = 1000;

                int maksimumAmount = Integer.parseInt(strLimitMax);
                if (maksimumAmount == 0) maksimumAmount = 1000000;

                if (!(nominal >= minimumAmount && nominal <= maksimumAmount)) {
                    VisiUtils.showOkDialog(ownerActivity, String.format("Limit transaksi Rp %s - Rp %s",
                            VisiUtils.formatNumber(minimumAmount),
                            VisiUtils.formatNumber(maksimumAmount)));
                    return;
                }

                // The comma-free text is what gets submitted, not the parsed int used for the
                // limit check.
                submitPayment(strMoney, strNotes);
            }
        });

        ((Button) findViewById(R.id.txtHeaderCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers two exits: "Batalkan" asks the server to cancel trxRef, while "Hanya
                // Tutup" closes the prompt and the dialog without telling the server.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
                builder.setMessage("Tutup QR Code ini atau Batalkan transaksi?")
                        .setCancelable(true)
                        .setPositiveButton("Batalkan", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancelTransaction(trxRef);
                            }
                        })
                        .setNeutralButton("Hanya Tutup", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        ((Button) findViewById(R.id.cmdPrintResi)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the receipt view's current text to BluetoothPrinter through the "resi"
                // extra.
                TextView txtResi = findViewById(R.id.txtReceipt);
                Intent i = new Intent(ownerActivity, BluetoothPrinter.class);
                i.putExtra("resi", txtResi.getText().toString());
                ownerActivity.startActivity(i);
            }
        });

        findViewById(R.id.cmdShareQrCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing the click ends here; the request started by the check
                // does not resume the share.
                if (!checkStoragePermission()) return;

                // The QR bitmap is saved to the media store as a JPEG, and the returned URI string
                // is attached as the shared stream. Null means it could not be stored.
                String imageUri = MediaStore.Images.Media.insertImage(ownerActivity.getContentResolver(),
                        qrBitmap, "QRCode", "QRCode untuk payment");
                if (imageUri == null) {
                    VisiUtils.showOkDialog(ownerActivity, "Tidak dapat menyimpan QR Code");
                    return;
                }
                Uri uri = Uri.parse(imageUri);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "QR Code Pembayaran");
                // The share text repeats the details read by bindInquiryResult, so it relies on
                // that method having run.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("Scan QR Code ini untuk melakukan pembayaran %s sejumlah Rp %s kepada %s (%s)",
                        paymentDesc, VisiUtils.formatNumberString(nominal), customerName, customerPhone));
                ownerActivity.startActivity(Intent.createChooser(shareIntent, "Kirim QR Code Pembayaran"));
            }
        });

        ((Button) findViewById(R.id.cmdFinish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    // Common signed parameters for the payment request
    private void buildRequestParams() {
        // The same timestamp string goes into the signature and is posted as "trxid", and idpel is
        // the partner id itself, so the signed values match the posted ones. The pin is always
        // empty.
        String timeStamp = VisiUtils.getCurrentDate();
        final String custid = VisiUtils.getPref(ownerActivity, "mitraid");
        String pin = "";
        String ts = VisiUtils.getUnixTime();
        String idpel = custid;
        String sign = VisiUtils.buildExtendedSign(timeStamp, custid, pin, idpel, ts);

        // A new list replaces the old one, so fields added by an earlier submit, such as "tipe" or
        // "saveidpel", are not carried over.
        requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("custid", custid));
        requestParams.add(new BasicNameValuePair("pin", pin));
        requestParams.add(new BasicNameValuePair("ts", ts));
        requestParams.add(new BasicNameValuePair("trxid", timeStamp));
        requestParams.add(new BasicNameValuePair("sign", sign));
        requestParams.add(new BasicNameValuePair("idpel", idpel));
        requestParams.add(new BasicNameValuePair("produk", "reqpay"));
        requestParams.add(new BasicNameValuePair("admin", "0"));
        requestParams.add(new BasicNameValuePair("type", "json"));
    }

    private void showPermissionRationale(String message, final String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
        builder.setTitle("Permission Needed")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestStoragePermission(permissions);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the window closes, using the focused view's window token
        // while that view is still attached.
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) ownerActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since a window feature cannot be added once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_paymentqr);
        setupViews();
    }

    @Override
    public void show() {
        super.show();
    }
}
