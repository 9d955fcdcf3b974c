/*
 * Builds a payment form for one product from the form field list in VisiUtils.items, runs an
 * inquiry request and then a payment request, and shows the receipt with print and share actions.
 * onCreate reads the format of each "input" field to show a provider spinner, a product spinner
 * and a customer number box. Continue validates these and posts an inquiry; a successful answer
 * swaps the input grid for the output grid, adds a PIN box and stores trxref, nominal, admin and
 * reffid. Pay rebuilds the parameters with the PIN and those stored values and posts the payment,
 * and success hides the form and fills the receipt view. The spinner code arrays, the parameter
 * list and the inquiry values are shared fields that these steps read and overwrite in that order.
 */
package com.valretor.visi.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.reginald.editspinner.EditSpinner;
import com.valretor.visi.R;
import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.model.ListRecord;
import com.valretor.visi.utils.VisiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one product code until it is dismissed. The request parameter list is
 * rebuilt for every request, while the inquiry results stay on the instance until the next
 * successful inquiry replaces them.
 */
public class PaymentDialog extends Dialog {
    /**
     * Used as the context for created views and dialogs, to run view updates from HTTP callbacks,
     * and as the target of permission requests.
     */
    private final Activity activity;
    private final String title;
    private final String productCode;
    /**
     * Form parameters of the next POST. buildRequestParams replaces the list before each inquiry
     * and each payment, and request-specific entries are appended after that.
     */
    private ArrayList<NameValuePair> requestParams;
    /**
     * Field definitions of the matched product; each object carries "jenis" (input or output),
     * "label", "format" and "acsource". It stays null until onCreate finds the product.
     */
    private JSONArray formFields;
    private String providerLabel;
    private String productLabel;
    private String inputLabel;
    /**
     * Transaction reference returned by the inquiry and sent back as "trxref" with the payment; it
     * is empty until an inquiry succeeds.
     */
    private String trxRef = "";

    private MaterialDialog loadingDialog;

    public PaymentDialog(Activity activity, String title, String productCode) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.productCode = productCode;
        this.requestParams = new ArrayList<>();

        // Built once and shown around every request. It is not cancelable, so it stays up until
        // the HTTP callback dismisses it as its first step.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        loadingDialog = builder.build();
    }

    /**
     * Fills the product spinner from subProductList rows laid out as [code, name, provider code],
     * keeping only rows whose third element equals selectedProviderCode. productCodes is sized to
     * the whole list, but only as many leading slots as there are matches get filled, in spinner
     * order. For example, with 6 rows of which 2 match, slots 0 and 1 hold their codes and spinner
     * positions 1 and 2 map to them.
     */
    private void populateSubProducts() {

        // Position 0 is a prompt row, so a selection at position 0 means nothing was chosen.
        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("Pilih " + productLabel);

        try {

            JSONArray arr = VisiUtils.subProductList;
            productCodes = new String[arr.length()];

            int index = 0;
            for(int i = 0; i < arr.length(); i++) {
                JSONArray item = arr.getJSONArray(i);
                if(item.getString(2).equals(selectedProviderCode)) {
                    productCodes[index] = item.getString(0);
                    spinnerArray.add(item.getString(1));
                    index++;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            productSpinner.setAdapter(adapter);

        } catch (JSONException e) {
            // A malformed row ends the loop before setAdapter, so the spinner keeps whatever
            // adapter it had before.
            e.printStackTrace();
        }

    }

    /**
     * Fills the product spinner from VisiUtils.billers, an object keyed by provider code whose
     * arrays hold objects with "kode" and "biller". Each code lands in productCodes at its spinner
     * row minus one.
     */
    private void populateBillers() {

        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("Pilih " + productLabel);

        try {

            // With no provider chosen, an empty array is used instead of looking up an empty key,
            // so the spinner shows only the prompt. A provider code missing from billers throws,
            // and the previous adapter stays in place.
            JSONArray arr = selectedProviderCode.isEmpty() ? new JSONArray("[]") : VisiUtils.billers.getJSONArray(selectedProviderCode);
            productCodes = new String[arr.length()];


            int index = 0;
            for(int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                productCodes[index] = item.getString("kode");
                String billerName = item.getString("biller");
                spinnerArray.add(billerName);
                index++;
            }

            ArrayAdapter<String> billerAdapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            productSpinner.setAdapter(billerAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires the dialog's buttons. It must run after setContentView because every handler looks up
     * views in this dialog's layout; the grids and button rows that the handlers rely on are
     * toggled by the request callbacks.
     */
    private void bindButtons() {

        TextView titlePayment = findViewById(R.id.titlePayment);
        titlePayment.setText(title);

        findViewById(R.id.btnClosePayment).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnCancelPayment).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnContinuePayment)
                .setOnClickListener(v -> {
                    // customerId must be captured before validateAndInquire, because
                    // buildRequestParams puts it into "idpel" and into the signature.
                    customerId = customerInput.getText().toString().trim();
                    validateAndInquire();
                });

        // Payment only goes ahead through the confirmation's positive button. The negative button
        // closes just the confirmation and leaves the inquiry result on screen.
        findViewById(R.id.btnPay).setOnClickListener(v -> VisiUtils.showYesNoDialog(
                activity,"Lakukan Pembayaran?",
                (d, w) -> validateAndPay(),
                (d, w) -> d.dismiss())
        );

        // Confirming closes the whole payment dialog and drops its inquiry state; no request is
        // sent.
        findViewById(R.id.btnCancelTransaction)
                .setOnClickListener(v -> VisiUtils.showYesNoDialog(
                        activity,"Batalkan transaksi?",
                        (d, w) -> dismiss(),
                        (d, w) -> d.dismiss()));

        // Passes the receipt text, including the footer added after payment, to the printer
        // activity as the "resi" extra.
        findViewById(R.id.btnBTPrint).setOnClickListener(v -> {
            TextView tvResi = findViewById(R.id.tvResiPayment);
            Intent bluetoothIntent = new Intent(activity, BluetoothPrinter.class);
            bluetoothIntent.putExtra("resi", tvResi.getText().toString());
            activity.startActivity(bluetoothIntent);
        });

        findViewById(R.id.btnShare).setOnClickListener(v -> {

            // When the permission is missing, a request is started and this click ends here. The
            // user has to tap share again after granting it.
            if(!checkStoragePermission()) return;

            TextView tvResi = findViewById(R.id.tvResiPayment);
            // The receipt view is rendered to a bitmap and written to a file, so the shared image
            // matches what the view currently shows.
            Bitmap bmp = VisiUtils.captureView(tvResi, activity);

            File file;
            try {
                file = VisiUtils.saveBitmapToFile(bmp);
            } catch (IOException e) {
                Toast.makeText(activity, "Tidak dapat menyimpan resi", Toast.LENGTH_SHORT).show();
                return;
            }


            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP ?
                    FileProvider.getUriForFile(activity, "com.valretor.visi.provider", file) : Uri.fromFile(file);


            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Kirim Struk Transaksi");
            intent.putExtra(Intent.EXTRA_TEXT, "Berikut ini adalah struk transaksi dari VISI");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // createChooser wraps the send intent, and the catch shows a toast when no activity
            // can start it.
            try {
                activity.startActivity(Intent.createChooser(intent, "Kirim Struk Transaksi"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No App Available", Toast.LENGTH_SHORT).show();
            }



        });

        findViewById(R.id.btnClosePayment2).setOnClickListener(v -> dismiss());
    }

    /**
     * Starts a fresh list for every request, so entries added by an earlier inquiry or payment
     * ("tipe", "pan", "trxref" and others) never carry over. trxid is a compact timestamp and
     * custid is the stored "mitraid" preference. The signature combines trxid, custid, pin,
     * customerId and ts, where pin is the pin field, which stays empty until validateAndPay reads
     * the PIN box. adminFee is 0 until an inquiry succeeds.
     */
    private void buildRequestParams() {
        String trxid = VisiUtils.getCompactTimestamp();
        String custid = VisiUtils.getPref(activity, "mitraid");
        String ts = VisiUtils.getUnixTime();

        requestParams  = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("custid", custid));
        requestParams.add(new BasicNameValuePair("pin", pin));
        requestParams.add(new BasicNameValuePair("ts", ts));
        requestParams.add(new BasicNameValuePair("trxid", trxid));
        requestParams.add(new BasicNameValuePair("sign", VisiUtils.buildExtendedSign(trxid, custid, pin, customerId, ts)));
        requestParams.add(new BasicNameValuePair("produk", productCode));
        requestParams.add(new BasicNameValuePair("idpel", customerId));
        requestParams.add(new BasicNameValuePair("admin", adminFee + ""));
        requestParams.add(new BasicNameValuePair("type", "json"));


        // "nominal" is added last as a "0" placeholder, so callers can swap it out with
        // removeRequestParam and a new entry.
        requestParams.add(new BasicNameValuePair("nominal", "0"));
    }

    /**
     * Shown when the system says a rationale should be given. Tapping OK makes the same request as
     * the direct path.
     */
    private void showPermissionRationale(final String[] permissions) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle("Permission Needed");
        alertBuilder.setMessage("Izinkan aplikasi menyimpan struk ke storage untuk dapat di-share. Klik Kirim kembali setelah izin diberikan");
        alertBuilder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                requestStoragePermission(permissions));
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }


    /**
     * Returns true only when writing to storage is already allowed. Below Android M it always
     * returns true, since such permissions are granted at install; otherwise it returns true when
     * checkSelfPermission reports the permission granted. In every other case it starts a request,
     * through the rationale dialog when the system asks for one, and returns false.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(permissions);
        } else {
            requestStoragePermission(permissions);
        }

        return false;
    }

    /**
     * The outcome is delivered to the activity's onRequestPermissionsResult under request code
     * 40000, and this dialog does not wait for it.
     */
    private void requestStoragePermission(String[] permissions){
        ActivityCompat.requestPermissions(activity, permissions, 40000);
    }

    /**
     * Removes only the first entry with the given name. The break right after the removal matters,
     * because advancing a for-each over a list that was just modified can throw
     * ConcurrentModificationException.
     */
    private void removeRequestParam(String name){
        for(NameValuePair item : requestParams) {
            if(item.getName().equals(name)) {
                requestParams.remove(item);
                break;
            }
        }
    }


    /**
     * Posts the current parameters plus "tipe"="inquiry" to the transaction API. Callers must have
     * built and validated the parameter list first.
     */
    private void sendInquiry() {

        loadingDialog.show();

        requestParams.add(new BasicNameValuePair("tipe", "inquiry"));

        UrlEncodedFormBody data = new UrlEncodedFormBody(requestParams);

        AsyncHttpRequest req = new AsyncHttpPost("https://payments.example/api/transapi.php");
        req.setBody(data);

        // The callback may run off the main thread, so view changes are posted with runOnUiThread.
        // A response code of "00" or "0000" counts as success, and any other code shows the
        // server's "errmsg". A body that is not JSON, or that lacks "rc" or "errmsg", shows the
        // parse error instead.
        VisiUtils.getHttpClient().executeString(req, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String content) {
                loadingDialog.dismiss();
                if (error != null) {
                    // A failed connection with a null message still gets a readable text.
                    VisiUtils.showOkDialog(activity, error.getMessage() == null ? "Error connecting" : error.getMessage());
                } else {
                    try {
                        JSONObject obj = new JSONObject(content);

                        String rc = obj.getString("rc");

                        if(rc.equals("00") || rc.equals("0000")) {

                            activity.runOnUiThread(() -> {

                                // On success, the entry form and result grid are hidden and the
                                // output grid and pay buttons are shown, and only then is the
                                // output grid filled from the response.
                                findViewById(R.id.resultGrid).setVisibility(View.GONE);
                                findViewById(R.id.inputGrid).setVisibility(View.GONE);
                                findViewById(R.id.outputGrid).setVisibility(View.VISIBLE);
                                findViewById(R.id.layPayButton).setVisibility(View.VISIBLE);
                                showInquiryResult(obj);
                            });

                        } else {
                            String errmsg = obj.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Invalid server response: " + e.getMessage());
                    }
                }

            }
        });
    }

    /**
     * Sends the list that validateAndPay has just rebuilt, adding the trxref from the inquiry and
     * "tipe"="payment". The timeout of 180000 ms gives this request three minutes.
     */
    private void sendPayment() {

        loadingDialog.show();

        requestParams.add(new BasicNameValuePair("trxref", trxRef));
        requestParams.add(new BasicNameValuePair("tipe", "payment"));

        UrlEncodedFormBody data = new UrlEncodedFormBody(requestParams);
        AsyncHttpRequest req = new AsyncHttpPost("https://payments.example/api/transapi.php");
        req.setBody(data);
        req.setTimeout(180000);

        VisiUtils.getHttpClient().executeString(req, createPaymentCallback());
    }

    /**
     * Builds the parameters, then checks the fields in a fixed order (provider, then product, then
     * customer number) and reports only the first problem found. Position 0 of each spinner is the
     * "Pilih ..." prompt, so a spinner left there counts as no choice.
     */
    private void validateAndInquire() {

        buildRequestParams();

        String warning = "";
        // hasProvider and hasProduct guard the spinner reads, because providerSpinner and
        // productSpinner stay null when the product has no such field.
        if(hasProvider && providerSpinner.getSelectedItemPosition() == 0) {
            warning = "Pilih " + providerLabel;
        } else if (hasProduct && productSpinner.getSelectedItemPosition() == 0) {
            warning = "Pilih " + productLabel;
        } else if(customerInput.getText().toString().trim().isEmpty()) {
            warning = "Isikan " + inputLabel;
        }

        if(!warning.isEmpty()) {
            VisiUtils.showOkDialog(activity, warning);
            return;
        }


        // With both spinners, the provider code goes into "pan" and the product code replaces the
        // "0" nominal. For example, provider position 2 and product position 1 send
        // providerCodes[1] and productCodes[0]. With only a provider, "nominal" stays "0".
        if(hasProvider && hasProduct) {
            removeRequestParam("nominal");
            requestParams.add(new BasicNameValuePair("pan", providerCodes[providerSpinner.getSelectedItemPosition() - 1]));
            requestParams.add(new BasicNameValuePair("nominal", productCodes[productSpinner.getSelectedItemPosition() - 1]));
        } else if(hasProvider) {
            requestParams.add(new BasicNameValuePair("pan", providerCodes[providerSpinner.getSelectedItemPosition() - 1]));
        }

        // When the box is ticked, the customer field's "acsource" is sent as "saveidpel"; that
        // value is empty if the form had no "ac" field.
        AppCompatCheckBox saveFav = findViewById(R.id.saveToFav);
        if(saveFav.isChecked()) {
            requestParams.add(new BasicNameValuePair("saveidpel", inputSource));
        }

        sendInquiry();


    }

    /**
     * Requires a successful inquiry, which is the only place pinInput is created and kept, and a
     * PIN of at least 4 characters after trimming. The list is then rebuilt so the new pin appears
     * in both "pin" and the signature, with "admin" and "nominal" taken from the inquiry result.
     */
    private void validateAndPay() {

        // pinInput is null before any inquiry and is reset to null when an inquiry response lacks
        // required values. So passing this check means trxRef, nominal, adminFee and reffId were
        // all filled by a complete response.
        if(pinInput == null) {
            VisiUtils.showOkDialog(activity, "Invalid inquiry");
            return;
        }

        pin = pinInput.getText().toString().trim();

        String warning = "";
        if(pin.length() < 4) {
            warning = "Invalid PIN";
        }

        if(!warning.isEmpty()) {
            VisiUtils.showOkDialog(activity, warning);
            return;
        }

        buildRequestParams();

        removeRequestParam("nominal");
        // Replaces the "0" placeholder with the amount the inquiry returned.
        requestParams.add(new BasicNameValuePair("nominal", nominal + ""));

        // reffid is sent only when the inquiry returned one; otherwise showInquiryResult stores an
        // empty string.
        if(!reffId.isEmpty())
            requestParams.add(new BasicNameValuePair("reffid", reffId));


        if(hasProvider && hasProduct)
            requestParams.add(new BasicNameValuePair("pan", productCodes[productSpinner.getSelectedItemPosition() - 1]));
        else if(hasProvider)
            requestParams.add(new BasicNameValuePair("pan", providerCodes[providerSpinner.getSelectedItemPosition() - 1]));

        sendPayment();

    }

    /**
     * Builds the callback for the payment response. On success it hides the form, output grid and
     * pay buttons, shows the receipt with its buttons, asks "doCmd" listeners to run "saldo", and
     * writes the receipt text. Error handling is the same as in the inquiry callback.
     */
    private AsyncHttpClient.StringCallback createPaymentCallback() {
        return new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String content) {
                loadingDialog.dismiss();
                if (error != null) {
                    VisiUtils.showOkDialog(activity, error.getMessage() == null ? "Error connecting" : error.getMessage());
                } else {
                    try {
                        JSONObject obj = new JSONObject(content);

                        String rc = obj.getString("rc");

                        if(rc.equals("00") || rc.equals("0000")) {

                            activity.runOnUiThread(() -> {

                                findViewById(R.id.resultGrid).setVisibility(View.GONE);
                                findViewById(R.id.inputGrid).setVisibility(View.GONE);
                                findViewById(R.id.outputGrid).setVisibility(View.GONE);
                                findViewById(R.id.layPayButton).setVisibility(View.GONE);

                                findViewById(R.id.tvResiPayment).setVisibility(View.VISIBLE);
                                findViewById(R.id.layResiButton).setVisibility(View.VISIBLE);

                                // A LocalBroadcastManager broadcast reaches only receivers
                                // registered with it in this process for the "doCmd" action.
                                Intent saldoBroadcast = new Intent("doCmd");
                                saldoBroadcast.putExtra("cmd", "saldo");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(saldoBroadcast);


                                try {
                                    TextView tvResi = findViewById(R.id.tvResiPayment);
                                    // A monospace font gives every character the same width, so
                                    // space-aligned columns in the server's receipt text line up.
                                    tvResi.setTypeface(Typeface.MONOSPACE);

                                    // Footer appended after the server's "resi". For "plnprepaid"
                                    // the text becomes resi + "\n\n\n\nCetak Asli: <now>\nLOKET
                                    // VISI <mitraid>\n\n\n". For product codes outside the listed
                                    // four, the LOKET line is left out.
                                    String resiTanggal = "\n\n\n\nCetak Asli: " + VisiUtils.getCurrentDateTime() + "\n";

                                    if (productCode.equals("plnpostpaid") || productCode.equals("plnnontaglis") ||
                                            productCode.equals("plnprepaid") || productCode.equals("pulsapostpaid"))
                                        resiTanggal = resiTanggal + "LOKET VISI " + VisiUtils.getPref(activity, "mitraid");

                                    resiTanggal += "\n\n\n";

                                    // A missing "resi" throws here and is caught by the inner
                                    // handler, so the receipt view is visible but holds no new
                                    // text.
                                    tvResi.setText(obj.getString("resi") + resiTanggal);

                                    // Lets the receipt scroll inside its view when the text is
                                    // longer than the view.
                                    tvResi.setMovementMethod(new ScrollingMovementMethod());
                                } catch (JSONException e) {
                                    VisiUtils.showOkDialog(activity, "Invalid server response: " + e.getMessage());
                                }


                            });

                        } else {
                            String errmsg = obj.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Invalid server response: " + e.getMessage());
                    }
                }

            }
        };
    }

    /**
     * Rebuilds the output table from scratch on each successful inquiry: one bold-label row per
     * "output" field, followed by a PIN row. Each value comes from the response key named by the
     * field's "acsource". A field whose keys the response lacks is skipped by the inner catch, but
     * a field without "jenis" stops the loop and is reported as an invalid response.
     */
    private void showInquiryResult(JSONObject obj) {
        TableLayout output = findViewById(R.id.outputGrid);
        output.removeAllViews();
        TableRow row;
        AppCompatTextView label;
        TextView value;

        try {

            for(int i = 0; i < formFields.length(); i++) {
                JSONObject item = formFields.getJSONObject(i);
                String jenis = item.getString("jenis");
                if(jenis.equals("output")) {
                    try {
                        String fieldLabel = item.getString("label");
                        String fieldFormat = item.getString("format");
                        String fieldSource = item.getString("acsource");
                        row = new TableRow(activity);
                        label = new AppCompatTextView(activity);
                        label.setText(String.format("%s  ", fieldLabel));
                        label.setTypeface(label.getTypeface(), Typeface.BOLD);
                        row.addView(label);
                        value = new AppCompatTextView(activity);
                        String v = obj.getString(fieldSource);
                        // "uang" values get number formatting with a "Rp. " prefix, "angka" values
                        // get only the formatting, and any other format is shown as received.
                        switch (fieldFormat) {
                            case "uang":
                                v = String.format("Rp. %s", VisiUtils.formatNumberString(v));
                                break;
                            case "angka":
                                v = VisiUtils.formatNumberString(v);
                                break;
                        }
                        value.setText(v);
                        row.addView(value);
                        output.addView(row);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            row = new TableRow(activity);
            label = new AppCompatTextView(activity);
            label.setText("PIN Trx");
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            row.addView(label);
            // A new PIN box is created for each inquiry, so validateAndPay reads the one in the
            // current table. The number-password input type masks the digits.
            pinInput = new AppCompatEditText(activity);
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinInput.setHint("PIN transaksi");

            row.addView(pinInput);

            output.addView(row);

            // These values are kept for the payment request. If "trxref", "nominal" or "admin" is
            // missing, the outer catch reports the response as invalid and drops the PIN field, so
            // pay answers "Invalid inquiry".
            trxRef = obj.getString("trxref");
            nominal = obj.getInt("nominal");
            adminFee = obj.getInt("admin");
            reffId = obj.has("reffid") ? obj.getString("reffid") : "";

            // The mere presence of "reloadcontact" triggers the "contact" broadcast; its value is
            // never read.
            if(obj.has("reloadcontact")) {
                Intent contactBroadcast = new Intent("doCmd");
                contactBroadcast.putExtra("cmd", "contact");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(contactBroadcast);
            }

        } catch (JSONException e) {
            // Clearing pinInput makes a later pay attempt stop with "Invalid inquiry" rather than
            // use incomplete values. The PIN row may still be on screen.
            pinInput = null;
            VisiUtils.showOkDialog(activity, "Invalid server response: " + e.getMessage());
        }
    }

    /**
     * Set in onCreate when a provider-type field ("list" or "produk") or a product-type field
     * ("sublistproduk" or "sublist") exists. The matching spinner is looked up only in those
     * cases.
     */
    private boolean hasProvider = false;
    private boolean hasProduct = false;
    private Spinner providerSpinner;
    private Spinner productSpinner;
    /**
     * Code of the provider currently picked in providerSpinner, empty while the prompt row is
     * selected. It decides which products are listed.
     */
    private String selectedProviderCode = "";
    /**
     * Index p-1 belongs to spinner position p, so position 3 reads index 2. Filtered fills can
     * leave unused null slots at the end of the array.
     */
    private String[] providerCodes;
    private String[] productCodes;
    /**
     * Amount, admin fee and optional reference from the last successful inquiry, sent back with
     * the payment. reffId stays null until an inquiry completes.
     */
    private int nominal = 0;
    private int adminFee = 0;
    private String reffId;

    private String customerId = "";
    private EditText customerInput;
    /**
     * acsource of the "ac" field. It filters the saved contacts and is also sent as the
     * "saveidpel" value.
     */
    private String inputSource = "";
    /**
     * Numbers of the saved contacts, at the same positions as the display strings in the customer
     * spinner.
     */
    private ArrayList<String> nomorList;
    /**
     * Copied into the customer field at the end of onCreate, so it must be assigned before the
     * dialog is first shown.
     */
    public String initialInput = "";

    /**
     * PIN box of the latest inquiry result; null means there is no usable inquiry yet. pin holds
     * its trimmed text once a payment is attempted.
     */
    AppCompatEditText pinInput = null;
    String pin = "";


    /**
     * Finds the form definition whose ListRecord description equals productCode, and closes the
     * dialog if there is none or it has no fields. It then walks the "input" fields in order,
     * showing and filling the widget each format needs, copies initialInput into the customer
     * field and wires the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_payment);

        boolean found = false;
        for(ListRecord item : VisiUtils.items) {
            if(item.description.equals(productCode)) {
                formFields = item.forms;
                found = true;
                break;
            }
        }

        if(!found || formFields == null) {
            dismiss();
            return;
        }

        // A field missing "jenis", "label", "format" or "acsource" is skipped through the outer
        // catch, and the loop continues with the next field.
        for (int i = 0; i < formFields.length(); i++) {
            try {
                JSONObject item = formFields.getJSONObject(i);
                String jenis = item.getString("jenis");
                if(!jenis.equals("input"))
                    continue;

                String label = item.getString("label");
                String format = item.getString("format");
                String acSource = item.getString("acsource");

                // "sublistproduk" and "sublist" attach a listener to providerSpinner, so a "list"
                // or "produk" field must come earlier in formFields. The "ac" case and the default
                // case both set customerInput, and whichever comes later wins.
                switch (format) {
                    case "list":
                        TextView providerField = findViewById(R.id.inputProvider);
                        providerField.setText(label);
                        providerField.setVisibility(View.VISIBLE);
                        providerLabel = label;
                        providerSpinner = findViewById(R.id.spinnerProvider);
                        providerSpinner.setVisibility(View.VISIBLE);

                        ArrayList<String> spinnerArray = new ArrayList<>();
                        spinnerArray.add("Pilih " + providerLabel);

                        try {

                            // "paketdata" lists every row of dataPackageList; any other source
                            // lists only the subProductList rows whose third element equals
                            // acSource. In the filtered branch, providerCodes keeps the full
                            // length and its trailing slots stay unfilled.
                            if(acSource.equals("paketdata")) {
                                JSONArray arr = VisiUtils.dataPackageList;
                                providerCodes = new String[arr.length()];

                                for (int j = 0; j < arr.length(); j++) {
                                    JSONArray ja = arr.getJSONArray(j);
                                    providerCodes[j] = ja.getString(0);
                                    String subName = ja.getString(1);
                                    spinnerArray.add(subName);
                                }
                            } else {
                                JSONArray arr = VisiUtils.subProductList;
                                providerCodes = new String[arr.length()];

                                int index = 0;
                                for(int j = 0; j < arr.length(); j++) {
                                    JSONArray ja = arr.getJSONArray(j);
                                    if(ja.getString(2).equals(acSource)) {
                                        providerCodes[index] = ja.getString(0);
                                        String subName = ja.getString(1);
                                        spinnerArray.add(subName);
                                        index++;
                                    }
                                }
                            }



                            ArrayAdapter<String> adapter =
                                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                            providerSpinner.setAdapter(adapter);

                        } catch (JSONException e) {
                            // Bad list data shows a message whose button closes the whole payment
                            // dialog; hasProvider is set all the same.
                            VisiUtils.showMessageDialog(activity, "Invalid data", (d, w) -> dismiss());
                        }
                        hasProvider = true;
                        break;
                    case "ac":
                        TextView inputAc = findViewById(R.id.inputAc);
                        inputAc.setText(label);


                        inputLabel = label;
                        inputSource = acSource;

                        EditSpinner editSpinner = findViewById(R.id.customerInput);
                        editSpinner.setVisibility(View.VISIBLE);

                        nomorList = new ArrayList<>();
                        ArrayList<String> spinnerValues = new ArrayList<>();
                        // Only saved contacts whose "jenis" equals this field's acsource are
                        // offered, and a contact missing a key is skipped.
                        for(int j = 0; j < VisiUtils.savedContacts.length(); j++) {
                            try {
                                JSONObject ja = VisiUtils.savedContacts.getJSONObject(j);
                                if(ja.getString("jenis").equals(acSource)) {
                                    spinnerValues.add(ja.getString("nama") + " (" + ja.getString("nomor") + ")");
                                    nomorList.add(ja.getString("nomor"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayAdapter<String>  arrayAdapter =
                                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerValues);
                        editSpinner.setAdapter(arrayAdapter);
                        // Picking an entry puts only the number into the box, not the "name
                        // (number)" text shown in the list. The position indexes nomorList
                        // correctly because both lists grew together.
                        editSpinner.setOnItemClickListener((parent, view, position, id) -> editSpinner.setText(nomorList.get(position)));

                        customerInput = editSpinner;
                        break;
                    case "produk":
                        TextView billerProviderField = findViewById(R.id.inputProvider);
                        billerProviderField.setText(label);
                        billerProviderField.setVisibility(View.VISIBLE);
                        providerLabel = label;
                        providerSpinner = findViewById(R.id.spinnerProvider);
                        providerSpinner.setVisibility(View.VISIBLE);

                        ArrayList<String> billerArray = new ArrayList<>();
                        billerArray.add("Pilih " + providerLabel);

                        try {
                            // Biller lists are keyed by this field's acsource, and each entry's
                            // "kode" becomes a provider code.
                            JSONArray arr = VisiUtils.billers.getJSONArray(acSource);
                            providerCodes = new String[arr.length()];

                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject biller = arr.getJSONObject(j);
                                providerCodes[j] = biller.getString("kode");
                                billerArray.add(biller.getString("biller"));
                            }

                            ArrayAdapter<String> adapter =
                                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, billerArray);
                            providerSpinner.setAdapter(adapter);

                        } catch (JSONException e) {
                            VisiUtils.showMessageDialog(activity, "Invalid data", (d, w) -> dismiss());
                        }
                        hasProvider = true;
                        break;
                    case "sublistproduk":
                        TextView inputProduk = findViewById(R.id.inputProduk);
                        inputProduk.setText(label);
                        inputProduk.setVisibility(View.VISIBLE);
                        productLabel = label;
                        productSpinner = findViewById(R.id.spinnerProduk);
                        productSpinner.setVisibility(View.VISIBLE);

                        populateBillers();

                        // Each provider change stores the chosen code (empty for the prompt row)
                        // and reloads the biller list for that code.
                        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Subtracting one skips the prompt row; position 0 clears the
                                // provider code.
                                selectedProviderCode = position > 0 ? providerCodes[position - 1] : "";
                                populateBillers();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        hasProduct = true;
                        break;
                    case "sublist":
                        TextView inputProduk2 = findViewById(R.id.inputProduk);
                        inputProduk2.setText(label);
                        inputProduk2.setVisibility(View.VISIBLE);
                        productLabel = label;
                        productSpinner = findViewById(R.id.spinnerProduk);
                        productSpinner.setVisibility(View.VISIBLE);

                        populateSubProducts();

                        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                selectedProviderCode = position > 0 ? providerCodes[position - 1] : "";
                                populateSubProducts();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        hasProduct = true;
                        break;
                    default:
                        // Any other format uses the plain text box, and its label replaces the
                        // customer number label's text.
                        TextView inputManual = findViewById(R.id.inputAc);
                        inputManual.setText(label);


                        inputLabel = label;

                        EditText editText = findViewById(R.id.inputModel);
                        editText.setVisibility(View.VISIBLE);

                        //No context menu on texts
                        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                            // Returning false from onCreateActionMode cancels the selection action
                            // mode, so the cut, copy and paste bar never opens.
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return false;
                            }

                            public void onDestroyActionMode(ActionMode mode) {
                            }
                        });

                        customerInput = editText;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // customerInput stays null when no "ac" or other-format input field was found.
        if(customerInput != null)
            customerInput.setText(initialInput);

        bindButtons();

    }


    @Override
    public void show() {
        super.show();
    }

    /**
     * Hides the soft keyboard from the focused view while its window token is still valid, before
     * the dialog window is removed.
     */
    @Override
    public void dismiss() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        super.dismiss();
    }
}
